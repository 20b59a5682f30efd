/*
 * Contract for each AppDrawer page. AppDrawer calls initialize once after inflation, forwards
 * close, back, app-change and destroy events, and shows the menu bar the page returns.
 */
package com.ss.squarehome;

public interface AppDrawerListView
{	
	void initialize(AppDrawer appDrawer);
	void destroy();
	void onFront();
	void onAppInfosChanged();
	void onClose();
	boolean onBackPressed();
	void onSearch(String str);
	AppDrawerMenuBar getMenuBar();
}
