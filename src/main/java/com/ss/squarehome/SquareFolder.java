/*
 * A tile that holds a list of child squares and draws them either as a grid of small thumbnails
 * or, in custom-image form, as one picked picture. update() first calls inflate() to create, size
 * and place the thumbnail views, then fills each thumbnail from a child, skipping blanks and
 * dividers and flattening the children of nested folders. When there are more children than
 * thumbnails, the tileAni runnable on the application handler flips one thumbnail at a time with a
 * scale animation and swaps in the next child at the midpoint. Children, form and image path are
 * stored as JSON, and a click opens the folder as a Board.
 */
package com.ss.squarehome;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ss.squarehome.phone.R;
import com.ss.squarehome.widget.SquareBlank;
import com.ss.squarehome.widget.SquareDivider;
import com.ss.utils.AnimationImageView;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SquareFolder extends Square {
	/**
	 * Form values are indexes into FORM_TITLES, and FORM_COUNT equals that array's length.
	 */
	public static final int FORM_DEFAULT = 0;
	public static final int FORM_CUSTOM_IMAGE = 1;
	public static final int FORM_COUNT = 2;
	public static final int[] FORM_TITLES = new int[]{R.string.standard, R.string.user_image};
	/**
	 * Milliseconds between thumbnail flips, and also the upper bound of the random first delay in
	 * onVisibilityChanged.
	 */
	private static final long TILE_ANI_INTERVAL = 3000;

	private RelativeLayout root;
	/**
	 * Children in display order, saved as the "squares" array; root's thumbnails are filled from
	 * this list.
	 */
	private LinkedList<Square> squares = new LinkedList<Square>();
	private int form = 0;
	/**
	 * Image path used only in FORM_CUSTOM_IMAGE; it is cleared whenever the form changes.
	 */
	private String extra;
	/**
	 * Index of the root child that was flipped most recently; it is -1 until update resets it.
	 */
	private int prevView = -1;
	/**
	 * Index into squares of the next child a flip will show; it wraps to 0 at the end of the list.
	 */
	private int nextShow;
	private Animation[] outAni;

	public SquareFolder(Context context) {
		super(context);
		
		root = new RelativeLayout(context);
		// Both -1 arguments are MATCH_PARENT, so root fills the tile.
		addView(root, -1, -1);

		initializeTileAnimations();
	}
	/**
	 * The list's contents are copied, but the Square objects themselves are shared with the
	 * caller's list.
	 */
	public SquareFolder(Context context, List<Square> squares){
		this(context);
		this.squares.addAll(squares);
	}

	@Override
	public void clearContent() {
		if (root != null){
			// Clears the icon background of each thumbnail view.
			for(int i = 0; i < root.getChildCount(); i++) {
				U.setBackground(root.getChildAt(i).findViewById(R.id.icon), null);
			}
		}
	}
	@Override
	public boolean isStyleable(){
		return false;
	}

	public void setForm(int form){
		// A new form drops every thumbnail view so that inflate rebuilds them for that form;
		// update still runs when the form is unchanged.
		if (this.form != form){
			this.form = form;
			root.removeAllViews();
			extra = null;
		}
		update();
	}

	public int size(){
		return squares.size();
	}

	/**
	 * Builds a folder over the same child objects but with a different form. setSize already calls
	 * update when the size really changes, so update is only called here when setSize returns
	 * false.
	 */
	public static SquareFolder createFolderSharingChildren(Context context, SquareFolder s, int form){
		SquareFolder folder = new SquareFolder(context, s.getSquares());
		folder.form = form;
		folder.extra = s.extra;
		if (!folder.setSize(s.widthNum(), s.heightNum()))
			folder.update();
		return folder;
	}

	@Override
	public boolean setSize(int w, int h){
		// Thumbnail positions depend on widthNum, so a real size change removes them all and
		// update lays them out again.
		if (super.setSize(w, h)){
			root.removeAllViews();
			update();
			return true;
		}
		return false;
	}

	@Override
	protected void applyStyle(){
	}

	private void inflate(){
		
		// Custom-image form needs only one AnimationImageView that fills root, and it is reused
		// while it exists.
		if (form == FORM_CUSTOM_IMAGE){
			if (root.getChildCount() == 0){
				AnimationImageView iv = new AnimationImageView(getContext());
				root.addView(iv, -1, -1);
			}
			return;
		}
		if (squares == null) {
			root.removeAllViews();
			return;
		}

		Context context = getContext();
		int count = determineChildCount();
		
		// Views are only positioned again when the count changes, which is why size and form
		// changes empty root first.
		if (count != root.getChildCount()) {
			int margin = getPadding();
			// Each thumbnail is half a square cell. Example: a square size of 200 with margin 5
			// gives size (200-20)/2 = 90 and a cell pitch of 2*5+90 = 100.
			float size = (Square.getSquareSize() - margin * 4) / 2f;
			Typeface typeface = T.getTypeface(getContext(), false);
			int style = T.getTypefaceStyle(getContext(), false);
			int i = 0;
			for(i = 0; i < count; i++) {
				View partial = root.getChildAt(i);
				if (partial == null) {
					partial = View.inflate(context, R.layout.square_simple, null);
					root.addView(partial);
					
					//down sizing of tile icon
					float resize = size / context.getResources().getDimensionPixelSize(R.dimen.dp100);
					{
						TextView icon = ((TextView)partial.findViewById(R.id.icon));
						ViewGroup.LayoutParams params = icon.getLayoutParams();
						params.width = (int)(params.width * resize);
						params.height = (int)(params.height * resize);						
						((ViewGroup)icon.getParent()).updateViewLayout(icon, params);
						icon.setTextSize(TypedValue.COMPLEX_UNIT_PX, icon.getTextSize() * resize);
						icon.setTypeface(typeface, style);
					}
					{
						TextView counter = ((TextView)partial.findViewById(R.id.counter));
						counter.setTextSize(TypedValue.COMPLEX_UNIT_PX, counter.getTextSize() * resize);
					}
				}
				
				//arrange position of views
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)
						partial.getLayoutParams();
				// Thumbnails fill rows of widthNum*2 columns, in row-major order.
				int x = i % (widthNum() * 2);
				int y = i / (widthNum() * 2);
				
				params.leftMargin = (int)(x * (margin * 2 + size));
				params.topMargin = (int)(y * (margin * 2 + size));
				// Width is the start of the next cell minus this cell's start minus the gap, so
				// rounding errors do not build up. Example: widthNum 1 and i=3 give x=1 and y=1,
				// left 100 and width 200-100-10 = 90.
				params.width = (int)(((x + 1) * (margin * 2 + size)) - params.leftMargin - margin * 2);
				params.height = (int)(((y + 1) * (margin * 2 + size)) - params.topMargin - margin * 2);
				root.updateViewLayout(partial, params);
			}
			// Removes thumbnails left over when the count has shrunk.
			while(i < root.getChildCount())
				root.removeViewAt(i);
		}
	}

	@Override
	public void update(){
		inflate();
		
		if (form == FORM_CUSTOM_IMAGE){
			Drawable d = null;
			if (this.extra != null && this.extra.length() > 0){
				int w = measureWidth();
				int h = measureHeight();
				// The bitmap is sampled to the tile's measured size and then cropped to it; an
				// empty path or a failed load shows the ic_no_image placeholder instead.
				Bitmap bmp = U.loadBitmapWithSampling(this.extra, w, h, null);
				if (bmp != null) {
					bmp = U.unweightAndCrop(bmp, w, h, true);
					d = new BitmapDrawable(this.getContext().getResources(), bmp);
				}
			}
			AnimationImageView iv = (AnimationImageView)root.getChildAt(0);
			if (d != null){
				iv.setImageDrawable(d, ImageView.ScaleType.CENTER_CROP);
			}else{
				iv.setImageDrawable(this.getContext().getResources().getDrawable(R.drawable.ic_no_image), 
						ImageView.ScaleType.CENTER_INSIDE);
			}
			return;
		}
		
		// idx walks the root thumbnails in step with the children. A blank or divider uses no
		// thumbnail, because its idx-- cancels the idx++ below. Each child of a nested folder uses
		// one thumbnail, and the idx-- after the inner loop cancels the outer increment. Example:
		// [App, Blank, App] fills thumbnails 0 and 1.
		int idx = 0;
		for(Square s : squares) {
			View view = root.getChildAt(idx);
			if (s instanceof SquareFolder){
				// children of a nested folder are shown flattened
				for(Square ss : ((SquareFolder)s).squares){
					view = root.getChildAt(idx);
					ss.onUpdateFolderThumbnail(view);
					T.applySquareDrawables(getContext(), view, ss.getStyle());
					idx++;
					if (idx >= root.getChildCount()) break;
				}
				idx--;
			}else if(s instanceof SquareBlank || s instanceof SquareDivider){
				idx--;
			}else{
				s.onUpdateFolderThumbnail(view);
				T.applySquareDrawables(getContext(), view, s.getStyle());
			}
			idx++;
			if (idx >= root.getChildCount()) break;
		}

		// Restarts the flip timer. prevView points at the last thumbnail so that the first tick
		// wraps to 0, and nextShow starts at the thumbnail count.
		Application.getHandler().removeCallbacks(tileAni);
		Application.getHandler().postDelayed(tileAni, TILE_ANI_INTERVAL);
		prevView = root.getChildCount() - 1;
		nextShow = root.getChildCount();
	}
	private void initializeTileAnimations() {
		// ani1 squashes the view vertically about its center and ani2 squashes it horizontally.
		// With REVERSE and one repeat, each runs 300 ms out and 300 ms back.
		Animation ani1 = new ScaleAnimation(1.0f, 1.0f, 1.0f, 0, 
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		Animation ani2 = new ScaleAnimation(1.0f, 0, 1.0f, 1.0f, 
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		outAni = new Animation[]{ani1, ani2};
		Animation.AnimationListener listener = new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation anim) {
			}

			@Override
			public void onAnimationEnd(Animation anim) {
			}

			@Override
			public void onAnimationRepeat(Animation anim) {
				// onAnimationRepeat fires while the view is collapsed, so the content swap happens
				// out of sight. nextShow cycles through squares and skips blanks and dividers.
				View view = root.getChildAt(prevView);
				Square s = null;
				do {
					nextShow = nextShow >= squares.size() ? 0 : nextShow;
					s = squares.get(nextShow++);
				} while (s instanceof SquareBlank || s instanceof SquareDivider);
				
				s.onUpdateFolderThumbnail(view);
				T.applySquareDrawables(getContext(), view, s.getStyle());
			}

		};
		for(int i = 0; i < outAni.length; i++) {
			outAni[i].setDuration(300);
			outAni[i].setAnimationListener(listener);
			outAni[i].setRepeatMode(Animation.REVERSE);
			outAni[i].setRepeatCount(1);
		}
	}
	/**
	 * Counts the children that are neither blanks nor dividers. Only in the default form, and only
	 * when they outnumber the thumbnails, it advances prevView cyclically, starts a random out
	 * animation on it and reschedules itself. Otherwise it stops until update or
	 * onVisibilityChanged posts it again.
	 */
	private Runnable tileAni = new Runnable() {

		@Override
		public void run() {
			Application.getHandler().removeCallbacks(tileAni);
			int cnt = 0;
			for(int i = 0; i < squares.size(); i++) {
				Square s = squares.get(i);
				if (s instanceof SquareBlank || s instanceof SquareDivider)
					continue;
				cnt++;
			}
			if (form == FORM_DEFAULT && root.getChildCount() < cnt){
				prevView = (prevView >= root.getChildCount() - 1) ? 0 : prevView + 1;
				View view = root.getChildAt(prevView);
				if (view != null)
					view.startAnimation(outAni[U.pickRandom(outAni.length)]);
				Application.getHandler().postDelayed(tileAni, TILE_ANI_INTERVAL);
			}
		}
	};


	@Override
	public void onInstalledAppsChanged(){
		for(Square square: squares)
			square.onInstalledAppsChanged();
		update();
	}

	/**
	 * A nested folder adds all of its children, blanks and dividers add nothing, and every other
	 * child adds one. The total is capped at four per grid cell, for example 8 for a 2x1 folder.
	 */
	private int determineChildCount() {
		int cnt = 0;
		for(Square s : squares) {
			if (s instanceof SquareFolder) {
				cnt += ((SquareFolder)s).squares.size();
			} else if (s instanceof SquareBlank || s instanceof SquareDivider) {
			} else
				cnt++;
		}
		return Math.min(cnt, widthNum() * heightNum() * 4);
	}

	@Override
	public void onLoad(JSONObject json) throws Exception {
		JSONArray arr = json.getJSONArray("squares");
		
		for(int i = 0; i < arr.length(); i++) {
			JSONObject obj = arr.getJSONObject(i);
			// Entries for which createSquare returns null are dropped.
			Square square = Square.createSquare(getContext(), obj);
			if (square != null) {
				squares.add(square);
			}
		}
		
		// "extra" is read only alongside "form", which mirrors onSave.
		if (json.has("form")){
			form = json.getInt("form");
			if (json.has("extra"))
				extra = json.getString("extra");
		}

		update();
	}

	@Override
	public void onSave(JSONObject json) throws Exception {
		JSONArray arr = new JSONArray();

		for(Square s: squares) {
			arr.put(s.toJSONObject());
		}

		json.put("squares", arr);
		
		// The default form writes neither "form" nor "extra", so loading such a folder leaves form
		// at 0.
		if (form > FORM_DEFAULT){
			json.put("form", form);
			if (extra != null)
				json.put("extra", extra);
		}
	}

	@Override
	public int getType() {
		return C.SQUARE_FOLDER;
	}

	@Override
	public void onUpdateFolderThumbnail(View view) {
	}
	
	@Override
	public void onRelease() {
		super.onRelease();
	}
	
	public void remove(Square s) {
		if (squares.remove(s)){
			update();
		}
	}
	
	protected List<Square> getSquares() {
		return squares;
	}
	
	/**
	 * Lifts the children of each directly nested folder into this list, one level deep, and drops
	 * the nested folder objects; the thumbnails are not refreshed here.
	 */
	public void makeFlat() {
		LinkedList<Square> squares = new LinkedList<Square>();
		for(Square s : this.squares) {
			if (s instanceof SquareFolder) {
				squares.addAll(((SquareFolder)s).squares);
			} else {
				squares.add(s);
			}
		}
		this.squares = squares;
	}
	
	@Override
	public void onDelete() {
		for(Square s : squares)
			s.onDelete();
	}
	
	@Override
	public boolean hasOptions() {
		return true;
	}
	
	@Override
	public void onOptions(MainActivity context) {
	}
	
	@Override
	public boolean hasPackageInfo() {
		return false;
	}
	
	@Override
	public void onAppInfo() {
		//nothing to do
	}
	
	@Override
	public void onUninstall() {
		//nothing to do
	}
	@Override
	public void onClicked(MainActivity context) {
		// A click builds a Board from this folder's children and has the activity open it.
		Board board = new Board(context);
		board.initializeFromFolder(context, this);
		context.openFolder(board);
	}
	
	@Override
	public void onVoiceCommand(MainActivity context) {
		//do nothing
	}
	
	@Override
	public void onDrop(MainActivity context) {
		//do nothing
	}
	
	@SuppressLint("NewApi")
	@Override
	public void setAlpha(float value) {
		// Alpha and visibility are passed on to every child so that they match the folder.
		super.setAlpha(value);
		for(Square s : squares)
			s.setAlpha(value);
	}
	
	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		
		for(Square s : squares)
			s.setVisibility(visibility);
	}
	
	public void fadeInAll() {
		for(Square s : squares) {
			s.setVisibility(View.VISIBLE);
			s.clearLayoutAnimation();
			s.fadeIn();
		}
	}

	@Override
	protected void applyColor(int normalTextColor, int dimmedTextColor) {
	}
	@Override
	public void onSquareSizeChanged(){
		super.onSquareSizeChanged();
		// The square unit has changed, so the thumbnails are rebuilt before each child reacts.
		root.removeAllViews();
		update();
		for(Square square: squares)
			square.onSquareSizeChanged();
	}
	
	/**
	 * Compares intents by their toUri(0) strings and only checks SquareForm children. An exception
	 * while reading a child's intent counts as no match for that child.
	 */
	public boolean isSquareExist(Intent intent) {
		boolean exist = false;
		for(Square s : squares) {
			if (!(s instanceof SquareForm))
				continue;
			try {
				Intent intent2 = ((SquareForm)s).getIntent();
				if (intent2.toUri(0).equals(intent.toUri(0))){
					exist = true;
					break;
				}
			} catch (Exception e) {}
		}
		return exist;
	}
	@Override
	public void onIconSizeChanged(){
		//do nothing
	}
	public void onSelectCustomImage(final MainActivity mainActivity){
		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		i.setType("image/*");
		// R.string.pick_image doubles as the request code. A cancelled pick clears the path, and
		// either result is saved and redrawn.
		mainActivity.startActivityForResult(i, R.string.pick_image, new MainActivity.OnActivityResult() {
			@Override
			public void onActivityResult(MainActivity context, int requestCode, int resultCode, Intent intent) {
				if (requestCode == R.string.pick_image){
					if (resultCode == Activity.RESULT_OK){
						extra = U.getPathFromPickImageResult(SquareFolder.this.getContext(), intent);
					}else{
						extra = null;
					}
					mainActivity.postSave();
					update();
				}
			}
		});
	}

	@Override
	public void onVisibilityChanged(boolean visible, boolean behind) {
		super.onVisibilityChanged(visible, behind);
		// Any pending flip is always cancelled. Hiding the folder clears running thumbnail
		// animations, and showing it in front restarts the flips after a random delay under 3 s,
		// so folders shown together start at different times.
		Application.getHandler().removeCallbacks(tileAni);
		if (!visible){
			for(int i = 0; i < root.getChildCount(); i++)
				root.getChildAt(i).clearAnimation();
		}
		if (visible && !behind){
			Application.getHandler().postDelayed(tileAni, (long)(TILE_ANI_INTERVAL * Math.random()));
		}
	}
	/**
	 * Returns the first SquareForm, in list order, whose title cleaned by clearSymbols equals
	 * label ignoring case, or null if none does.
	 */
	public Square findSquareBySpokenLabel(String label) {
		for(int i = 0; i < squares.size(); i++) {
			Square s = squares.get(i);
			if (s instanceof SquareForm){
				String title = ((SquareForm)s).getTitle();
				if (VoiceCommand.clearSymbols(title).equalsIgnoreCase(label))
					return s;
			}
		}
		return null;
	}
}
