/*
 * Dialog that edits one tile style's two text colors and its background color; the style index
 * comes from the preference key. The dialog shows a sample tile. Reset clears all three stored
 * colors, and each other button opens a color picker whose choice is committed to shared
 * preferences at once, after which the sample is redrawn.
 */
package com.ss.squarehome;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ss.colorpicker.ColorPickerDialog;
import com.ss.squarehome.phone.R;

public class TileStylePreference extends DialogPreference implements View.OnClickListener{
	/**
	 * Runs after the superclass constructor, so the key is already set; the characters after the
	 * first nine are parsed and reduced by one, so a key ending in "3" gives style 2.
	 */
	private int style=Integer.parseInt(getKey().substring(9))-1;
	private View sample;
	public TileStylePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Clearing the negative button leaves a single button to close the dialog, since every
		// color change is already saved when it is picked.
		setNegativeButtonText(null);
	}

	public TileStylePreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setNegativeButtonText(null);
	}
	
	@Override
	protected View onCreateDialogView() {
		View view=View.inflate(getContext(), R.layout.dlg_tile_style,null);
		FrameLayout framePreview=(FrameLayout)view.findViewById(R.id.frameBoard);
		framePreview.setBackgroundResource(com.ss.colorpicker.R.drawable.l_cp_check_repeat);
		sample=View.inflate(getContext(), R.layout.square_preview, null);
		((ImageView)sample.findViewById(R.id.icon)).setImageResource(R.drawable.ic_launcher);
		// The sample tile is a square dp100 pixels per side, centered over the checkered
		// background.
		int size=getContext().getResources().getDimensionPixelSize(R.dimen.dp100);
		FrameLayout.LayoutParams params=new FrameLayout.LayoutParams(size,size);
		params.gravity=Gravity.CENTER;
		framePreview.addView(sample, params);
		updatePreview();
		view.findViewById(R.id.btnReset).setOnClickListener(this);
		view.findViewById(R.id.btnText1).setOnClickListener(this);
		view.findViewById(R.id.btnText2).setOnClickListener(this);
		view.findViewById(R.id.btnBackground).setOnClickListener(this);
		return view;
	}

	private void updatePreview() {
		T.applySquareDrawables(getContext(), sample, style);
		((TextView)sample.findViewById(R.id.text1))
			.setTextColor(T.getColor(getContext(),T.C_SQUARE_P1+style,false));
		((TextView)sample.findViewById(R.id.text2))
			.setTextColor(T.getColor(getContext(),T.C_SQUARE_S1+style,false));
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btnReset:
		{
			// Removes the three per-style keys, built as name plus style index such as
			// "tileText1_2", and redraws so the sample shows the values read back after removal.
			SharedPreferences.Editor e=PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
			e.remove("tileText1_"+style);
			e.remove("tileText2_"+style);
			e.remove("tileBackground_"+style);
			e.commit();
			updatePreview();
		}
		break;
		case R.id.btnBackground:{
			// The picker starts from a single color derived from the style's current background
			// drawable, since a drawable has no one color of its own.
			int defaultColor=U.getRepresentationColor(T.getDrawable(getContext(), T.D_SQUARE_BG1+style, false));
			ColorPickerDialog dlg=new ColorPickerDialog(getContext(),new ColorPickerDialog.OnColorChangedListener() {
				
				@Override
				public void colorChanged(int color) {
					// Commits before updatePreview so the redraw reads the newly stored color; the
					// text pickers below follow the same order.
					SharedPreferences.Editor e=PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
					e.putInt("tileBackground_"+style,color);
					e.commit();
					updatePreview();
				}
			}, defaultColor);
			dlg.show();
		}break;
		case R.id.btnText1:{
			ColorPickerDialog dlg=new ColorPickerDialog(getContext(),new ColorPickerDialog.OnColorChangedListener() {
				
				@Override
				public void colorChanged(int color) {
					SharedPreferences.Editor e=PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
					e.putInt("tileText1_"+style,color);
					e.commit();
					updatePreview();
				}
			}, T.getColor(getContext(), T.C_SQUARE_P1+style,false));
			dlg.show();
		}break;
		case R.id.btnText2:{
			ColorPickerDialog dlg=new ColorPickerDialog(getContext(),new ColorPickerDialog.OnColorChangedListener() {
				
				@Override
				public void colorChanged(int color) {
					SharedPreferences.Editor e=PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
					e.putInt("tileText2_"+style,color);
					e.commit();
					updatePreview();
				}
			}, T.getColor(getContext(), T.C_SQUARE_S1+style,false));
			dlg.show();
		}break;
		}
	}
}
