/*
 * Constants for a status-change broadcast action and a three-valued setting: unspecified, allowed
 * or not allowed.
 */
package com.ss.squarehome.key;

public class C {
	
	public static final String ACTION_STATUS_CHANGED = "com.ss.squarehome.key.STATUS_CHANGED";
	
	public static final int UNSPECIFIED = 0;
	
	public static final int ALLOW = 1;
	
	public static final int NOT_ALLOW = 2;
	
}
