/*
 * Lets the user pick a theme package for this preference key from a dialog grid. Clicking the
 * preference opens the dialog and starts a background thread. That thread scans content providers
 * whose authority begins with the theme prefix, loads each match, and sorts the loaded entries by
 * title. It then hands the result to the UI thread, which rebuilds the adapter's list with a null
 * "default" entry first and a null "get more" entry last. A toast shows percent progress during
 * the scan. Tapping an entry stores or removes the package name under the key and refreshes the
 * summary from that package's label string.
 */
package com.ss.squarehome;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.os.Handler;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ss.squarehome.phone.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ThemePreference extends DialogPreference{
	private GridView gridView;
	private PackageManager pm;
	/**
	 * Backing list of the grid adapter; it is changed only inside the final UI-thread post of
	 * loadList, so the adapter never sees a half-built list.
	 */
	private ArrayList<T.Theme> list=new ArrayList<>();
	/**
	 * Written by the loader thread and read by showLoading on the handler's thread; total is the
	 * provider count plus one, so the percentage reaches 100 only at the final step.
	 */
	private int total,current;
	private Runnable showLoading=new Runnable() {
		
		@Override
		public void run() {
			// Example: with 3 providers total is 4, so after the first provider current is 1 and
			// the toast shows 1*100/4 = 25.
			Application app=(Application)getContext().getApplicationContext();
			String format=app.getString(R.string.loading);
			app.showToast(String.format(format, (current*100/total)), Toast.LENGTH_LONG);
		}
	};
	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the preference, so
	 * every post below runs on that thread rather than on the loader thread.
	 */
	private Handler handler=new Handler();
	private Runnable loadList=new Runnable() {
		
		@Override
		public void run() {
			
			final ArrayList<T.Theme> tempList=new ArrayList<>();
			// Null name and zero uid and flags ask the package manager for all content providers;
			// matching themes are then filtered by authority prefix.
			List<ProviderInfo> providers = pm.queryContentProviders(null, 0, 0);
			
			total=providers.size()+1;
			for(int i=0;i<providers.size();i++){
				ProviderInfo pi=providers.get(i);
				if(pi.authority.startsWith("com.ss.squarehome.theme.")){
					try {
						PackageInfo info=pm.getPackageInfo(pi.packageName, 0);
						T.Theme t=new T.Theme();
						// Only a load result of 0 adds the theme; 3 posts a toast through the
						// handler, because a Toast must be shown from the looper thread; any other
						// value skips the package silently.
						switch(t.load(getContext(),info.packageName)){
						case 0:
							tempList.add(t);
							break;
						case 3:
							handler.post(new Runnable() {
								
								@Override
								public void run() {
									Toast.makeText(getContext(), R.string.dlg_title_pirated, Toast.LENGTH_LONG).show();
								}
							});
							break;
						}
						
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Progress advances for every provider, matching or not, so the percentage tracks
				// scanned providers rather than found themes.
				current=i+1;
				handler.post(showLoading);
			}
			
			Collections.sort(tempList, new Comparator<T.Theme>() {

				@Override
				public int compare(T.Theme lhs, T.Theme rhs) {
					return lhs.getTitle().compareToIgnoreCase(rhs.getTitle());
				}
			});
			
			// Forces the last progress toast to 100 percent before the list post cancels it.
			current=total;
			handler.post(showLoading);
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					// Sorting happens on a temp list, so the shared list only changes here, on the
					// UI thread, in one pass.
					list.clear();
					list.addAll(tempList);
					// The two null sentinels are what getView and onItemClick test for: null at
					// index 0 is the default entry, any other null is the store link.
					list.add(0,null);
					list.add(null);
					((ArrayAdapter<?>)gridView.getAdapter())
						.notifyDataSetChanged();
					Application app=(Application)getContext().getApplicationContext();
					app.cancelToast();
				}
			});
		}
	};
	
	public ThemePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		onCreate();
	}

	public ThemePreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		onCreate();
	}
	
	private void onCreate(){
		pm=getContext().getPackageManager();
		updateSummary();
	}
	
	/**
	 * Reads the stored package name; if the package or its "label" string cannot be loaded, the
	 * catch falls through to a fixed summary that depends on whether the key is "theme".
	 */
	private void updateSummary(){
		SharedPreferences p=PreferenceManager.getDefaultSharedPreferences(getContext());
		String theme=p.getString(getKey(), null);
		if(theme!=null){
			try {
				PackageInfo info=pm.getPackageInfo(theme, 0);
				Resources res=pm.getResourcesForApplication(info.applicationInfo);
				setSummary(res.getString(res.getIdentifier("label", "string", info.packageName)));
				return;
			} catch (Exception e) {
			}
		}
		if(getKey().equals("theme")){
			setSummary(R.string.pref_theme_summary);
		}else{
			setSummary(R.string.default_one);
		}
	}
	
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);
		// Removing the positive button means a choice is made only by tapping a grid item, which
		// saves and dismisses in onItemClick.
		builder.setPositiveButton(null, null);
		builder.setIcon(android.R.drawable.ic_menu_gallery);
	}
	
	@Override
	protected void onClick() {
		// The dialog must be shown first so onCreateDialogView has built gridView before the
		// loader's last post calls gridView.getAdapter().
		showDialog(null);
		new Thread(loadList).start();
	}
	
	@Override
	protected View onCreateDialogView() {
		final int p=U.PixelFromDP(getContext(), 5.0);
		
		gridView=new GridView(getContext()){
			@Override
			protected void onSizeChanged(int w, int h, int oldw, int oldh) {
				super.onSizeChanged(w, h, oldw, oldh);
				if(w>0){
					// Columns are the padded width divided by one item plus spacing; for example
					// w=1000, p=10 and an item width of 300 give 980/310 = 3 columns.
					int cnt=(w-p*2)/(int)(getContext().getResources().getDimension(R.dimen.item_theme_width)+p);
					setNumColumns(cnt);
				}
			}
		};
		gridView.setBackgroundResource(R.drawable.bg_theme_preview);
		gridView.setPadding(p,p,p,p);
		gridView.setVerticalSpacing(p);
		gridView.setHorizontalSpacing(U.PixelFromDP(getContext(), 10.0));
		gridView.setVerticalFadingEdgeEnabled(true);
		
		gridView.setAdapter(new ArrayAdapter<T.Theme>(getContext(), 0, list){
			private Canvas canvas=new Canvas();
			private class ViewHolder{
				View frameBoard,layoutPreview;
				ImageView imageCenter;
				FrameLayout frame1,frame2,frame3;
				TextView label;
			}
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view=convertView;
				if(view==null){
					view=View.inflate(getContext(), R.layout.item_theme, null);
					ViewHolder h=new ViewHolder();
					h.frameBoard=view.findViewById(R.id.frameBoard);
					h.imageCenter=(ImageView)view.findViewById(R.id.imageCenter);
					h.layoutPreview=view.findViewById(com.ss.widgetpicker.R.id.layoutPreview);
					// Inner tile padding scales with the item width and tile spacing; for example
					// a width of 200 and spacing 40 give 200*40/80 = 100.
					int p=(int)(getContext().getResources().getDimensionPixelSize(R.dimen.item_theme_width)*P.getTileSpacing(getContext())/80f);
					h.frame1=(FrameLayout)view.findViewById(R.id.frame1);
					h.frame2=(FrameLayout)view.findViewById(R.id.frame2);
					h.frame3=(FrameLayout)view.findViewById(R.id.frame3);
					h.label=(TextView)view.findViewById(R.id.text1);
					h.frame1.setPadding(p,p,p,p);
					h.frame2.setPadding(p,p,p,p);
					h.frame3.setPadding(p,p,p,p);
					View v=View.inflate(getContext(), R.layout.square_layout_00, null);
					h.frame1.addView(v,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
					v=View.inflate(getContext(), R.layout.square_layout_00, null);
					h.frame2.addView(v,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
					v=View.inflate(getContext(), R.layout.square_layout_00, null);
					h.frame3.addView(v,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
					// Shrinks each preview tile's icon and text to fit half an item minus padding;
					// for example a width of 200, p=10 and dp100=100 give (100-20)/100 = 0.8. The
					// halving uses integer division.
					float scale=(float)(getContext().getResources().getDimensionPixelSize(R.dimen.item_theme_width)/2-p*2)/
							(float)getContext().getResources().getDimensionPixelSize(R.dimen.dp100);
					Square.applyScale(h.frame1.findViewById(R.id.icon),scale);
					Square.applyScale(h.frame1.findViewById(R.id.text1),scale);
					Square.applyScale(h.frame2.findViewById(R.id.icon),scale);
					Square.applyScale(h.frame2.findViewById(R.id.text1),scale);
					Square.applyScale(h.frame3.findViewById(R.id.icon),scale);
					Square.applyScale(h.frame3.findViewById(R.id.text1),scale);
					view.setTag(h);
				}
				ViewHolder h=(ViewHolder)view.getTag();
				T.Theme theme=list.get(position);
				// Null entries are the sentinels added by loadList; position 0 shows the built-in
				// look and any other null shows the "get more" plus icon.
				if(theme==null){
					if(position==0){
						if(getKey().equals("theme")){
							applyWallpaper(h.frameBoard,theme);
							h.imageCenter.setImageDrawable(null);
							h.layoutPreview.setVisibility(View.VISIBLE);
							applyTheme(h.frame1.getChildAt(0),0,null);
							applyTheme(h.frame2.getChildAt(0),1,null);
							applyTheme(h.frame3.getChildAt(0),2,null);
						}else{
							Drawable d=getContext().getResources().getDrawable(R.drawable.art_preview1);
							U.setBackground(h.frameBoard,null);
							h.imageCenter.setImageDrawable(d);
							h.layoutPreview.setVisibility(View.INVISIBLE);
						}
						h.label.setText(R.string.default_one);
					}else{
						U.setBackground(h.frameBoard,null);
						h.imageCenter.setImageResource(R.drawable.ic_plus);
						h.layoutPreview.setVisibility(View.INVISIBLE);
						h.label.setText(R.string.get_more);
					}
				}else{
					// Only the "theme" key gets a full tile preview; other keys show a single
					// "preview1" drawable from the theme package, or the built-in art when that
					// package or drawable is missing.
					if(getKey().equals("theme")){
						applyWallpaper(h.frameBoard,theme);
						h.imageCenter.setImageDrawable(null);
						h.layoutPreview.setVisibility(View.VISIBLE);
						applyTheme(h.frame1.getChildAt(0),0,theme);
						applyTheme(h.frame2.getChildAt(0),1,theme);
						applyTheme(h.frame3.getChildAt(0),2,theme);
						h.label.setText(theme.getTitle());
					}else{
						Drawable d=null;
						int previewId=0;
						Resources res=null;
						try {
							res=pm.getResourcesForApplication(theme.getTheme());
							previewId=res.getIdentifier("preview1", "drawable",theme.getTheme());
						} catch (PackageManager.NameNotFoundException e) {
						}
						
						if(previewId==0){
							d=getContext().getResources().getDrawable(R.drawable.art_preview1);
						}else{
							d=res.getDrawable(previewId);
						}
						U.setBackground(h.frameBoard,null);
						h.imageCenter.setImageDrawable(d);
						h.layoutPreview.setVisibility(View.INVISIBLE);
						h.label.setText(theme.getTitle());
					}
				}
				return view;
			}

			// Falls back to the built-in wallpaper when the theme has none or loading it throws,
			// including out-of-memory.
			private void applyWallpaper(View view, T.Theme theme) {
				Drawable wp=null;
				if(theme!=null){
					try{
						wp=theme.getResources().getDrawable(theme.getMap().getInt(Integer.toString(T.D_WALLPAPER)));
					}catch(Exception | OutOfMemoryError ex){}
				}
				if(wp==null) wp=getContext().getResources().getDrawable(R.drawable.wallpaper);
				if(wp!=null){
					Drawable original=wp;
					int size=getContext().getResources().getDimensionPixelSize(R.dimen.item_theme_width);
					// Bitmaps larger than one item, and all nine-patches, are redrawn into a
					// bitmap no larger than item width per side. For example, 1080x1920 with size
					// 300 becomes a 300x300 bitmap, stretched to fit. The shared canvas is reused
					// for each redraw.
					if((original instanceof BitmapDrawable && (
						original.getIntrinsicWidth()>size || original.getIntrinsicHeight()>size
					)) || (original instanceof NinePatchDrawable)){
						Bitmap bm=Bitmap.createBitmap(
								Math.min(size,original.getIntrinsicWidth()),
								Math.min(size,original.getIntrinsicHeight()),
								Bitmap.Config.ARGB_8888);
						canvas.setBitmap(bm);
						original.setBounds(0, 0, bm.getWidth(), bm.getHeight());
						original.draw(canvas);
						wp=new BitmapDrawable(getContext().getResources(),bm);
					}
				}
				U.setBackground(view, wp);
			}

			// Each style reads its drawable and color keys at an offset of style*3 from the first
			// style's constant; for example style 2 uses T.D_SQUARE_BG1+6.
			private void applyTheme(View child, int style, T.Theme theme) {
				child.setPadding(0,0,0,0);
				TextView t;
				t=(TextView)child.findViewById(R.id.icon);
				TextView text=(TextView)child.findViewById(R.id.text1);
				Drawable bg=null,fg=null;
				Typeface tf=null;
				if(theme!=null){
					try{
						bg=theme.getResources().getDrawable(theme.getMap().getInt(Integer.toString(T.D_SQUARE_BG1+style*3)));
					}catch(Exception ex){}
					try{
						fg=theme.getResources().getDrawable(theme.getMap().getInt(Integer.toString(T.D_SQUARE_FG1+style*3)));
					}catch(Exception ex){}
					tf=theme.getTypeface();
					// With "iconInitial" set, the icon becomes a letter A, B or C per style on a
					// transparent background instead of the launcher icon image.
					if(theme.getMap().getBoolean("iconInitial")){
						t.setBackgroundColor(0);
						switch(style){
						case 0:
							t.setText("A");
							break;
						case 1:
							t.setText("B");
							break;
						case 2:
							t.setText("C");
							break;
						}
					}
					else{
						t.setBackgroundResource(R.drawable.icon);
						t.setText("");
					}
					String key=Integer.toString(T.C_SQUARE_P1+style*3);
					if(theme.getMap().containsKey(key)){
						text.setTextColor(theme.getMap().getInt(key));
					}else{
						text.setTextColor(T.getDefaultColor(T.C_SQUARE_P1+style*3));
					}
				}else{
					t.setBackgroundResource(R.drawable.icon);
					t.setText("");
					text.setTextColor(T.getDefaultColor(T.C_SQUARE_P1+style*3));
				}

				// A missing theme background falls back to a built-in resource id offset by
				// style*3; the foreground effect may stay null and is then cleared.
				if(bg==null) bg=getContext().getResources().getDrawable(R.drawable.squarebg_00+style*3);
				U.setBackground(child, bg);
				U.setBackground(child.findViewById(R.id.fg_effect),fg);
				// Falls back to Typeface.DEFAULT when no theme typeface was loaded.
				if(tf==null){
					tf=Typeface.DEFAULT;
				}
				text.setTypeface(tf);
			}
		});
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				T.Theme theme=list.get(position);
				if(theme==null){
					// Choosing the default entry removes the key rather than storing an empty
					// value, so updateSummary falls back to the default text.
					if(position==0){
						SharedPreferences.Editor e=PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
						e.remove(getKey());
						e.commit();
						getDialog().dismiss();
						updateSummary();
					}else{
						// Tries one store URI and then a second one, and shows a toast if no
						// activity can handle either; the dialog closes in every case.
						Intent intent=new Intent(android.content.Intent.ACTION_VIEW, 
							    Uri.parse("market://search?q=SquareHome+theme+exampledev&c=apps"));
						if(U.isIntentAvailable(getContext(),intent)){
							getContext().startActivity(intent);
						}else{
							intent.setData(Uri.parse("amzn://apps/android?s=SquareHome+theme+exampledev"));
							if(U.isIntentAvailable(getContext(),intent)){
								getContext().startActivity(intent);
							}else{
								Toast.makeText(getContext(),"No available store!",Toast.LENGTH_LONG).show();
							}
						}
						getDialog().dismiss();
					}
					
				}else{
					SharedPreferences.Editor e=PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
					// Stores the theme's package name, the same value updateSummary later resolves
					// to read the label.
					e.putString(getKey(),theme.getTheme());
					e.commit();
					getDialog().dismiss();
					updateSummary();
				}
			}
		});
		return gridView;
	}
}
