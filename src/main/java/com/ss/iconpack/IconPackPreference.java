/*
 * Opening the preference shows a list dialog at once with only the default and download rows. A
 * background thread then scans installed packages for icon packs, posting percentage toasts and
 * finally the sorted list back through handler. The first row stores the empty string, a pack row
 * stores its package name, and the last row opens IconPack's download address without storing
 * anything. Every pick closes the dialog and refreshes the summary from the stored value.
 * PickIconActivity also uses findIconPacks and getLabel.
 */
package com.ss.iconpack;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Dialog preference that lists the installed icon packs and stores the chosen package name under
 * this preference's key. The empty string means no icon pack.
 */
public class IconPackPreference extends DialogPreference {
	/**
	 * Launcher theme actions that icon packs declare on one of their activities.
	 */
	private static final String[] THEME_ACTIONS = {
		"org.adw.launcher.THEMES",
		"com.gau.go.launcherex.theme",
		"com.novalauncher.THEME",
		"com.anddoes.launcher.THEME"
	};

	/**
	 * When set, onPrepareDialogBuilder asks the builder for the inverse background.
	 */
	private boolean inverseBackgroundForced;
	/**
	 * null (default entry), the icon packs sorted by label, then null (the download entry). The
	 * two nulls are told apart by position.
	 */
	private ArrayList<String> list = new ArrayList<>();
	private ArrayAdapter<String> adapter;
	/**
	 * One toast is reused for every progress update and cancelled when loading ends.
	 */
	private Toast toast;
	/**
	 * Bound to the thread that constructs the preference; all list and toast changes are posted
	 * here.
	 */
	private Handler handler = new Handler();
	/**
	 * Runs on a background thread started from onClick. The list itself changes only on the
	 * handler's thread.
	 */
	private Runnable loadList = new Runnable() {
		@Override
		public void run() {
			final ArrayList<String> packs = findIconPacks(getContext(), new IconPack.Progress() {
				@Override
				public void setPosition(final int position) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							// position is a percentage, formatted into the l_ip_format_loading
							// string.
							String text = String.format(getContext().getString(R.string.l_ip_format_loading), position);
							if (toast == null) {
								toast = Toast.makeText(getContext(), text, Toast.LENGTH_LONG);
							}
							else {
								toast.setText(text);
							}
							toast.show();
						}
					});
				}
			});
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The list is rebuilt with the two null rows around the packs, and the adapter
					// is told, on the same thread that draws it.
					list.clear();
					list.add(null);
					list.addAll(packs);
					list.add(null);
					adapter.notifyDataSetChanged();
					if (toast != null) {
						toast.cancel();
						toast = null;
					}
				}
			});
		}
	};

	public IconPackPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		updateSummary();
	}

	public IconPackPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		updateSummary();
	}

	public void setInverseBackgroundForced(boolean inverseBackgroundForced) {
		this.inverseBackgroundForced = inverseBackgroundForced;
	}

	/**
	 * Returns the packages that answer a launcher theme action and pass IconPack.isIconPack,
	 * sorted by label. progress gets the percentage of packages checked.
	 */
	static ArrayList<String> findIconPacks(Context context, IconPack.Progress progress) {
		PackageManager pm = context.getPackageManager();
		ArrayList<String> candidates = new ArrayList<>();
		for (String action : THEME_ACTIONS) {
			for (ResolveInfo ri : pm.queryIntentActivities(new Intent(action), 0)) {
				// A package answering several actions is kept once, in first-seen order.
				if (!candidates.contains(ri.activityInfo.packageName))
					candidates.add(ri.activityInfo.packageName);
			}
		}
		ArrayList<String> packs = new ArrayList<>();
		final HashMap<String, String> labels = new HashMap<>();
		for (int i = 0; i < candidates.size(); i++) {
			String pack = candidates.get(i);
			if (IconPack.isIconPack(context, pack)) {
				packs.add(pack);
				labels.put(pack, getLabel(context, pack));
			}
			if (progress != null)
				progress.setPosition((i + 1) * 100 / candidates.size());
		}
		Collections.sort(packs, new Comparator<String>() {
			@Override
			public int compare(String lhs, String rhs) {
				// Labels were loaded once above, so sorting needs no package-manager call per
				// comparison; the order ignores case.
				return labels.get(lhs).compareToIgnoreCase(labels.get(rhs));
			}
		});
		return packs;
	}

	static String getLabel(Context context, String pack) {
		PackageManager pm = context.getPackageManager();
		try {
			return pm.getApplicationInfo(pack, 0).loadLabel(pm).toString();
		} catch (PackageManager.NameNotFoundException e) {
			// An uninstalled package falls back to showing its package name.
			return pack;
		}
	}

	private void updateSummary() {
		String pack = PreferenceManager.getDefaultSharedPreferences(getContext()).getString(getKey(), "");
		if (pack.length() == 0)
			setSummary(R.string.l_ip_default);
		else
			setSummary(getLabel(getContext(), pack));
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);
		// No OK button: picking a row saves and closes the dialog.
		builder.setPositiveButton(null, null);
		if (inverseBackgroundForced) {
			builder.setInverseBackgroundForced(true);
		}
	}

	@Override
	protected void onClick() {
		// The dialog must exist first, because it creates the adapter the loader refreshes.
		showDialog(null);
		new Thread(loadList).start();
	}

	@Override
	protected View onCreateDialogView() {
		// The two null rows let the default and download entries show immediately, before loadList
		// replaces the list.
		list.clear();
		list.add(null);
		list.add(null);
		ListView listView = new ListView(getContext());
		listView.setVerticalFadingEdgeEnabled(true);
		adapter = new ArrayAdapter<String>(getContext(), 0, list) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = View.inflate(getContext(), R.layout.l_ip_item_icon_pack, null);
				}
				ImageView icon = (ImageView)convertView.findViewById(R.id.icon);
				TextView text = (TextView)convertView.findViewById(R.id.text1);
				String pack = list.get(position);
				if (pack == null) {
					icon.setImageDrawable(null);
					// Position tells the two null rows apart: the first is the default, and any
					// other null is the download entry.
					text.setText(position == 0 ? R.string.l_ip_default : R.string.l_ip_download);
				}
				else {
					try {
						icon.setImageDrawable(getContext().getPackageManager().getApplicationIcon(pack));
					} catch (PackageManager.NameNotFoundException e) {
						icon.setImageDrawable(null);
					}
					text.setText(getLabel(getContext(), pack));
				}
				return convertView;
			}
		};
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String pack = list.get(position);
				if (pack == null) {
					if (position == 0) {
						// The empty string is what updateSummary reads as the default.
						persistString("");
					}
					else {
						try {
							// The download row stores nothing; a missing handler for the address
							// is only logged.
							getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(IconPack.getDownloadUrl())));
						} catch (ActivityNotFoundException e) {
							e.printStackTrace();
						}
					}
				}
				else {
					persistString(pack);
				}
				// Every row closes the dialog, and the summary is re-read from preferences.
				getDialog().dismiss();
				updateSummary();
			}
		});
		return listView;
	}
}
