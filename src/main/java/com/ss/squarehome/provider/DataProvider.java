package com.ss.squarehome.provider;

import com.ss.squarehome.MainActivity;
import com.ss.squarehome.SquareForm;

/**
 * Supplies a SquareForm with Bundles keyed by the KEY_* constants.
 */
public abstract class DataProvider {
	
	public static final String KEY_IMAGE = "image";
	public static final String KEY_ICON = "icon";
	public static final String KEY_TEXT1 = "text1";
	public static final String KEY_TEXT2 = "text2";
	public static final String KEY_UNIT = "unit";
	public static final String KEY_VALUE1 = "value1";

	/**
	 * Stored id that create maps back to a provider class.
	 */
	public abstract int getId();
	
	public abstract String getExtraInfo();
	
	protected SquareForm form;
	
	public abstract boolean onSelected(MainActivity activity);

	/**
	 * onBindForm runs only when the form actually changes, and null unbinds.
	 */
	public void bindForm(SquareForm s) {
		if(form != s) {
			onBindForm(s);
		}
	}
	
	protected abstract void onBindForm(SquareForm s);

	public abstract void requestFormUpdate();
	
	public abstract void onVisibilityChanged(boolean visible, boolean behind);

	/**
	 * Each id must equal getId of the class it creates. Only id 7 uses extraInfo, and unknown ids
	 * return null.
	 */
	public static DataProvider create(int id, String extraInfo) {
		DataProvider dp;
		switch(id) {
		case 1 : dp = new AutoImageProvider();
			break;
		case 2 : dp = new MissedCallsProvider();
			break;
		case 3 : dp = new UnreadMessagesProvider();
			break;
		case 4 : dp = new UnreadGmailsProvider();
			break;
		case 5 : dp = new BatteryLevelProvider();
			break;
		case 6 : dp = new DateTimeProvider();
			break;
		case 7 : dp = new CustomImageProvider(extraInfo);
			break;
		case 8 : dp = new MemoryUsageProvider();
			break;
		case 9 : dp = new CPULoadProvider();
			break;
		case 10 : dp = new NotificationProvider();
			break;
		case 11 : dp = new DateProvider();
			break;
		case 12 : dp = new TimeProvider();
			break;
		case 13 : dp = new NextEventProvider();
			break;
		case 14 : dp = new TimeProvider1();
			break;
		case 15 : dp = new EnglishLabelProvider();
			break;
		default : dp = null;
		}

		return dp;
	}
}
