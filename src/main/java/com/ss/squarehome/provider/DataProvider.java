/*
 * Base class for tile data sources. Each subclass reports its id and extra info, fills a
 * SquareForm through onUpdateForm with a Bundle keyed by the KEY_ constants, and reacts to
 * selection and visibility changes. create rebuilds a provider from a stored id and its extra
 * info.
 */
package com.ss.squarehome.provider;

import com.ss.squarehome.C;
import com.ss.squarehome.MainActivity;
import com.ss.squarehome.SquareForm;

public abstract class DataProvider {
	
	public static final String KEY_IMAGE = "image";
	public static final String KEY_ICON = "icon";
	public static final String KEY_TEXT1 = "text1";
	public static final String KEY_TEXT2 = "text2";
	public static final String KEY_UNIT = "unit";
	public static final String KEY_VALUE1 = "value1";

	public abstract int getId();
	
	public abstract String getExtraInfo();
	
	/**
	 * Null means no form is bound, and the update paths check for it first.
	 */
	protected SquareForm form;
	
	public abstract boolean onSelected(MainActivity activity);

	/**
	 * Binding the same form again does nothing, so onBindForm sees only real changes, including a
	 * switch to null.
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
	 * Unknown ids return null, so callers must check the result. Only CustomImageProvider receives
	 * extraInfo.
	 */
	public static DataProvider create(int id, String extraInfo) {
		DataProvider dp;
		switch(id) {
		case C.PROVIDER_AUTO_IMAGE : dp = new AutoImageProvider();
			break;
		case C.PROVIDER_MISSED_CALLS : dp = new MissedCallsProvider();
			break;
		case C.PROVIDER_UNREAD_MESSAGES : dp = new UnreadMessagesProvider();
			break;
		case C.PROVIDER_UNREAD_GMAILS : dp = new UnreadGmailsProvider();
			break;
		case C.PROVIDER_BATTERY_LEVEL : dp = new BatteryLevelProvider();
			break;
		case C.PROVIDER_DATE_TIME : dp = new DateTimeProvider();
			break;
		case C.PROVIDER_CUSTOM_IMAGE : dp = new CustomImageProvider(extraInfo);
			break;
		case C.PROVIDER_MEMORY_USAGE : dp = new MemoryUsageProvider();
			break;
		case C.PROVIDER_CPU_LOAD : dp = new CPULoadProvider();
			break;
		case C.PROVIDER_NOTI : dp = new NotificationProvider();
			break;
		case C.PROVIDER_DATE : dp = new DateProvider();
			break;
		case C.PROVIDER_TIME : dp = new TimeProvider();
			break;
		case C.PROVIDER_NEXT_EVENT : dp = new NextEventProvider();
			break;
		case C.PROVIDER_TIME1 : dp = new TimeProvider1();
			break;
		case C.PROVIDER_ENGLISH_LABEL : dp = new EnglishLabelProvider();
			break;
		default : dp = null;
		}

		return dp;
	}
}
