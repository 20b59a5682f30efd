/*
 * Lets the user pick an installed app and returns that app's main-launch intent to the caller.
 * onCreate copies every installed activity, sorts them by label with a collator for the default
 * locale, and binds them to a list whose rows are filled by AppListView.updateAppItem. A tap
 * returns RESULT_OK with the intent in the "com.ss.squarehome.intent" extra, and back returns
 * RESULT_CANCELED.
 */
package com.ss.squarehome;

import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ss.squarehome.phone.R;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

@SuppressWarnings("ConstantConditions")
public class ApplicationSelectionActivity extends ListActivity {
    private ArrayList<AppInfo> list = new ArrayList<AppInfo>();
    private boolean grayScaleIcon, lightTheme;
    private PackageManager pm;
    private Application application;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it applies to this activity's views;
        // lightTheme is also kept for the row text color.
        if (lightTheme = com.ss.squarehome.T.useLightTheme()) setTheme(R.style.AppBaseTheme_Light);
        grayScaleIcon = P.grayscaleIcon(this);
        super.onCreate(savedInstanceState);

        application = (Application) getApplication();
        pm = application.getPackageManager();

        list.addAll(application.getInstalledActivities());

        // The collator orders labels by the rules of the default locale rather than by raw
        // character codes.
        final Collator collator = Collator.getInstance(Locale.getDefault());

        Collections.sort(list, new Comparator<AppInfo>() {
            @Override
            public int compare(AppInfo lhs, AppInfo rhs) {
                String aName = lhs.getLabel(getApplicationContext()).toString();
                String bName = rhs.getLabel(getApplicationContext()).toString();

                return collator.compare(aName, bName);
            }
        });

        getListView().setDividerHeight(0);
        setListAdapter(createListAdapter());
    }

    public ListAdapter createListAdapter() {
        return new ArrayAdapter<AppInfo>(this, 0, list) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    // Background and text color are set only when a row is inflated; updateAppItem
                    // refreshes the per-app content on every call.
                    convertView = View.inflate(getApplicationContext(), R.layout.item_apps, null);

                    Drawable bg = com.ss.squarehome.T.getDrawable(getContext(), com.ss.squarehome.T.D_SQUARE_BG1, false);
                    U.setBackground(convertView.findViewById(R.id.icon), bg);
                    if (lightTheme)
                        ((TextView) convertView.findViewById(R.id.text)).setTextColor(getContext().getResources().getColor(android.R.color.primary_text_light));
                }
                AppInfo app = list.get(position);
                // updateAppItem reads AppListView's static hide flag, so rows here show hidden
                // apps faded while that flag is set.
                AppListView.updateAppItem(application, pm, convertView, app, grayScaleIcon);
                return convertView;
            }
        };
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        AppInfo app = list.get(position);
        Intent data = new Intent();
        data.putExtra("com.ss.squarehome.intent",
                U.getActionMainIntentOf(
                        U.getPackageName(app.activityInfo),
                        U.getClassName(app.activityInfo)));
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onBackPressed() {
        // RESULT_CANCELED is set before the default back handling finishes the activity.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }
}
