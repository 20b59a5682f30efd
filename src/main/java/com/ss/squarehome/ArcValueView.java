/*
 * Draws a percentage as a ring: a thin track in color2 and a thicker arc in color1 that runs
 * clockwise from twelve o'clock for the value. The setters store their values and call invalidate
 * so onDraw repaints.
 */
package com.ss.squarehome;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ArcValueView extends View implements ValueView {
    private int color1 = 0xFFFFFFFF, color2 = 0xFFCCCCCC;
    private int value = 25;
    private Paint paint = new Paint();
    private RectF oval = new RectF();

    @SuppressWarnings("UnusedDeclaration")
    public ArcValueView(Context context) {
        super(context);
    }

    @SuppressWarnings("UnusedDeclaration")
    public ArcValueView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @SuppressWarnings("UnusedDeclaration")
    public ArcValueView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setColor(int color1, int color2) {
        this.color1 = color1;
        this.color2 = color2;
        invalidate();
    }

    @Override
    public void setValue(int value) {
        this.value = value;
        invalidate();
    }

    @Override
    public void setNull() {
        this.value = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setAntiAlias(true);

        // The radius is a third of the smaller side, and the thick stroke is r / 7; a 210 by 300
        // view gives r = 70 and a stroke of 10.
        float r = Math.min(getWidth(), getHeight()) / 3.0f;

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.0f);

        paint.setColor(color2);
        float x = getWidth() >> 1;
        float y = getHeight() >> 1;
        oval.set(x - r, y - r, x + r, y + r);
        // Values above 100 are capped; 25 gives 90 degrees. The thin track sweeps drawValue - 360
        // (that is, -270 for 25) counterclockwise from the top, which covers the rest of the
        // circle.
        float drawValue = Math.min(100, value) * 360f / 100;
        canvas.drawArc(oval, -90, drawValue - 360, false, paint);

        paint.setStrokeWidth(r / 7.0f);
        paint.setColor(color1);
        canvas.drawArc(oval, -90, drawValue, false, paint);
    }
}
