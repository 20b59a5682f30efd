/*
 * A home-screen tile that shows image files from a chosen root folder as a slideshow, changing
 * picture every seven seconds while the tile is in front. The folder tree is walked depth-first:
 * nextPhoto calls searchNext step by step, which moves index through dir's listing, enters
 * subfolders while pushing the position onto stack, and pops it when climbing back up. Each update
 * lists and decodes on a low-priority thread, posts the bitmap to the UI thread and schedules the
 * next update. The root path is saved under "path"; when the key is missing, onLoad probes common
 * picture folders instead.
 */
package com.ss.squarehome.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ss.squarehome.C;
import com.ss.squarehome.MainActivity;
import com.ss.squarehome.T;
import com.ss.squarehome.U;
import com.ss.squarehome.phone.R;
import com.ss.utils.AnimationImageView;
import com.ss.utils.FileChoiceActivity;

import java.io.File;
import java.io.FilenameFilter;
import java.io.Serializable;
import java.util.LinkedList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SquarePhotoShow extends SquareWidget {
	/**
	 * Slide interval in milliseconds, 7000.
	 */
	private final long DURATION = 1000 * 7;
	private Runnable postUpdate = new Runnable() {
		@Override
		public void run() {
			// Dropping any other pending copy leaves a single chain, kept alive by the postDelayed
			// at the end of update's thread.
			removeCallbacks(postUpdate);
			update();
		}
	};

	private String root = null;
	/**
	 * Folder currently being walked; index is the position in its listing last visited, with -1
	 * meaning before the first entry.
	 */
	private File dir = null;
	private int index = -1;
	/**
	 * One saved listing position per folder level below root, pushed on descent and popped on
	 * return.
	 */
	private LinkedList<Integer> stack = new LinkedList<Integer>();
	/**
	 * Last picture actually shown, opened by onClicked; null until the first bitmap loads.
	 */
	private File photo;

	public SquarePhotoShow(Context context) {
		super(context);
		stack.clear();

		// Every later getChildAt(0) cast relies on this view being the only child.
		addView(new AnimationImageView(context));
		((AnimationImageView) getChildAt(0)).setImageDrawable(context.getResources().getDrawable(android.R.drawable.ic_menu_gallery), android.widget.ImageView.ScaleType.CENTER);
	}

	@Override
	public void onLoad(JSONObject jdata) throws Exception {
		try {
			root = jdata.getString("path");
		} catch (JSONException e) {
			root = null;
			// Checked in order; the first existing directory under external storage becomes root.
			String names[] = { Environment.DIRECTORY_DCIM, "DCIM", "images", "image", "camera", "pictures", "picture", "photo", };
			try {
				for (String name : names) {
					File file = new File(Environment.getExternalStorageDirectory(), name);
					if (file.exists() && file.isDirectory()) {
						root = file.getAbsolutePath();
						break;
					}
				}
			} catch (Exception e2) {
				root = null;
			}
			// If no candidate exists or probing threw, the storage root itself is used.
			if (root == null) {
				root = Environment.getExternalStorageDirectory().getAbsolutePath();
			}
		}
		dir = new File(root);
		// Resetting the walk makes the next search start at the first entry of the new root.
		index = -1;
		stack.clear();
	}

	@Override
	public void onSave(JSONObject jdata) throws Exception {
		jdata.put("path", root);
	}

	@Override
	protected void onUpdateFolderThumbnail(View actionView) {
		TextView icon = (TextView) actionView.findViewById(R.id.icon);
		if (icon != null) {
			if (T.iconInitial(false)) {
				U.setBackground(icon, null);
				icon.setText(U.getInitialLetter(getTitle()).toUpperCase(Locale.getDefault()));
			} else {
				U.setBackground(icon, getIcon());
				icon.setText("");
			}
		}
	}

	@Override
	public void onVisibilityChanged(boolean visible, boolean behind) {
		super.onVisibilityChanged(visible, behind);
		// Hidden tiles stop loading; showing the tile again restarts the cycle after a full
		// interval.
		this.removeCallbacks(postUpdate);
		if (visible && !behind) {
			postDelayed(postUpdate, DURATION);
		}
	}

	@Override
	public void update() {
		Thread thread = new Thread() {
			@Override
			public void run() {
				final File next = nextPhoto();
				if (next != null) {
					int width = getWidth();
					int height = getHeight();
					final Bitmap bm = U.loadBitmapWithSampling(next.getAbsolutePath(), width, height, null);
					if (bm != null) {
						// photo and the bitmap change together on the UI thread, so a click opens
						// the picture on screen.
						SquarePhotoShow.this.post(new Runnable() {
							@Override
							public void run() {
								photo = next;
								((AnimationImageView) getChildAt(0)).setImageBitmap(bm, ImageView.ScaleType.CENTER_CROP);
							}
						});
					}
				}
				// Rescheduled even when nothing was found or decoding failed, so the tile keeps
				// retrying.
				postDelayed(postUpdate, DURATION);
			}
		};
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}

	private synchronized File nextPhoto() {
		if (root == null) {
			return null;
		}
		File result = null;
		// A vanished folder restarts the walk at root; a missing root yields no photo.
		if (dir == null || !dir.exists()) {
			dir = new File(root);
			index = -1;
			stack.clear();
			if (!dir.exists()) {
				return null;
			}
		}
		File oldDir = dir;
		int oldIndex = index;
		// Each step enters a folder, leaves one, or lands on an entry, and only a landing returns
		// a file.
		while (result == null) {
			try {
				result = searchNext();
			} catch (Exception e) {
				result = null;
				e.printStackTrace();
				break;
			}
			// Example: with one image directly under root, the second search wraps around, lands
			// on it at index 0 again and returns null, so the current picture stays.
			if (oldDir.equals(dir) && oldIndex == this.index) {
				return null; // came back to where the search started
			}
		}
		return result;
	}

	private File searchNext() {
		if (dir == null) {
			return null;
		}
		File[] list = listFiles(dir);
		// An empty or .nomedia-marked root stops here without moving index, so nextPhoto's start
		// check ends the search at once; an empty subfolder falls through and is left.
		if ((list == null || list.length == 0) && dir.getAbsolutePath().length() <= root.length()) {
			return null;
		}

		// next
		index++;
		// listFiles may return null, which is treated like an exhausted listing.
		if (list != null && index < list.length) {
			File file = list[index];
			if (file.isDirectory()) {
				stack.addLast(index);
				dir = list[index];
				index = -1;
				return null;
			} else {
				return list[index];
			}
		}

		// go up
		if (dir.getAbsolutePath().length() <= root.length()) {
			// Running off the end at root wraps to its first entry; deeper down, the parent
			// resumes at the saved position, so the next index++ skips the folder just finished.
			dir = new File(root);
			index = -1;
			stack.clear();
		} else {
			dir = dir.getParentFile();
			index = stack.removeLast();
		}
		return null;
	}

	private File[] listFiles(File dir) {
		// A .nomedia folder is skipped along with everything below it.
		if (new File(dir, ".nomedia").exists()) {
			return null;
		}
		// File.listFiles gives no guaranteed order, so slide order follows the file system.
		File[] files = dir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				File file = new File(dir, filename);
				if (file.isDirectory()) {
					return true;
				}
				String lc = filename.toLowerCase(Locale.ENGLISH);
				return lc.endsWith(".png") || lc.endsWith(".jpg") || lc.endsWith("jpeg");
			}
		});
		return files;
	}

	private Drawable getIcon() {
		return getContext().getResources().getDrawable(android.R.drawable.ic_menu_gallery);
	}

	private String getTitle() {
		return getContext().getString(R.string.photo_show);
	}

	@Override
	public int getType() {
		return C.SQUARE_PHOTO_SHOW_WIDGET;
	}

	@Override
	public void onIconSizeChanged() {
	}

	@Override
	public void onSquareSizeChanged() {
		super.onSquareSizeChanged();
	}

	@Override
	protected void applyColor(int normalTextColor, int dimmedTextColor) {
	}

	@Override
	public void onInstalledAppsChanged() {
	}

	@Override
	public void onDelete() {
	}

	@Override
	public boolean hasOptions() {
		return true;
	}

	@Override
	public void onOptions(MainActivity mainActivity) {
		mainActivity.showToast(R.string.select_photo_folder, Toast.LENGTH_LONG);
		Intent intent = new Intent(mainActivity, FileChoiceActivity.class);
		intent.putExtra("folderChoice", true);
		// Starting at the parent puts the current folder among the choices.
		intent.putExtra("initDir", (root == null) ? (Serializable) Environment.getExternalStorageDirectory() : (Serializable) (new File(root)).getParent());
		mainActivity.startActivityForResult(intent, 0, new MainActivity.OnActivityResult() {
			@Override
			public void onActivityResult(MainActivity mainActivity, int requestCode, int resultCode, Intent data) {
				if (resultCode == MainActivity.RESULT_OK) {
					synchronized (SquarePhotoShow.this) {
						root = data.getStringExtra("choice");
						dir = new File(root);
						index = -1;
						stack.clear();
					}
					update();
					mainActivity.postSave();
				} else {
					// Cancelling with no folder yet falls back to DCIM under external storage.
					if (root == null) {
						synchronized (SquarePhotoShow.this) {
							root = Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DCIM;
							dir = new File(root);
							index = -1;
							stack.clear();
						}
						update();
						mainActivity.postSave();
					}
				}
			}
		});
	}

	@Override
	public boolean hasPackageInfo() {
		return false;
	}

	@Override
	public void onAppInfo() {
	}

	@Override
	public void onUninstall() {
	}

	@Override
	public void onDrop(MainActivity mainActivity) {
		// A newly dropped tile without a folder opens the chooser.
		if (root == null) {
			onOptions(mainActivity);
		}
	}

	@Override
	public void onClicked(MainActivity mainActivity) {
		if (photo != null) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(photo), "image/*");
			U.startActivitySafely(getContext(), this, intent);
		}
	}

	@Override
	public void onVoiceCommand(MainActivity mainActivity) {
	}

	@Override
	public void clearContent() {
		removeCallbacks(postUpdate);
	}
}
