/*
 * Decodes the image named by the intent at a reduced size and hands it to CropImageView with the
 * requested aspect ratio. On save, it cuts the view's crop rectangle out of that decoded bitmap
 * and compresses it over the source file. The bitmap is decoded once and kept for save, so the
 * written crop has the decoded resolution, not the original one.
 */
package com.ss.cropimage;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Crops the image file given in "image-path" to the aspect ratio "aspectX":"aspectY" and writes
 * the crop back over the same file. Save gives RESULT_OK; discard or back leaves the file as it
 * was and gives RESULT_CANCELED.
 */
public class CropImage extends Activity {
	private String path;
	private Bitmap bitmap;
	private boolean png;
	private CropImageView imageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.l_ci_cropimage);
		path = getIntent().getStringExtra("image-path");

		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		// Only the bounds pass fills outMimeType; a PNG source is written back as PNG, anything
		// else as JPEG.
		png = "image/png".equals(opts.outMimeType);
		// The image is halved until it holds no more than four screens of pixels. For example, a
		// 4000x3000 photo on a 1080x1920 screen is decoded at 2000x1500.
		DisplayMetrics m = getResources().getDisplayMetrics();
		int sample = 1;
		while ((long)(opts.outWidth / sample) * (opts.outHeight / sample) > 4L * m.widthPixels * m.heightPixels)
			sample *= 2;
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		bitmap = BitmapFactory.decodeFile(path, opts);
		// A null result, as for an unreadable file, ends the activity before the file is touched.
		if (bitmap == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}

		imageView = (CropImageView)findViewById(R.id.image);
		imageView.setBitmap(bitmap, getIntent().getIntExtra("aspectX", 1), getIntent().getIntExtra("aspectY", 1));
		findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
		findViewById(R.id.discard).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	private void save() {
		Rect r = imageView.getCropRect();
		// getCropRect is in bitmap pixels and the view keeps it inside the bitmap, which
		// createBitmap requires.
		Bitmap cropped = Bitmap.createBitmap(bitmap, r.left, r.top, r.width(), r.height());
		try {
			FileOutputStream out = new FileOutputStream(path);
			// Quality 90 applies to JPEG output.
			cropped.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			setResult(RESULT_OK);
		} catch (IOException e) {
			e.printStackTrace();
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
