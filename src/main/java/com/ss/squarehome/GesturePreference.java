/*
 * A settings entry that lets the user choose what a gesture does; its preference key serves as the
 * gesture code. The dialog lists actions from a string array: the last two entries start an app
 * picker or a shortcut picker for a result, and the others store an action index. Before starting
 * a picker this object registers itself with the hosting PreferencesHost to receive the result,
 * and every stored choice refreshes the summary.
 */
package com.ss.squarehome;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ss.squarehome.phone.R;

public class GesturePreference extends DialogPreference implements PreferencesHost.OnActivityResultListener {
	private PreferencesHost host;
	private String[] list;

	public GesturePreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		onCreate();
	}

	public GesturePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		onCreate();
	}
	
	private void onCreate(){
		// The context must be a PreferencesHost, and the picker launches also cast it to Activity;
		// any other context fails with ClassCastException.
		host = (PreferencesHost)getContext();
		list = getContext().getResources().getStringArray(R.array.actions_for_gesture);
		updateSummary();
	}
	
	/**
	 * The summary follows the stored type. Type 1 shows the label at the stored index. Type 2
	 * shows the saved name, or else the resolved activity's label, or else the unknown string.
	 * Index 0, a missing intent or any other type falls through to the none summary.
	 */
	private void updateSummary(){
		String gstr = getKey();
		int type = P.getGestureType(getContext(), gstr);
		if(type == 1){
			int index = P.getGestureAction(getContext(), gstr);
			if(index != 0){ 
				// The stored index is used directly into the array, so it must stay within its
				// bounds.
				setSummary(list[index]);
				return;
			}
		}else if(type == 2){
			Intent intent = P.getGestureIntent(getContext(), gstr);
			if(intent != null){
				String name = P.getGestureIntentName(getContext(), gstr);
				if(name != null){
					setSummary(name);
				}else{
					PackageManager pm = getContext().getPackageManager();
					ResolveInfo resolveInfo = pm.resolveActivity(intent, 0);
					if(resolveInfo != null){
						setSummary(resolveInfo.loadLabel(pm));
					}else{
						setSummary(R.string.unknown);
					}
				}
				return;
			}
		}
		setSummary(R.string.pref_gesture_none_summary);
	}
	
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);
		// Removes the positive button, because a tap on a list row both saves and dismisses.
		builder.setPositiveButton(null, null);
		builder.setIcon(android.R.drawable.ic_menu_more);
		if(T.useLightTheme()){
			builder.setInverseBackgroundForced(true);
		}
	}
	
	@Override
	protected View onCreateDialogView() {
		// The list takes its style from the light or dark theme given through its context.
		ListView view = new ListView(new ContextThemeWrapper(getContext(), T.useLightTheme() ? R.style.AppBaseTheme_Light : R.style.AppBaseTheme));
        view.setVerticalFadingEdgeEnabled(true);
        // Resource id 0 is passed because getView inflates its own row layout.
        view.setAdapter(new ArrayAdapter<String>(getContext(), 0, list){
        	@Override
        	public View getView(int position, View convertView, ViewGroup parent) {
        		if (convertView == null) {
        			convertView = View.inflate(getContext(), android.R.layout.simple_list_item_1, null);
        		}
        		TextView label = (TextView) convertView.findViewById(android.R.id.text1);
        		label.setText(list[position]);
        		return convertView;
        	}
        });
    	
        view.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The last two positions open pickers; e.g. with 10 entries, position 8 opens app
				// selection and 9 opens shortcut selection. The listener is set before the
				// activity starts so that the result reaches onActivityResult, and the string ids
				// serve as request codes.
				if(position == list.length - 2){
					host.setNextOnActivityResultListener(GesturePreference.this);
					Intent intent = new Intent(getContext(), ApplicationSelectionActivity.class);
					((Activity)getContext()).startActivityForResult(intent, R.string.select_application);
				}else if(position == list.length - 1){
					host.setNextOnActivityResultListener(GesturePreference.this);
					Intent intent = new Intent(getContext(), ShortcutSelectionActivity.class);
					((Activity)getContext()).startActivityForResult(intent, R.string.select_shortcut);
				}else if(position > 0){
					P.setGestureAction(getContext(), getKey(), position);
				}else{
					// Position 0 stores 0, which updateSummary shows as no action.
					P.setGestureAction(getContext(), getKey(), 0);
				}
				// The dialog closes even when a picker was opened, so this summary refresh happens
				// before the pick returns; onActivityResult refreshes it again.
				getDialog().dismiss();
				updateSummary();
			}
        	
        });
        return view;
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode){
		case R.string.select_application:
			if(resultCode == Activity.RESULT_OK && data != null){
				// The app picker returns only an intent under C.EXTRA_INTENT and no name, so the
				// summary falls back to the resolved activity's label.
				P.setGestureIntent(getContext(), getKey(), null, (Intent)data.getExtras().get(C.EXTRA_INTENT));
				updateSummary();
			}
			return true;
		case R.string.select_shortcut:
			if(resultCode == Activity.RESULT_OK && data != null){
				// The shortcut picker supplies the standard shortcut name and intent extras, and
				// the name becomes the summary.
				P.setGestureIntent(getContext(), getKey(),
						data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME), (Intent)data.getExtras().get(Intent.EXTRA_SHORTCUT_INTENT));
				updateSummary();
			}
			return true;
		}
		return false;
	}
}
