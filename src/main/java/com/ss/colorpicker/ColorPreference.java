/*
 * A preference that stores a color as a persisted int, shows it as a swatch in its widget row, and
 * edits it through ColorPickerDialog. onBindView keeps a weak handle on the swatch ImageView. The
 * dialog's callback persists the chosen color and repaints that swatch if the view still exists.
 * Until a value is persisted, reads fall back to the color from the defaultValue attribute, or
 * black.
 */
package com.ss.colorpicker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

public class ColorPreference extends DialogPreference{
	private WeakReference<ImageView> refPreview;
	private int defaultColor = Color.BLACK;
	
	public ColorPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		retrieveDefaultValue(attrs);
		setWidgetLayoutResource(R.layout.l_cp_pref_widget);
	}

	public ColorPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		retrieveDefaultValue(attrs);
		setWidgetLayoutResource(R.layout.l_cp_pref_widget);
	}
	
	/**
	 * Matches the attribute by name alone, ignoring its namespace, and parses the raw string with
	 * Color.parseColor, so a value that parseColor cannot read throws IllegalArgumentException
	 * from the constructor.
	 */
	private void retrieveDefaultValue(AttributeSet attrs){
		for(int i=0; i<attrs.getAttributeCount(); i++){
			if(attrs.getAttributeName(i).equals("defaultValue")){
				defaultColor = Color.parseColor(attrs.getAttributeValue(i));
				break;
			}
		}
	}

	@Override
	protected void onBindView(View view){
		super.onBindView(view);
		
		ImageView preview = (ImageView)view.findViewById(R.id.preview);
		preview.setImageDrawable(new ColorDrawable(getPersistedInt(defaultColor)));
		// Held weakly so a row view the list has dropped can still be collected; the dialog
		// callback checks for null before touching it.
		refPreview = new WeakReference<ImageView>(preview);
	}
	
	@Override
	protected void showDialog(Bundle state){
		
		// The dialog opens on the current persisted color; each colorChanged persists first, then
		// repaints the swatch by reading the stored value back.
		ColorPickerDialog dlg = new ColorPickerDialog(getContext(), new ColorPickerDialog.OnColorChangedListener() {
			@Override
			public void colorChanged(int color){
				persistInt(color);
				if(refPreview != null && refPreview.get() != null){
					refPreview.get().setImageDrawable(new ColorDrawable(getPersistedInt(defaultColor)));
				}
			}
		}, getPersistedInt(defaultColor));
		dlg.show();
	}
}
