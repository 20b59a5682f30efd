/*
 * Builds a dialog in which three custom views, a hex text field and a row of recent swatches all
 * edit one shared colour, held as hsv plus alpha. Every input writes that state and then calls
 * onColorChanged. That method repaints all three pickers and the preview from the state, and
 * rewrites the hex text unless the edit came from the text field itself. Recent colours live in
 * private shared preferences: they are read once in onCreate and updated only on OK, just before
 * the listener is called and the dialog dismissed.
 */
package com.ss.colorpicker;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * Colour picker with a saturation/value square, a hue bar, an opacity bar, an ARGB hex field and
 * a row of recently chosen colours. The listener is told once, when OK is pressed.
 */
public class ColorPickerDialog extends Dialog implements View.OnClickListener {

	/**
	 * Receives the final ARGB colour once, from onClick when OK is pressed; Cancel never calls it.
	 */
	public interface OnColorChangedListener {
		void colorChanged(int color);
	}

	private static final String PREFS_NAME = "l_cp_recent_colors";
	private static final String KEY_RECENT = "recent";
	/**
	 * saveRecent writes back only the first MAX_RECENT entries, so the stored list stays at six
	 * colours at most.
	 */
	private static final int MAX_RECENT = 6;

	private OnColorChangedListener listener;
	/**
	 * Hue in degrees, saturation and value in 0..1, as Color.colorToHSV fills them; the picker
	 * views read and write this array directly.
	 */
	private float[] hsv = new float[3];
	/**
	 * Alpha 0..255, kept apart from hsv because HSV carries no opacity; getColor joins the two.
	 */
	private int alpha;

	private ColorField colorField;
	private HueBar hueBar;
	private OpacityBar opacityBar;
	private EditText editARGB;
	private ImageView preview;
	// Set while the code itself writes editARGB, so the watcher ignores that change.
	private boolean updatingText;

	public ColorPickerDialog(Context context, OnColorChangedListener listener, int initialColor) {
		super(context);
		this.listener = listener;
		// The initial colour is split into hsv and alpha before any view exists, and onCreate then
		// paints from this state.
		Color.colorToHSV(initialColor, hsv);
		alpha = Color.alpha(initialColor);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.l_cp_color_picker_dlg);

		colorField = new ColorField(getContext());
		((FrameLayout)findViewById(R.id.frameColorField)).addView(colorField);
		hueBar = new HueBar(getContext());
		((FrameLayout)findViewById(R.id.frameHueBar)).addView(hueBar);
		opacityBar = new OpacityBar(getContext());
		((FrameLayout)findViewById(R.id.frameOpacityBar)).addView(opacityBar);

		preview = (ImageView)findViewById(R.id.preview);
		editARGB = (EditText)findViewById(R.id.editARGB);
		editARGB.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void afterTextChanged(Editable s) {
				if(updatingText)
					return;
				String str = s.toString().trim();
				if(str.startsWith("#"))
					str = str.substring(1);
				// Only a complete eight-digit ARGB value is taken; partial text typed so far
				// leaves the colour unchanged.
				if(str.length() != 8)
					return;
				int color;
				try {
					// Parsed as a long because values from 80000000 up overflow an int parse; the
					// cast keeps the low 32 bits, so 80FF0000 becomes a colour with alpha 0x80 and
					// red 0xFF.
					color = (int)Long.parseLong(str, 16);
				}
				catch(NumberFormatException e) {
					return;
				}
				// false leaves the field exactly as typed, so the caret and text are not replaced
				// by a reformatted copy.
				setColor(color, false);
			}
		});

		findViewById(R.id.btnOk).setOnClickListener(this);
		findViewById(R.id.btnCancel).setOnClickListener(this);

		loadRecent();
		onColorChanged(true);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id == R.id.btnOk) {
			// The colour is saved as most recent before the listener sees it, so the next dialog
			// already lists it.
			int color = getColor();
			saveRecent(color);
			if(listener != null)
				listener.colorChanged(color);
			dismiss();
		}
		else if(id == R.id.btnCancel) {
			dismiss();
		}
	}

	private int getColor() {
		// For example alpha 128 with hsv {0, 1, 1} gives 0x80FF0000.
		return Color.HSVToColor(alpha, hsv);
	}

	/**
	 * Called with false from the hex field and with true from a recent swatch.
	 */
	private void setColor(int color, boolean updateText) {
		Color.colorToHSV(color, hsv);
		alpha = Color.alpha(color);
		onColorChanged(updateText);
	}

	/**
	 * Redraws the pickers and the preview, and rewrites the hex field when asked.
	 */
	private void onColorChanged(boolean updateText) {
		int color = getColor();
		// All three pickers are repainted, not just the touched one, because each draws from the
		// shared state: the square follows the hue, and the opacity bar follows hue, saturation
		// and value.
		colorField.invalidate();
		hueBar.invalidate();
		opacityBar.invalidate();
		preview.setImageDrawable(new ColorDrawable(color));
		if(updateText) {
			updatingText = true;
			// Eight upper-case hex digits, alpha first, so opaque red shows as FFFF0000, the same
			// form the watcher accepts.
			editARGB.setText(String.format("%08X", color));
			updatingText = false;
		}
	}

	/**
	 * Recent colours are kept newest first as a comma-separated list of ints.
	 */
	private ArrayList<Integer> readRecent() {
		ArrayList<Integer> list = new ArrayList<Integer>();
		String str = getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_RECENT, "");
		// With nothing stored, the default gives a single empty piece, which the length check
		// skips, so the list comes back empty.
		for(String s : str.split(",")) {
			if(s.length() > 0)
				list.add(Integer.valueOf(s));
		}
		return list;
	}

	private void saveRecent(int color) {
		ArrayList<Integer> list = readRecent();
		// Passing an Integer selects remove(Object), so the colour is removed by value rather than
		// used as an index; with [A, B, C] stored, choosing B gives [B, A, C].
		list.remove(Integer.valueOf(color));
		list.add(0, color);
		StringBuilder sb = new StringBuilder();
		// Entries past MAX_RECENT are dropped, so saving a seventh distinct colour pushes out the
		// oldest.
		for(int i = 0; i < list.size() && i < MAX_RECENT; i++) {
			if(i > 0)
				sb.append(',');
			sb.append(list.get(i));
		}
		SharedPreferences.Editor e = getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		e.putString(KEY_RECENT, sb.toString());
		e.commit();
	}

	private void loadRecent() {
		LinearLayout linearRecent = (LinearLayout)findViewById(R.id.linearRecent);
		// Each swatch is a square of the l_cp_dp40 dimension with a tenth of it as margin on every
		// side; 120 px gives 12 px margins.
		int size = getContext().getResources().getDimensionPixelSize(R.dimen.l_cp_dp40);
		int margin = size / 10;
		for(final Integer color : readRecent()) {
			ImageView swatch = new ImageView(getContext());
			// The checkerboard background shows through translucent colours, as in the opacity
			// bar.
			swatch.setBackgroundResource(R.drawable.l_cp_check);
			swatch.setImageDrawable(new ColorDrawable(color));
			swatch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// true also rewrites the hex field to the swatch's colour.
					setColor(color, true);
				}
			});
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
			params.setMargins(margin, margin, margin, margin);
			linearRecent.addView(swatch, params);
		}
	}

	/**
	 * Base of the three pickers: hands every touch position to onTouch(x, y) clamped to the
	 * view, and keeps an enclosing scroll view from taking the gesture.
	 */
	private abstract class PickerView extends View {
		protected Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		protected Paint cursorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		PickerView(Context context) {
			super(context);
			// Makes the picker fill the FrameLayout it is added to in onCreate.
			setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			cursorPaint.setStyle(Paint.Style.STROKE);
			// Two density-independent pixels; the cursor outline and the bar cursors' thickness
			// are sized from this width.
			cursorPaint.setStrokeWidth(getResources().getDisplayMetrics().density * 2);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			switch(event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// The parent is asked not to intercept the gesture, and the case falls through so
				// the press itself sets a value, the same as a move or lift.
				getParent().requestDisallowInterceptTouchEvent(true);
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_UP:
				// Clamping keeps the fractions the subclasses derive within 0..1 even when the
				// finger slides past an edge.
				float x = Math.max(0, Math.min(getWidth(), event.getX()));
				float y = Math.max(0, Math.min(getHeight(), event.getY()));
				onTouch(x, y);
				onColorChanged(true);
				break;
			}
			// Returning true for every action keeps this view receiving the whole gesture.
			return true;
		}

		/**
		 * Draws the cursor twice, dark under light, so it shows on any colour.
		 */
		protected void drawCursor(Canvas canvas, float l, float t, float r, float b, boolean circle) {
			for(int i = 0; i < 2; i++) {
				cursorPaint.setColor(i == 0 ? Color.BLACK : Color.WHITE);
				// The black pass is drawn one stroke width outside the bounds and the white pass
				// on them, so a black ring borders the white one.
				float d = (i == 0 ? 1 : 0) * cursorPaint.getStrokeWidth();
				if(circle)
					canvas.drawCircle((l + r) / 2, (t + b) / 2, (r - l) / 2 + d, cursorPaint);
				else
					canvas.drawRect(l - d, t - d, r + d, b + d, cursorPaint);
			}
		}

		protected abstract void onTouch(float x, float y);
	}

	/**
	 * Saturation left to right, value top (bright) to bottom (black), at the current hue.
	 */
	private class ColorField extends PickerView {
		/**
		 * Cursor circle radius in pixels, from the l_cp_r dimension.
		 */
		private float r;

		ColorField(Context context) {
			super(context);
			r = getResources().getDimension(R.dimen.l_cp_r);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			int w = getWidth();
			int h = getHeight();
			int hueColor = Color.HSVToColor(new float[] { hsv[0], 1, 1 });
			// The horizontal white-to-pure-hue gradient gives saturation, and the
			// transparent-to-black gradient drawn over it darkens downward for value.
			paint.setShader(new LinearGradient(0, 0, w, 0, Color.WHITE, hueColor, Shader.TileMode.CLAMP));
			canvas.drawRect(0, 0, w, h, paint);
			paint.setShader(new LinearGradient(0, 0, 0, h, 0x00000000, Color.BLACK, Shader.TileMode.CLAMP));
			canvas.drawRect(0, 0, w, h, paint);

			float x = hsv[1] * w;
			// Saturation 0.5 and value 0.25 on a 200x100 field put the cursor at (100, 75).
			float y = (1 - hsv[2]) * h;
			drawCursor(canvas, x - r, y - r, x + r, y + r, true);
		}

		@Override
		protected void onTouch(float x, float y) {
			hsv[1] = x / getWidth();
			hsv[2] = 1 - y / getHeight();
		}
	}

	/**
	 * Hue from 0 at the top to 360 at the bottom.
	 */
	private class HueBar extends PickerView {
		HueBar(Context context) {
			super(context);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			int w = getWidth();
			int h = getHeight();
			// Seven evenly spaced stops land on hues 0, 60, 120 and so on up to 360, so a y of
			// hue/360 times h matches the hue drawn there.
			int[] colors = { Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED };
			paint.setShader(new LinearGradient(0, 0, 0, h, colors, null, Shader.TileMode.CLAMP));
			canvas.drawRect(0, 0, w, h, paint);

			float y = hsv[0] / 360 * h;
			float d = cursorPaint.getStrokeWidth();
			// A thin horizontal bar, inset one stroke width from each side and two strokes tall,
			// centred on the hue's y.
			drawCursor(canvas, d, y - d, w - d, y + d, false);
		}

		@Override
		protected void onTouch(float x, float y) {
			// A touch on the bottom edge gives 360, which is held to 359.9 so the hue stays below
			// a full turn.
			hsv[0] = Math.min(359.9f, y / getHeight() * 360);
		}
	}

	/**
	 * Opacity from transparent at the left to opaque at the right, over a checkerboard.
	 */
	private class OpacityBar extends PickerView {
		OpacityBar(Context context) {
			super(context);
			setBackgroundResource(R.drawable.l_cp_check);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			int w = getWidth();
			int h = getHeight();
			int color = Color.HSVToColor(hsv);
			// HSVToColor(hsv) is opaque; clearing its alpha byte gives the same colour at alpha 0
			// on the left, and setting it gives alpha 255 on the right.
			paint.setShader(new LinearGradient(0, 0, w, 0, color & 0x00FFFFFF, color | 0xFF000000, Shader.TileMode.CLAMP));
			canvas.drawRect(0, 0, w, h, paint);

			float x = alpha / 255f * w;
			float d = cursorPaint.getStrokeWidth();
			drawCursor(canvas, x - d, d, x + d, h - d, false);
		}

		@Override
		protected void onTouch(float x, float y) {
			// Maps 0..width to 0..255; the middle gives 127.5, which rounds to 128.
			alpha = Math.round(x / getWidth() * 255);
		}
	}
}
