/*
 * Lets the user browse the file system and return a chosen file or folder to the calling activity.
 * Intent extras set the starting directory (external storage by default), the allowed extensions
 * and whether folders are being chosen; the field current holds the directory shown. Each
 * navigation, by tapping a folder or pressing Back, updates current and rebuilds the list through
 * getAdapter, which filters and sorts the listing. A choice comes back as an absolute path under
 * EXTRA_CHOICE with RESULT_OK.
 */
package com.ss.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ss.squarehome.phone.R;

import java.io.File;
import java.io.FilenameFilter;
import java.text.Collator;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

public class FileChoiceActivity extends Activity implements AdapterView.OnItemClickListener {

	/**
	 * These are the extra keys read from the launching intent, plus the key of the returned path.
	 */
	public static final String EXTRA_EXT_FILTERS = "extFilter";
	public static final String EXTRA_INITIAL_DIR = "initDir";
 	public static final String EXTRA_FOLDER_CHOICE = "folderChoice";
	public static final String EXTRA_CHOICE = "choice";
 	
	private String current;

	/**
	 * Extensions are expected in lowercase without the dot, such as "jpg". In file mode, a file is
	 * listed only if its extension appears here.
	 */
	private ArrayList<String> extFilter;
	
	/**
	 * While this stays false, any name beginning with a dot is left out of the listing.
	 */
	private boolean includeHidden = false;
	private boolean folderChoice = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_choice_activity);
		
		folderChoice = getIntent().getBooleanExtra(EXTRA_FOLDER_CHOICE, false);
		
		current = getIntent().getStringExtra(EXTRA_INITIAL_DIR);
		if ( current == null ) {
			current = Environment.getExternalStorageDirectory().getAbsolutePath();
		}

		extFilter = getIntent().getStringArrayListExtra(EXTRA_EXT_FILTERS);
		if ( extFilter == null ) extFilter = new ArrayList<String>();
		
		getCurrentView().setText(current);
		
		getListView().setOnItemClickListener(this);
		
		findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// RESULT_CANCELED is the default result, so finishing by the close button, or by Back at
		// the root, reports cancellation unless a choice set RESULT_OK.
		this.setResult(RESULT_CANCELED);
	}

	@Override
	protected void onStart() {
		// Rebuilding the adapter in onStart refreshes the listing each time the activity becomes
		// visible again.
		getListView().setAdapter(getAdapter());
		super.onStart();
	}

	private ListView getListView() {
		return (ListView)findViewById(R.id.listFiles);
	}
	
	private TextView getCurrentView() {
		return (TextView)findViewById(R.id.textCurrent);
	}
	
	private ArrayAdapter<File> getAdapter() {
		File[] files = new File(current).listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				boolean hidden = !includeHidden && filename.startsWith(".");
				if ( hidden ) {
					return false;
				} else {
					File file = new File(dir, filename);
					if ( file.isDirectory() ) {
						return true;
					} else {
						if ( folderChoice ) {
							return false;
						} else {
							// The extension is the text after the last dot, lowercased, so
							// "Photo.JPG" gives "jpg".
							String ext = filename.lastIndexOf(".") < 0 ? "" : filename.substring(filename.lastIndexOf(".")+1).toLowerCase(Locale.ENGLISH);
							return extFilter.contains(ext);
						}
					}
				}
			}
		});
		// listFiles returns null when current cannot be listed as a directory, and an empty array
		// then shows an empty list.
		if ( files == null ) files = new File[0];
		
		if ( files.length > 1 ) {
			
			final Collator collator = Collator.getInstance(Locale.getDefault());
			
			// Folders first, then by name
			Arrays.sort(files, new Comparator<File>() {
				@Override
				public int compare(File lhs, File rhs) {
					// Folders sort before files, and entries of the same kind are ordered by the
					// default locale's collator.
					if ( lhs.isDirectory() && rhs.isFile() ) {
						return -1;
					} else if ( lhs.isFile() && rhs.isDirectory() ) {
						return 1;
					}
					return collator.compare(lhs.getName(), rhs.getName());
				}
			});
		}
		
		ArrayAdapter<File> adapter = new ArrayAdapter<File>(this, R.layout.file_choice_item, files) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Rows are inflated only when no recycled view is offered. The select button is
				// hidden at inflation in file mode, and it never needs re-showing because
				// folderChoice is fixed for the activity.
				if (convertView == null) {
					Context ctx = getContext().getApplicationContext();
					convertView = View.inflate(ctx, R.layout.file_choice_item, null);
					if ( !folderChoice ) {
						convertView.findViewById(R.id.btnSelect).setVisibility(View.GONE);
					}
				}
				if ( folderChoice ) {
					// The position is stored in the button's tag because recycled rows are rebound
					// to other positions, and the click reads the tag back to find its folder.
					convertView.findViewById(R.id.btnSelect).setTag(position);
					convertView.findViewById(R.id.btnSelect).setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									File file = (File) getListView().getAdapter().getItem((Integer) v.getTag());
									
									Bundle extras = new Bundle();
									Intent data = new Intent();
									extras.putString(EXTRA_CHOICE, file.getAbsolutePath());
									data.putExtras(extras);
									FileChoiceActivity.this.setResult(RESULT_OK, data);
									
									finish();
								}
					});
				}
				
				ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
				TextView text1 = (TextView) convertView.findViewById(R.id.text1);
				TextView text2 = (TextView) convertView.findViewById(R.id.text2);
				File file = getItem(position);
				if ( file.isDirectory() ) {
					icon.setImageResource(R.drawable.ic_folder);
					text2.setText(R.string.folder);
				} else {
					icon.setImageResource(R.drawable.ic_file);
					DecimalFormat formatter = new DecimalFormat("###,###");
					// The size shows as whole kilobytes with grouping, so 1,572,864 bytes displays
					// as 1,536KB.
					text2.setText(getContext().getString(R.string.size) + ": " + formatter.format(file.length() / 1024) + "KB");
				}
				
				text1.setText(file.getName());
				return convertView;
			}
		};
		return adapter;
	}

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back at the root directory cancels and closes; anywhere else it moves up one level,
			// so "/a" goes to "/".
			if ( current.equals("/") ) {
				this.setResult(RESULT_CANCELED);
				finish();
			} else {
				current = new File(current).getParent();
				getCurrentView().setText(current);
				getListView().setAdapter(getAdapter());
			}
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Tapping a folder opens it; tapping a file returns that file at once.
		File file = (File) getListView().getAdapter().getItem(position);
		if ( file.isDirectory() ) {
			current = file.getAbsolutePath();
			getCurrentView().setText(current);
			getListView().setAdapter(getAdapter());
		} else {
			Bundle extras = new Bundle();
			Intent data = new Intent();
			extras.putString(EXTRA_CHOICE, file.getAbsolutePath());
			data.putExtras(extras);
			this.setResult(RESULT_OK, data);
			finish();
		}
	}
}
