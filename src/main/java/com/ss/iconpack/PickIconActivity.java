/*
 * Runs in two modes sharing one layout: a list of icon packs and a grid of one pack's icons.
 * showPacks and showIcons switch between them, and a null pack means the list is showing. The pack
 * scan and the icon names both load on background threads and are applied through runOnUiThread,
 * with header shown as a loading line in the meantime. Back returns from the grid to the list, and
 * picking an icon finishes with the pack and the icon name as extras.
 */
package com.ss.iconpack;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Lets the user pick an installed icon pack and then one of its icons. Returns RESULT_OK with the
 * pack's package name and the icon's drawable entry name in that package.
 */
public class PickIconActivity extends Activity {
	public static final String EXTRA_ICON_PACK = "com.ss.iconpack.PickIconActivity.extra.ICON_PACK";
	/**
	 * Drawable entry name, to be looked up with getIdentifier(name, "drawable", pack) in the
	 * pack's resources.
	 */
	public static final String EXTRA_ICON = "com.ss.iconpack.PickIconActivity.extra.ICON";

	private TextView header;
	private ListView listView;
	private GridView gridView;
	/**
	 * Package names from IconPackPreference.findIconPacks, filled on the UI thread.
	 */
	private ArrayList<String> packs = new ArrayList<>();
	/**
	 * Icon names from IconPack.loadIconNames. Entries starting with "c:" are category headers.
	 */
	private ArrayList<String> icons = new ArrayList<>();
	private ArrayAdapter<String> packAdapter, iconAdapter;
	/**
	 * The pack whose icons the grid shows, or null while the pack list is shown.
	 */
	private String pack;
	/**
	 * Resources of pack; the grid loads each icon from them by name.
	 */
	private Resources packRes;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.l_ip_layout_pick_icon);
		setTitle(R.string.l_ip_pick_icon);
		header = (TextView)findViewById(R.id.header);
		listView = (ListView)findViewById(R.id.listView);
		gridView = (GridView)findViewById(R.id.gridView);

		packAdapter = new ArrayAdapter<String>(this, 0, packs) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = View.inflate(getContext(), R.layout.l_ip_item_icon_pack, null);
				}
				String p = packs.get(position);
				ImageView icon = (ImageView)convertView.findViewById(R.id.icon);
				try {
					icon.setImageDrawable(getPackageManager().getApplicationIcon(p));
				} catch (PackageManager.NameNotFoundException e) {
					icon.setImageDrawable(null);
				}
				((TextView)convertView.findViewById(R.id.text1)).setText(IconPackPreference.getLabel(getContext(), p));
				return convertView;
			}
		};
		listView.setAdapter(packAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showIcons(packs.get(position));
			}
		});

		iconAdapter = new ArrayAdapter<String>(this, 0, icons) {
			@Override
			public boolean areAllItemsEnabled() {
				// Returning false makes the grid consult isEnabled per position, so category
				// headers cannot be selected.
				return false;
			}

			@Override
			public boolean isEnabled(int position) {
				return !icons.get(position).startsWith("c:");
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(R.layout.l_ip_item_pick_icon, parent, false);
				}
				String name = icons.get(position);
				ImageView image = (ImageView)convertView.findViewById(R.id.imageView);
				TextView text = (TextView)convertView.findViewById(R.id.text1);
				// Cleared first because a recycled cell may still hold another icon.
				image.setImageDrawable(null);
				if (name.startsWith("c:")) {
					text.setVisibility(View.VISIBLE);
					// Drops the two-character prefix to show the category title.
					text.setText(name.substring(2));
				}
				else {
					text.setVisibility(View.GONE);
					try {
						// Any failure, including running out of memory on a large drawable, leaves
						// the cell blank instead of ending the activity.
						image.setImageDrawable(packRes.getDrawable(packRes.getIdentifier(name, "drawable", pack)));
					} catch (Exception | OutOfMemoryError e) {
					}
				}
				return convertView;
			}
		};
		gridView.setAdapter(iconAdapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String name = icons.get(position);
				// Headers are disabled as well; this check also keeps them from ever being
				// returned.
				if (name.startsWith("c:")) return;
				Intent data = new Intent();
				data.putExtra(EXTRA_ICON_PACK, pack);
				data.putExtra(EXTRA_ICON, name);
				setResult(RESULT_OK, data);
				finish();
			}
		});

		showPacks();
		// showPacks hides header, so it is shown again here as the loading line until the pack
		// scan finishes.
		header.setVisibility(View.VISIBLE);
		new Thread() {
			@Override
			public void run() {
				// A null progress callback is passed because this screen shows only the header
				// while scanning.
				final ArrayList<String> result = IconPackPreference.findIconPacks(PickIconActivity.this, null);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						packs.clear();
						packs.addAll(result);
						packAdapter.notifyDataSetChanged();
						header.setVisibility(View.GONE);
					}
				});
			}
		}.start();
	}

	private void showPacks() {
		// A null pack tells onBackPressed the list is showing, so back then leaves the activity.
		pack = null;
		setTitle(R.string.l_ip_pick_icon);
		header.setVisibility(View.GONE);
		gridView.setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);
	}

	private void showIcons(final String p) {
		try {
			// The resources are fetched before switching modes; if the pack has been removed, the
			// list stays shown.
			packRes = getPackageManager().getResourcesForApplication(p);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return;
		}
		pack = p;
		setTitle(IconPackPreference.getLabel(this, p));
		// The previous pack's icons are cleared at once, since the grid would otherwise look them
		// up in the new packRes.
		icons.clear();
		iconAdapter.notifyDataSetChanged();
		header.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);
		gridView.setVisibility(View.VISIBLE);
		new Thread() {
			@Override
			public void run() {
				final ArrayList<String> names = new ArrayList<>();
				// loadIconNames fills a local list on this thread; the shared icons list changes
				// only on the UI thread.
				IconPack.loadIconNames(PickIconActivity.this, p, names);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The user may have gone back, or opened another pack, meanwhile.
						if (!p.equals(pack)) return;
						icons.clear();
						icons.addAll(names);
						iconAdapter.notifyDataSetChanged();
						header.setVisibility(View.GONE);
					}
				});
			}
		}.start();
	}

	@Override
	public void onBackPressed() {
		if (pack != null) {
			showPacks();
		}
		else {
			super.onBackPressed();
		}
	}
}
