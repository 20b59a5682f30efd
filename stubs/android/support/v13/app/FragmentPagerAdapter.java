/*
 * Stand-in for android.support.v13.app.FragmentPagerAdapter of the Android support-v13 library,
 * which no package registry serves for this build. It pages framework fragments
 * (android.app.Fragment) on the support-v4 r7 ViewPager: each page is a fragment kept in the
 * FragmentManager under the tag "android:switcher:" + container id + ":" + item id, attached
 * while its page is in the pager and detached when the pager drops it.
 */
package android.support.v13.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

public abstract class FragmentPagerAdapter extends PagerAdapter {
	private final FragmentManager fm;
	private FragmentTransaction transaction = null;
	private Fragment primary = null;

	public FragmentPagerAdapter(FragmentManager fm) {
		this.fm = fm;
	}

	public abstract Fragment getItem(int position);

	public long getItemId(int position) {
		return position;
	}

	@Override
	public void startUpdate(ViewGroup container) {
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		if (transaction == null) transaction = fm.beginTransaction();

		// A fragment left in the manager, for example after the activity was recreated, is
		// reattached instead of being made again.
		String tag = "android:switcher:" + container.getId() + ":" + getItemId(position);
		Fragment f = fm.findFragmentByTag(tag);
		if (f != null) {
			transaction.attach(f);
		} else {
			f = getItem(position);
			transaction.add(container.getId(), f, tag);
		}
		if (f != primary) setShown(f, false);
		return f;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		if (transaction == null) transaction = fm.beginTransaction();
		transaction.detach((Fragment) object);
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		Fragment f = (Fragment) object;
		if (f != primary) {
			if (primary != null) setShown(primary, false);
			if (f != null) setShown(f, true);
			primary = f;
		}
	}

	@Override
	public void finishUpdate(ViewGroup container) {
		if (transaction != null) {
			transaction.commitAllowingStateLoss();
			transaction = null;
			fm.executePendingTransactions();
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return ((Fragment) object).getView() == view;
	}

	/**
	 * Only the page in front shows its options menu and counts as visible to the user.
	 */
	private static void setShown(Fragment f, boolean shown) {
		f.setMenuVisibility(shown);
		if (Build.VERSION.SDK_INT >= 15) f.setUserVisibleHint(shown);
	}
}
