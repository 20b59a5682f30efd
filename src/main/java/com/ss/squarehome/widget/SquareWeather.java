/*
 * A weather tile that inflates its layout, scales its children to the current square size and
 * fills them whenever a WeatherInfo callback fires. update creates that object once, wires the
 * callback that redraws art, temperatures, description, location, humidity, wind and update time,
 * and passes the saved coordinates, then requests an update with false. The refresh button makes
 * the same request with true. The useF, lat, lon and optional "images" settings are kept in JSON.
 * clearContent destroys the WeatherInfo, so the next update builds a new one.
 */
package com.ss.squarehome.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.ss.squarehome.C;
import com.ss.squarehome.MainActivity;
import com.ss.squarehome.P;
import com.ss.squarehome.Square;
import com.ss.squarehome.U;
import com.ss.squarehome.phone.R;
import com.ss.utils.AnimationImageView;
import com.ss.weather.WeatherInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SquareWeather extends SquareWidget {
	/**
	 * Fahrenheit display; defaults from a US locale country and is replaced by a saved value when
	 * present.
	 */
	private boolean useF;
	private WeatherInfo weather;
	/**
	 * Holds -10000 until onLoad, which stores -1 for a missing key.
	 */
	private float longitude = -10000;
	private float latitude = -10000;
	private AnimationImageView image;
	private TextView temp;
	private TextView tempRange;
	private TextView desc;
	private TextView location;
	private TextView humidity;
	private TextView wind;
	private TextView updatedAt;
	/**
	 * Maps icon codes to image file paths that override the built-in art.
	 */
	private JSONObject customImages;
	private ImageView btnRefresh;

	public SquareWeather(Context context) {
		super(context);
		useF = Locale.getDefault().getCountry().equalsIgnoreCase("us");

		ViewGroup v = (ViewGroup) View.inflate(context, getLayoutResId(),
				null);
		addView(v, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// Must follow addView, since adjustScale reads getChildAt(0).
		adjustScale();

		image = (AnimationImageView) v.findViewById(R.id.image);
		// Placeholder art, shown without animation until data arrives.
		image.setImageDrawable(getWeatherImage("01d"),
				android.widget.ImageView.ScaleType.CENTER_CROP, AnimationImageView.NONE);
		temp = (TextView) v.findViewById(R.id.temp);
		tempRange = (TextView) v.findViewById(R.id.tempRange);
		desc = (TextView) v.findViewById(R.id.desc);
		location = (TextView) v.findViewById(R.id.location);
		humidity = (TextView) v.findViewById(R.id.humidity);
		wind = (TextView) v.findViewById(R.id.wind);
		updatedAt = (TextView) v.findViewById(R.id.updatedAt);
		btnRefresh = (ImageView) v.findViewById(R.id.btnRefresh);
		if (btnRefresh != null) {
			btnRefresh.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Pivot at the button's center (half width, half height); two turns over one
					// second.
					RotateAnimation ra = new RotateAnimation(0, -720,
							btnRefresh.getWidth() >> 1,
							btnRefresh.getHeight() >> 1);
					ra.setDuration(1000);
					btnRefresh.startAnimation(ra);
					// Passes true, where update passes false.
					weather.update(getContext(), true);
				}
			});
		}
	}

	protected int getLayoutResId() {
		return R.layout.square_weather;
	}

	/**
	 * A custom image mapped to this icon code in "images" takes priority. Otherwise the "art_" +
	 * code drawable is used, or art_01d for a code with no art. The result is fitted to the
	 * measured square size.
	 */
	private Drawable getWeatherImage(String icon) {
		Drawable drawable = null;
		Bitmap bm = null;
		if (customImages != null && customImages.has(icon)) {
			try {
				bm = U.loadBitmapWithSampling(customImages.getString(icon),
						measureWidth(), measureHeight(), null);
			} catch (JSONException e) {
			}
		}

		Resources res = getContext().getResources();
		if (bm == null) {
			try {
				// An unknown name gives id 0, and getDrawable(0) throws, which lands in the catch
				// and falls back to art_01d.
				int id = res.getIdentifier("art_" + icon, "drawable",
						getContext().getPackageName());
				BitmapDrawable resImage = (BitmapDrawable) res.getDrawable(id);
				bm = resImage.getBitmap();
			} catch (Exception e) {
				BitmapDrawable resImage = (BitmapDrawable) res.getDrawable(R.drawable.art_01d);
				bm = resImage.getBitmap();
			}
		}

		if (bm != null) {
			bm = U.unweight(bm, measureWidth(), measureHeight(), true);
			drawable = new BitmapDrawable(res, bm);
		}
		return drawable;
	}

	private void adjustScale() {
		float designSize = getContext().getResources().getDimensionPixelSize(
				R.dimen.dp100);
		// Example: square 300 px, padding 10, dp100 at 200 px gives (300 - 20) / 200 = 1.4.
		float scale = (Square.getSquareSize() - getPadding() * 2) / designSize;
		ViewGroup v = (ViewGroup) getChildAt(0);
		for (int i = 0; i < v.getChildCount(); i++) {
			Square.applyScale(v.getChildAt(i), scale);
		}
	}

	@Override
	public void onLoad(JSONObject jsonObject) throws Exception {
		try {
			// A missing key keeps the locale default.
			useF = jsonObject.getBoolean("useF");
		} catch (JSONException e) {
		}
		try {
			latitude = (float) jsonObject.getDouble("lat");
		} catch (JSONException e) {
			latitude = -1;
		}
		try {
			longitude = (float) jsonObject.getDouble("lon");
		} catch (JSONException e) {
			longitude = -1;
		}
		try {
			customImages = jsonObject.getJSONObject("images");
		} catch (JSONException e) {
			customImages = null;
		}
	}

	@Override
	public void onSave(JSONObject jsonObject) throws Exception {
		jsonObject.put("useF", useF);
		jsonObject.put("lat", latitude);
		jsonObject.put("lon", longitude);
		// The "images" key is written only when a map was loaded.
		if (customImages != null) {
			jsonObject.put("images", customImages);
		}
	}

	@Override
	public int getType() {
		return C.SQUARE_WEATHER_WIDGET;
	}

	@Override
	public void onIconSizeChanged() {
	}

	@Override
	protected void applyColor(int normalTextColor, int dimmedTextColor) {

	}

	@Override
	public void clearContent() {
		image.clear();
		if (weather != null) {
			// Nulling the reference makes the next update create and wire a fresh WeatherInfo.
			weather.onDestroy(getContext());
			weather = null;
		}
	}

	@Override
	public void update() {
		// Coordinates are passed only here, so changes to latitude or longitude reach WeatherInfo
		// only after clearContent.
		if (weather == null) {
			weather = new WeatherInfo(new Handler(), Locale.getDefault());
			weather.setCallback(new Runnable() {
				@Override
				public void run() {
					image.setImageDrawable(
							getWeatherImage(weather.iconCode),
							android.widget.ImageView.ScaleType.CENTER_CROP, AnimationImageView.FADE_IN);

					// temp
					int current;
					if (useF) {
						current = (int) Math.round(WeatherInfo
								.celsiusToFahrenheit(weather.temperature));
					} else {
						// Example: 21.6 in Celsius mode shows as 22.
						current = Math.round(weather.temperature);
					}
					temp.setText(Integer.toString(current));

					// temp range
					if (tempRange != null) {
						int min;
						int max;
						if (useF) {
							min = (int) Math.round(WeatherInfo
									.celsiusToFahrenheit(weather.tempMin));
							max = (int) Math.round(WeatherInfo
									.celsiusToFahrenheit(weather.tempMax));
						} else {
							min = Math.round(weather.tempMin);
							max = Math.round(weather.tempMax);
						}
						// Shows, for example, "12°~25°".
						tempRange.setText(String.format(Locale.ENGLISH, "%d°~%d°",
								min, max));
					}

					// description
					if (desc != null) {
						desc.setText(weather.getWeatherDescription(getContext()));
					}

					// location
					if (location != null) {
						location.setText(weather.admin);
					}

					if( humidity != null)
					{
						humidity.setText(new StringBuilder().append(weather.humidity).append("%").toString());
					}

					if( wind != null ) {
						// Adding 0.5 before truncating rounds half up for non-negative speeds: 3.5
						// shows 4, 3.4 shows 3.
						wind.setText(String.format(Locale.getDefault(), "%d m/s(%s)", (int) (weather.windSpeed + 0.5f), weather.getWindDirection(getContext())));
					}

					// updated at
					if (updatedAt != null) {
						// The 24-hour pattern uses English; the 12-hour pattern uses the default
						// locale for its AM/PM marker.
						boolean use24 = P.use24HourFormat(getContext());
						SimpleDateFormat format;
						if( use24 ) {
							format = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
						} else {
							format = new SimpleDateFormat("h:mm a", Locale.getDefault());
						}
						String sAt = getContext().getString(R.string.updatedAtFormat, format.format(new Date(weather.getLastUpdateTime())));
						updatedAt.setText(sAt);
					}
				}
			});
			weather.setLocation(latitude, longitude);
		}
		// Runs on every call, including each time the tile comes to the front.
		weather.update(getContext(), false);
	}

	@Override
	protected void onUpdateFolderThumbnail(View actionView) {
		TextView icon = (TextView) actionView.findViewById(R.id.icon);
		if (icon != null) {
			U.setBackground(icon, null);
			icon.setText("");
		}
		// The folder thumbnail shows the current weather art, or 01d before any data.
		U.setBackground(
				actionView,
				getWeatherImage(weather != null ? weather.iconCode : "01d"));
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
	public void onOptions(final MainActivity mainActivity) {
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
	}

	@Override
	public void onClicked(MainActivity mainActivity) {

	}

	@Override
	public void onVoiceCommand(MainActivity mainActivity) {
	};

	@Override
	public void onVisibilityChanged(boolean visible, boolean behind) {
		super.onVisibilityChanged(visible, behind);
		if (visible && !behind) {
			update();
		}
	}

    @Override
    public boolean setSize(int width, int height) {
        // Art is redrawn only for a real size change once data exists; true is returned only in
        // that case, even if the size changed.
        boolean changed = super.setSize(width, height);
        if( changed && weather != null ) {
            image.setImageDrawable(getWeatherImage(weather.iconCode), android.widget.ImageView.ScaleType.CENTER_CROP, AnimationImageView.FADE_IN);
            return true;
        }
        return false;
    }
}
