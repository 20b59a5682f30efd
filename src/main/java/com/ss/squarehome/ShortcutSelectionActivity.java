/*
 * Lets the user choose a shortcut provider, starts its ACTION_CREATE_SHORTCUT screen for a result,
 * and passes that result back to this activity's caller before finishing. The list is filled once
 * in onCreate, and each row is drawn with ShortcutListView.updateShortcutItem.
 */
package com.ss.squarehome;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ss.squarehome.phone.R;

import java.util.ArrayList;

public class ShortcutSelectionActivity extends ListActivity {
	
	private ArrayList<ShortcutInfo> list = new ArrayList<ShortcutInfo>();
	
	private Application application;	
	private boolean grayscaleIcon;
	private boolean lightTheme;
	
    @Override
	protected void onCreate(Bundle savedInstanceState){
        // The theme has to be set before super.onCreate to take effect. The assignment also stores
        // the flag that the adapter uses to pick a light-theme text color.
        if(lightTheme = T.useLightTheme())
			setTheme(R.style.AppBaseTheme_Light);
        
		grayscaleIcon = P.grayscaleIcon(this);
		super.onCreate(savedInstanceState);
		application = (Application)getApplication();  
		
		// A one-time copy; this list is never reloaded while the activity is open.
		list.addAll(application.getShortcuts());
		
		ListView lv = getListView();
		lv.setDividerHeight(0);

        setListAdapter(createListAdapter());
	}

	public ListAdapter createListAdapter() {
		return new ArrayAdapter<ShortcutInfo>(this, 0, list) {
			@Override
			public View getView(int position, View view, ViewGroup parent) {				
				if(view == null) {
					view = View.inflate(getApplicationContext(), R.layout.item_apps, null);
					U.setBackground(view.findViewById(R.id.icon), T.getDrawable(getContext(), T.D_SQUARE_BG2, false));					
					if(lightTheme)
						((TextView)view.findViewById(R.id.text)).setTextColor(getContext().getResources().getColor(android.R.color.primary_text_light));
				}
				
				ShortcutInfo item = list.get(position);
				ShortcutListView.updateShortcutItem(getContext(), view, item, grayscaleIcon);					
								
				return view;
			}
		};
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		ShortcutInfo item = list.get(position);
		
		Intent intent = new Intent();					
		intent.setAction(Intent.ACTION_CREATE_SHORTCUT);		
		intent.setComponent(item.getComponent());
		// A string resource id serves as the request code, and onActivityResult matches it.
		startActivityForResult(intent, R.string.configure_shortcut);		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == R.string.configure_shortcut) {
			// The provider's data is passed on only with RESULT_OK and non-null data; anything
			// else reports a cancel.
			if(resultCode == RESULT_OK && data != null) 
				setResult(RESULT_OK, data);
			else setResult(RESULT_CANCELED);
			// Finishes only for this request code; other results leave the activity open.
			finish();
		}
		
	}

	@Override
	public void onBackPressed() {		
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}	
}
