/*
 * Holds one place's current weather and its reverse-geocoded address. It fetches both on
 * low-priority background threads and notifies its owner by posting a callback Runnable to the
 * supplied Handler. update decides whether a refresh is due. With fixed coordinates it geocodes
 * and queries directly; otherwise it uses a recent last-known device fix or registers a one-shot
 * LocationListener on the handler's thread. Data then flows through updateLocation (address
 * fields), queryWeather (raw JSON text) and retrieveData (parsed fields and lastUpdate). The
 * fields are shared by the background threads and the handler's thread, and onSaveInstanceState
 * and loadSavedState carry them across Bundles under a caller-chosen namespace.
 */
package com.ss.weather;

import android.content.Context;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;

import com.ss.squarehome.phone.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeatherInfo
{
	/**
	 * Address parts from the first Geocoder result in the current locale; null until geocoding
	 * succeeds. updateLocation compares all four to detect a change of place.
	 */
	public String country;
	public String admin;
	public String locality;
	public String thoroughfare;
	/**
	 * Metric values, because the query sends units=metric; temperatures are therefore Celsius, and
	 * celsiusToFahrenheit converts them when needed.
	 */
	public float temperature = 0.0f;
	public float tempMin = 0.0f;
	public float tempMax = 0.0f;
	public int humidity = 0;
	public float windSpeed = 0.0f;
	/**
	 * Wind bearing in degrees. retrieveData adds 360 to negative values, and getWindDirection maps
	 * the bearing to one of eight compass strings.
	 */
	private float windDegree = 0.0f;
	
	private Handler handler;
	/**
	 * Time in milliseconds of the last fully parsed response. update treats data older than 30
	 * minutes as stale, and 0 makes the next check stale.
	 */
	private long lastUpdate;
	/**
	 * Condition id from the first "weather" entry; getWeatherDescription uses it to choose a
	 * string resource.
	 */
	private int code;
	/**
	 * Text returned when no resource string applies. It is set to "N/A" whenever a provider check,
	 * fetch or parse fails.
	 */
	private String description;
	public String iconCode;
	
	/**
	 * Fixed coordinates, or GPS in both fields to mean that the device location is used.
	 */
	private float latitude;
	private float longitude;
	
	/**
	 * Sentinel lying outside every valid latitude and longitude, so it cannot collide with a real
	 * fixed location.
	 */
	public static final float GPS = -10000.0f;
	
	/**
	 * Non-null while a location request is pending, and update starts no work during that time. It
	 * is cleared by the first fix, by the 60-second timeout or by onDestroy.
	 */
	private LocationListener locationListener;
	private Locale locale;
	/**
	 * Posted to handler after each weather query, whether it succeeded or failed.
	 */
	private Runnable callback;
	
	/**
	 * Starts in device-location mode with the default icon code. The handler's thread is where
	 * callbacks run and where the location listener is registered.
	 */
	public WeatherInfo(Handler handler, Locale locale)
	{
		this.handler = handler;
		this.locale = locale;

		this.latitude = GPS;
		this.longitude = GPS;
		
		iconCode = "01d";
	}
	
	/**
	 * Passing GPS for both values switches back to device-location mode.
	 */
	public void setLocation(float latitude, float longitude)
	{
		this.latitude = latitude;
		this.longitude = longitude;
		
		// 강제로 weather 정보 업데이트 되도록...
		lastUpdate = 0;
	}
	
	/**
	 * Keys are namespace + "." + field name, so several instances can share one Bundle;
	 * loadSavedState must be given the same namespace. The listener and callback are not saved.
	 */
	public void onSaveInstanceState(Bundle outState, String namespace)
	{
		outState.putFloat(namespace+".latitude", latitude);
		outState.putFloat(namespace+".longitude", longitude);
		outState.putFloat(namespace+".temperature", temperature);
		outState.putFloat(namespace+".tempMin", tempMin);
		outState.putFloat(namespace+".tempMax", tempMax);
		outState.putInt(namespace+".humidity", humidity);
		outState.putFloat(namespace+".windSpeed", windSpeed);
		outState.putFloat(namespace+".windDegree", windDegree);
		outState.putInt(namespace+".code", code);
		outState.putString(namespace+".description", description);
		outState.putString(namespace+".iconCode", iconCode);
		outState.putString(namespace+".country", country);
		outState.putString(namespace+".admin", admin);
		outState.putString(namespace+".locality", locality);
		outState.putString(namespace+".thoroughfare", thoroughfare);
		outState.putLong(namespace+".lastUpdate", lastUpdate);
	}
	
	public void loadSavedState(Bundle savedInstanceState, String namespace)
	{
		// Missing coordinates fall back to GPS (device mode), while other numeric keys fall back
		// to the current value, so an absent key leaves that field unchanged. Strings become null
		// when absent, except iconCode, which falls back to "01d".
		this.latitude = savedInstanceState.getFloat(namespace+".latitude", GPS);
		this.longitude = savedInstanceState.getFloat(namespace+".longitude", GPS);
		
		temperature = savedInstanceState.getFloat(namespace+".temperature", temperature);
		tempMin = savedInstanceState.getFloat(namespace+".tempMin", tempMin);
		tempMax = savedInstanceState.getFloat(namespace+".tempMax", tempMax);
		humidity = savedInstanceState.getInt(namespace+".humidity", humidity);
		windSpeed = savedInstanceState.getFloat(namespace+".windSpeed", windSpeed);
		windDegree = savedInstanceState.getFloat(namespace+".windDegree", windDegree);
		code = savedInstanceState.getInt(namespace+".code", code);
		description = savedInstanceState.getString(namespace+".description");
		iconCode = savedInstanceState.getString(namespace+".iconCode");
		if(iconCode == null)
			iconCode = "01d";
		country = savedInstanceState.getString(namespace+".country");
		admin = savedInstanceState.getString(namespace+".admin");
		locality = savedInstanceState.getString(namespace+".locality");
		thoroughfare = savedInstanceState.getString(namespace+".thoroughfare");
		lastUpdate = savedInstanceState.getLong(namespace+".lastUpdate", lastUpdate);
	}

	/**
	 * Every post in this class first checks handler for null, so clearing it stops callbacks from
	 * threads that are still running.
	 */
	public void onDestroy(final Context context)
	{
		if(locationListener != null)
		{
			LocationManager lm = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
			lm.removeUpdates(locationListener);
			locationListener = null;
		}
		
		handler = null;
	}
	
	public void setLocale(Context context, Locale locale)
	{
		this.locale = locale;
		
		// Forced so that the address and description are fetched again in the new language.
		update(context, true);
	}
	
	public void setCallback(Runnable runnable)
	{
		callback = runnable;
	}
	
	public void update(final Context context, final boolean force)
	{
		// Refreshes when forced, or when lastUpdate plus 30 minutes (1,800,000 ms) has passed. For
		// example, with lastUpdate at 10:00, unforced calls before 10:30 do nothing.
		if(force || ((lastUpdate + 1000 * 60 * 30) < System.currentTimeMillis()))
		{
			if(locationListener == null)
			{
				// The thread keeps the application context rather than the caller's context.
				final Context c = context.getApplicationContext();
				
				Thread t = new Thread()
				{
					@Override
					public void run()
					{
						if(latitude != GPS && longitude != GPS)
						{ // 위치 정보가 지정된 경우
							// Geocoding comes first; a changed address triggers a query even when
							// the weather data is still fresh.
							boolean updated = updateLocation(c, latitude, longitude);
							if(updated || force || ((lastUpdate + 1000 * 60 * 30) < System.currentTimeMillis()))
							{
								String result = queryWeather(c, latitude, longitude);
								
								try
								{
									// An empty result from a failed query makes the JSONObject
									// constructor throw. Any exception here ends as description
									// "N/A", and the callback is still posted.
									JSONObject data = new JSONObject(result);
									retrieveData(data);
									
									if(handler != null && callback != null)
										handler.post(callback);
								}
								catch(Exception e)
								{
									description = "N/A";
									if(handler != null && callback != null)
										handler.post(callback);
								}
							}
							else if(handler != null)
							{
								// When neither a new address nor stale data calls for a query, the
								// callback is still posted so the owner can redraw.
								handler.post(callback);
							}
						}
						else
						{
							LocationManager lm = (LocationManager)c.getSystemService(Context.LOCATION_SERVICE);
							
							// An empty Criteria places no requirements on the provider; passing
							// false lets getBestProvider choose a provider even if it is disabled.
							Criteria criteria = new Criteria();
							String bestProvider = lm.getBestProvider(criteria, false);

							Location location = lm.getLastKnownLocation(bestProvider);

							// A missing fix, or one older than 30 minutes by its own timestamp,
							// leads to a fresh location request instead.
							if(location == null || (location.getTime() + 1000 * 60 * 30) < System.currentTimeMillis())
							{
								requestUpdateLocation(c, lm);
							}
							else
							{
								if(location != null)
								{
									try
									{
										// Same path as the fixed-location branch, using the fix's
										// coordinates. An exception escaping this block is only
										// printed, and no callback is posted.
										double latitude = location.getLatitude();
										double longitude = location.getLongitude();
										
										boolean updated = updateLocation(c, latitude, longitude);
										if(updated || force || ((lastUpdate + 1000 * 60 * 30) < System.currentTimeMillis()))
										{
											String result = queryWeather(c, latitude, longitude);
											
											try
											{
												JSONObject data = new JSONObject(result);
												retrieveData(data);
												
												if(handler != null && callback != null)
													handler.post(callback);
											}
											catch(Exception e)
											{
												description = "N/A";
												if(handler != null && callback != null)
													handler.post(callback);
											}
										}
										else if(handler != null)
										{
											handler.post(callback);
										}
									}
									catch(Exception e)
									{
										e.printStackTrace();
									}
								}
							}
						}
					}
				};
				
				// Geocoding and the HTTP request block, so they run on this thread rather than the
				// caller's.
				t.setPriority(Thread.MIN_PRIORITY);
				t.start();
			}
		}
	}
	
	/**
	 * Checks the GPS and network providers off the handler's thread, then registers the listener
	 * from a Runnable posted to the handler. If neither provider is enabled, description becomes
	 * "N/A" and the listener is created without any provider. It then waits for the 60-second
	 * timeout, and update starts nothing until that timeout clears it.
	 */
	private void requestUpdateLocation(final Context context, final LocationManager lm)
	{
		boolean gps_enabled = false;
		boolean network_enabled = false;
		
		// A check that throws counts as a disabled provider.
		try{gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);}catch(Exception e){}
		try{network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);}catch(Exception e){}

		if(!gps_enabled && !network_enabled)
			description = "N/A";
		
		final boolean gps = gps_enabled;
		final boolean network = network_enabled;
		
		if(handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Prevents a second registration when another request was posted before this
					// one ran.
					if(locationListener == null)
					{
						locationListener = new LocationListener()
						{
							@Override
							public void onStatusChanged(String provider, int status, Bundle extras)
							{
							}
							
							@Override
							public void onProviderEnabled(String provider)
							{
							}
							
							@Override
							public void onProviderDisabled(String provider)
							{
							}
							
							@Override
							public void onLocationChanged(Location location)
							{
								// The first fix from either provider wins. The listener
								// unregisters itself from both providers and clears the field, so
								// update can start work again.
								final double lat = location.getLatitude();
								final double lon = location.getLongitude();
								
								lm.removeUpdates(this);
								WeatherInfo.this.locationListener = null;
								
								// Geocoding runs in doInBackground, and onPostExecute then starts
								// another low-priority thread for the network query. Unlike
								// update, this path has no force flag; it queries only when the
								// address changed or the data is over 30 minutes old.
								new AsyncTask<Object, Object, Boolean>()
								{
									@Override
									protected Boolean doInBackground(Object... params)
									{
										return updateLocation(context, lat, lon);
									}
									
									@Override
									protected void onPostExecute(Boolean updated)
									{
										if(updated || (lastUpdate + 1000 * 60 * 30) < System.currentTimeMillis())
										{
											Thread t = new Thread()
											{
												@Override
												public void run()
												{
													String result = queryWeather(context, lat, lon);
													
													try
													{
														JSONObject data = new JSONObject(result);
														retrieveData(data);
														
														if(handler != null && callback != null)
															handler.post(callback);
													}
													catch(Exception e)
													{
														description = "N/A";
														if(handler != null && callback != null)
															handler.post(callback);
													}
												}
											};
											
											t.setPriority(Thread.MIN_PRIORITY);
											t.start();
										}
									}
								}.execute();
							}
						};
						
						// A minimum time and distance of 0 ask for fixes as often as the provider
						// delivers them; the listener removes itself after the first one.
						if(gps)
							lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
						
						if(network)
							lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
						
						if(handler != null)
						{
							// After 60 seconds (1000 * 60 ms) without a fix, the listener is
							// removed so the pending state cannot block update indefinitely.
							handler.postDelayed(new Runnable()
							{
								@Override
								public void run()
								{
									if(WeatherInfo.this.locationListener != null)
									{
										lm.removeUpdates(WeatherInfo.this.locationListener);
										WeatherInfo.this.locationListener = null;
									}
								}
							}, 1000 * 60);
						}
					}
				}
			});
		}
	}
	
	/**
	 * Reverse-geocodes to at most one address in the current locale. It copies the four parts, and
	 * returns true, only when at least one differs from the stored value. An empty result, an
	 * exception or an unchanged address returns false and leaves the fields as they were.
	 */
	private boolean updateLocation(Context context, double lat, double lon)
	{
		Geocoder geocode = new Geocoder(context, locale);
		try
		{
			List<Address> address = geocode.getFromLocation(lat, lon, 1);
			if(address.size() > 0)
			{
				String newCountry = address.get(0).getCountryName();
				String newAdmin = address.get(0).getAdminArea();
				String newLocality = address.get(0).getLocality();
				String newThoroughfare = address.get(0).getThoroughfare();
				
				if(!isEqual(newThoroughfare, thoroughfare) || !isEqual(newLocality, locality)
						|| !isEqual(newAdmin, admin) || !isEqual(newCountry, country))
				{
					country = newCountry;
					admin = newAdmin;
					locality = newLocality;
					thoroughfare = newThoroughfare;
					
					return true;
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return false;
	}
	
	// Null-safe string comparison; two nulls are equal.
	public static boolean isEqual(String first, String second)
	{
		if(first == null && second == null)
			return true;
		if(first == null || second == null)
			return false;
		return first.equals(second);
	}
	
	private String queryWeather(Context context, double latitude, double longitude)
	{
		String qResult = "";
		String query = null;
		
		// Chinese locales send the whole locale tag in lower case, e.g. zh_TW becomes "zh_tw";
		// other locales send only the language code, e.g. "de".
		String language = locale.getLanguage();
		
		if(language.equals("zh"))
			language = locale.toString().toLowerCase(Locale.ENGLISH);
		
		// Locale.ENGLISH keeps the decimal point in %f, e.g. 37.5 is written as "37.500000" rather
		// than "37,500000" under a German locale.
		// The system property "weather.host" (host[:port]) points the query at another server,
		// e.g. the stand-in in stubs/.
		query = String.format(Locale.ENGLISH, "http://%s/data/2.5/weather?lat=%f&lon=%f&lang=%s&units=metric&APPID=YOUR_OPENWEATHERMAP_APP_ID", System.getProperty("weather.host", "api.openweathermap.org"), latitude, longitude, language);
		
		// Returns the body whatever the HTTP status. A response with no entity, or any protocol or
		// I/O error, leaves the result as "".
		HttpClient httpClient = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(query);

		try
		{
			HttpResponse httpResponse = httpClient.execute(httpGet);
			HttpEntity httpEntity = httpResponse.getEntity();
			if(httpEntity != null)
			{
				InputStream inputStream = httpEntity.getContent();
				Reader in = new InputStreamReader(inputStream);
				BufferedReader bufferedreader = new BufferedReader(in);
				StringBuilder stringBuilder = new StringBuilder();

				String stringReadLine = null;

				// readLine strips line endings, so "\n" is appended to keep line breaks; the JSON
				// parser ignores them.
				while((stringReadLine = bufferedreader.readLine()) != null)
					stringBuilder.append(stringReadLine + "\n");

				qResult = stringBuilder.toString();
			}
		}
		catch(ClientProtocolException e)
		{
			e.printStackTrace();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			// The client is made for this query alone; shutting it down closes the response and
			// its connection.
			httpClient.getConnectionManager().shutdown();
		}
		
		return qResult;
	}

	private void retrieveData(JSONObject data)
	{
		try
		{
			// getJSONObject and getDouble throw when "main" or "wind" or any of their keys is
			// missing, which ends in the catch below.
			JSONObject main = data.getJSONObject("main");

			temperature = (float) main.getDouble("temp");
			tempMin = (float) main.getDouble("temp_min");
			tempMax = (float) main.getDouble("temp_max");
			// Humidity is rounded half up, e.g. 64.5 becomes 65 and 64.4 becomes 64.
			humidity = (int)(main.getDouble("humidity") + 0.5);

			JSONObject wind = data.getJSONObject("wind");

			windDegree = (float) wind.getDouble("deg");
			// For example, -90 becomes 270.
			if(windDegree < 0)
				windDegree += 360.0f;
			windSpeed = (float) wind.getDouble("speed");
			
			JSONArray weather = null;

			// A missing or empty "weather" array falls back to code 800, icon "01d" and text "N/A"
			// instead of failing.
			if(data.has("weather"))
				weather = data.getJSONArray("weather");

			if(weather != null && weather.length() > 0)
			{
				JSONObject o = weather.getJSONObject(0);

				code = o.getInt("id");
				description = o.getString("description");
				iconCode = o.getString("icon");
			}
			else
			{
				code = 800;	// 맑음
				description = "N/A";
				iconCode = "01d";
			}

			// Reached only after every required value has parsed. After a partial failure, values
			// parsed before the error keep their new values, but lastUpdate stays old, so the next
			// update retries.
			lastUpdate = System.currentTimeMillis();
		}
		catch(JSONException e)
		{
			e.printStackTrace();
			description = "N/A";
		}
	}

	public long getLastUpdateTime()
	{
		return lastUpdate;
	}
	
	public String getWindDirection(Context context)
	{
		// Eight 45-degree sectors centred on the compass points, with each boundary belonging to
		// the lower sector. For example, 100 falls in (67.5, 112.5] and gives east, 22.5 gives
		// north and 350 gives north.
		if(windDegree <= 22.5 || windDegree >= 337.5)
			return context.getString(R.string.fromNorth);
		else if(windDegree <= 67.5)
			return context.getString(R.string.fromNorthEast);
		else if(windDegree <= 112.5)
			return context.getString(R.string.fromEast);
		else if(windDegree <= 157.5)
			return context.getString(R.string.fromSouthEast);
		else if(windDegree <= 202.5)
			return context.getString(R.string.fromSouth);
		else if(windDegree <= 247.5)
			return context.getString(R.string.fromSouthWest);
		else if(windDegree <= 292.5)
			return context.getString(R.string.fromWest);
		else
			return context.getString(R.string.fromNorthWest);
	}
	
	public String getWeatherDescription(Context context)
	{
		// For the language codes "ko" and "jp", a listed condition id selects a string resource.
		// Any other language, or an unlisted id, returns description, which the query already
		// requested in the locale's language.
		if(locale.getLanguage().equalsIgnoreCase("ko") || locale.getLanguage().equalsIgnoreCase("jp"))
		{
			switch(code)
			{
				case 200: return context.getString(R.string.weather200);
				case 201: return context.getString(R.string.weather201);
				case 202: return context.getString(R.string.weather202);
				case 210: return context.getString(R.string.weather210);
				case 211: return context.getString(R.string.weather211);
				case 212: return context.getString(R.string.weather212);
				case 221: return context.getString(R.string.weather221);
				case 230: return context.getString(R.string.weather230);
				case 231: return context.getString(R.string.weather231);
				case 232: return context.getString(R.string.weather232);
				case 300: return context.getString(R.string.weather300);
				case 301: return context.getString(R.string.weather301);
				case 302: return context.getString(R.string.weather302);
				case 310: return context.getString(R.string.weather310);
				case 311: return context.getString(R.string.weather311);
				case 312: return context.getString(R.string.weather312);
				case 313: return context.getString(R.string.weather313);
				case 314: return context.getString(R.string.weather314);
				case 321: return context.getString(R.string.weather321);
				case 500: return context.getString(R.string.weather500);
				case 501: return context.getString(R.string.weather501);
				case 502: return context.getString(R.string.weather502);
				case 503: return context.getString(R.string.weather503);
				case 504: return context.getString(R.string.weather504);
				case 511: return context.getString(R.string.weather511);
				case 520: return context.getString(R.string.weather520);
				case 521: return context.getString(R.string.weather521);
				case 522: return context.getString(R.string.weather522);
				case 531: return context.getString(R.string.weather531);
				case 600: return context.getString(R.string.weather600);
				case 601: return context.getString(R.string.weather601);
				case 602: return context.getString(R.string.weather602);
				case 611: return context.getString(R.string.weather611);
				case 612: return context.getString(R.string.weather612);
				case 615: return context.getString(R.string.weather615);
				case 616: return context.getString(R.string.weather616);
				case 620: return context.getString(R.string.weather620);
				case 621: return context.getString(R.string.weather621);
				case 622: return context.getString(R.string.weather622);
				case 701: return context.getString(R.string.weather701);
				case 711: return context.getString(R.string.weather711);
				case 721: return context.getString(R.string.weather721);
				case 731: return context.getString(R.string.weather731);
				case 741: return context.getString(R.string.weather741);
				case 751: return context.getString(R.string.weather751);
				case 761: return context.getString(R.string.weather761);
				case 762: return context.getString(R.string.weather762);
				case 771: return context.getString(R.string.weather771);
				case 781: return context.getString(R.string.weather781);
				case 800: return context.getString(R.string.weather800);
				case 801: return context.getString(R.string.weather801);
				case 802: return context.getString(R.string.weather802);
				case 803: return context.getString(R.string.weather803);
				case 804: return context.getString(R.string.weather804);
				case 900: return context.getString(R.string.weather900);
				case 901: return context.getString(R.string.weather901);
				case 902: return context.getString(R.string.weather902);
				case 903: return context.getString(R.string.weather903);
				case 904: return context.getString(R.string.weather904);
				case 905: return context.getString(R.string.weather905);
				case 906: return context.getString(R.string.weather906);
				case 950: return context.getString(R.string.weather950);
				case 951: return context.getString(R.string.weather951);
				case 952: return context.getString(R.string.weather952);
				case 953: return context.getString(R.string.weather953);
				case 954: return context.getString(R.string.weather954);
				case 955: return context.getString(R.string.weather955);
				case 956: return context.getString(R.string.weather956);
				case 957: return context.getString(R.string.weather957);
				case 958: return context.getString(R.string.weather958);
				case 959: return context.getString(R.string.weather959);
				case 960: return context.getString(R.string.weather960);
				case 961: return context.getString(R.string.weather961);
				case 962: return context.getString(R.string.weather962);
			}
		}
		
		return description;
	}
	
	public static double celsiusToFahrenheit(double celsius)
	{
		// For example, 20 °C gives 20 × 1.8 + 32 = 68 °F.
		return celsius * 1.8 + 32;
	}
}
