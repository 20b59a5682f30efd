/*
 * Text view for ValueView that shows an integer through AnimationTextView's animated text change.
 * setColor uses only the first of its two colors, and setNull clears the text without animation.
 */
package com.ss.squarehome;

import android.content.Context;
import android.util.AttributeSet;

import com.ss.utils.AnimationTextView;

public class TextValueView extends AnimationTextView implements ValueView {
    public TextValueView(Context context) {
        super(context);
    }

    public TextValueView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextValueView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setColor(int color1, int color2) {
        setTextColor(color1);
    }

    @Override
    public void setValue(int v) {
        setTextWithAnimation(Integer.toString(v));
    }

    @Override
    public void setNull() {
        setText("");
    }
}
