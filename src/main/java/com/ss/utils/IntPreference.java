/*
 * An integer preference row shown as a seek bar with min, max and current-value labels. The bar's
 * progress runs from 0 to step and maps linearly onto minValue to maxValue. Dragging updates the
 * label live and stores the value only when the touch ends, while tapping the row opens a dialog
 * for typing an exact value, which is clamped into range. onCreateView and update both read the
 * stored int, falling back to defaultValue, and the range from setValues is used whenever either
 * runs.
 */
package com.ss.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Parcelable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ss.squarehome.phone.R;

public class IntPreference 
	extends Preference
	implements View.OnClickListener, SeekBar.OnSeekBarChangeListener
{
	private TextView valueText;
	private TextView minText;
	private TextView maxText;
	private SeekBar valueSeek;
	private Dialog dlg;
	private int defaultValue = 0;

	private int minValue = 0;
	private int maxValue = 100;
	/**
	 * Used as the seek bar's max progress, so it is the number of steps between minValue and
	 * maxValue; it is held as a double so the mappings divide without integer truncation.
	 */
	private double step = 10;
	
	public IntPreference(Context context) {
		super(context);
	}

	public IntPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Takes the first attribute literally named defaultValue, read as an int with 0 as
		// fallback.
		for(int i = 0; i < attrs.getAttributeCount(); i++)
		{
			String name = attrs.getAttributeName(i);
			if( name.equals("defaultValue") )
			{
				defaultValue = attrs.getAttributeIntValue(i, 0);
				break;
			}
		}
	}

	public IntPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		for(int i = 0; i < attrs.getAttributeCount(); i++)
		{
			String name = attrs.getAttributeName(i);
			if( name.equals("defaultValue") )
			{
				defaultValue = attrs.getAttributeIntValue(i, 0);
				break;
			}
		}
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		// Closes a showing input dialog before state is saved and drops the reference, so onClick
		// builds a fresh one next time.
		if(dlg != null && dlg.isShowing() ) {
			dlg.dismiss();
			dlg = null;
		}
		return super.onSaveInstanceState();
	}

	public void setValues(int minValue, int maxValue, int step)
	{
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.step = step;
	}
	
	@Override
	public void setDefaultValue(Object value) {
		// The cast needs an Integer; any other type throws ClassCastException.
		defaultValue = (Integer)value;
		super.setDefaultValue(value);
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		ViewGroup view = (ViewGroup)super.onCreateView(parent);

		valueText = (TextView)view.findViewById(R.id.textValue);
		minText = (TextView)view.findViewById(R.id.textMin);
		maxText = (TextView)view.findViewById(R.id.textMax);
		valueSeek = (SeekBar)view.findViewById(R.id.seekValue);

		int persistedValue = getPersistedInt(defaultValue);
		valueSeek.setMax((int)step);
		// With range 0 to 100, step 10 and a stored 35: (35 - 0) / 100 * 10 = 3.5, truncated to
		// progress 3.
		valueSeek.setProgress((int)(((double)getPersistedInt(persistedValue) - minValue) / (maxValue - minValue) * step));
		valueText.setText(Integer.toString(getPersistedInt(persistedValue)));
		minText.setText(Integer.toString(minValue));
		maxText.setText(Integer.toString(maxValue));
		valueSeek.setOnSeekBarChangeListener(this);

		view.setOnClickListener(this);

		return view;
	}

	@Override
	public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
		// Progress 3 with range 0 to 100 and step 10 gives 0 + 100 * 3 / 10 = 30.
		valueText.setText(Integer.toString((int)(minValue + (maxValue-minValue) * progress / step)));
	}

	@Override
	public void onStartTrackingTouch(SeekBar seek) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seek) {
		// Storing only when the drag ends avoids a write for every progress change.
		int newValue = (int)(minValue + valueSeek.getProgress() * (maxValue-minValue) / step);
		persistInt(newValue);
	}

	@Override
	public void onClick(View v) {
		View layout = View.inflate(getContext(), R.layout.dlg_int_input, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
			.setView(layout);
		
		builder.setTitle(R.string.dlg_title_input_int);
		
		final EditText editValue = (EditText)layout.findViewById(R.id.editLabel);
		editValue.setText(valueText.getText());
		
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String text = editValue.getText().toString();
				// An empty field counts as 0 and is then clamped, so with a range of 10 to 100 it
				// becomes 10.
				if(text.length() == 0)
					text = "0";
				int newValue;
				try {
					newValue = Math.max(minValue, Math.min(Integer.parseInt(text), maxValue));
				} catch (NumberFormatException e) {
					// Text that is no int (too many digits, a lone minus) leaves the value as it was.
					return;
				}
				// Setting progress fires onProgressChanged, which writes the snapped value (typed
				// 35 shows 30). The next line then overwrites it with the exact typed value.
				valueSeek.setProgress((int)(((double)newValue - minValue) / (maxValue-minValue) * step));
				valueText.setText(Integer.toString(newValue));
				persistInt(newValue);
			}
		});
		builder.setNegativeButton(android.R.string.cancel, null);
		
		// Kept so onSaveInstanceState can dismiss it.
		dlg = builder.create();
		dlg.show();
	}

	/**
	 * Does nothing until the view exists. The listener is detached so setting progress cannot
	 * overwrite the label with a snapped value.
	 */
	public void update() {
		if(valueSeek == null)
			return;
		valueSeek.setOnSeekBarChangeListener(null);
		valueSeek.setProgress((int)(((double)getPersistedInt(defaultValue) - minValue) / (maxValue - minValue) * step));
		valueSeek.setOnSeekBarChangeListener(this);
		valueText.setText(Integer.toString(getPersistedInt(defaultValue)));
	}
}
