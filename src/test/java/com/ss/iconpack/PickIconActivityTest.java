/*
 * Tests the icon picker against an icon pack answered by a Resources subclass: install registers
 * the pack's app with the theme action and puts IconPackResources into the package manager's
 * resources map, and PackageContexts hands those resources to package contexts. The activity first
 * lists packs; settle waits for a list to fill and lays it out, and click picks a row. Choosing
 * the pack shows its icon grid, built from its xml/drawable, and picking an icon finishes with the
 * pack and icon name in the result.
 */
package com.ss.iconpack;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.Xml;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import com.ss.squarehome.Launcher;

import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class PickIconActivityTest {

	/** Stand-in icon pack com.example.icons: xml/appfilter, xml/drawable, drawables ic_sun and ic_moon. */
	public static class IconPackResources extends Resources {
		public static final String PACK = "com.example.icons";
		/**
		 * Ids are BASE plus the index here, so this list is the whole set of names the pack
		 * answers for, and getResourceName maps an id back to its name.
		 */
		static final List<String> NAMES = Arrays.asList("xml/appfilter", "xml/drawable", "drawable/ic_sun", "drawable/ic_moon");
		static final int BASE = 0x7e010000;
		/**
		 * Documents for xml/appfilter and xml/drawable, at the same indexes as in NAMES; the
		 * second names ic_rain, which is absent from NAMES.
		 */
		static final String[] XML = {
			"<resources><item component=\"ComponentInfo{com.example.a/com.example.a.Main}\" drawable=\"ic_moon\"/></resources>",
			"<resources><item drawable=\"ic_sun\"/><category title=\"Weather\"/><item drawable=\"ic_moon\"/><item drawable=\"ic_rain\"/></resources>"
		};

		public IconPackResources() {
			super(RuntimeEnvironment.getApplication().getAssets(), RuntimeEnvironment.getApplication().getResources().getDisplayMetrics(),
					RuntimeEnvironment.getApplication().getResources().getConfiguration());
		}

		public static void install() {
			Launcher.installApp(PACK, PACK + ".Apply", "Sky Icons", Launcher.filter("org.adw.launcher.THEMES"));
			ShadowPackageManager.resources.put(PACK, new IconPackResources());
		}

		@Override
		public int getIdentifier(String name, String type, String pkg) {
			// A null type means the full form, so "com.example.icons:drawable/ic_moon" splits into
			// that package and the name drawable/ic_moon; either way the name ends up as type/name
			// to match NAMES.
			if (type == null) { // "package:type/name"
				pkg = name.substring(0, name.indexOf(':'));
				name = name.substring(pkg.length() + 1);
			}
			else name = type + "/" + name;
			int i = NAMES.indexOf(name);
			// Another package, or a name not in NAMES such as drawable/ic_rain, gives 0, the value
			// Resources uses for no such resource.
			return PACK.equals(pkg) && i >= 0 ? BASE + i : 0;
		}

		@Override
		public String getResourceName(int id) {
			return PACK + ":" + NAMES.get(id - BASE);
		}

		@Override
		public XmlResourceParser getXml(int id) {
			try {
				final XmlPullParser p = Xml.newPullParser();
				p.setInput(new StringReader(XML[id - BASE]));
				// Each call on the proxy goes to the XmlPullParser method with the same name and
				// parameters; close is answered with null, since XmlPullParser has no such method.
				return (XmlResourceParser) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { XmlResourceParser.class },
						(proxy, m, args) -> m.getName().equals("close") ? null : XmlPullParser.class.getMethod(m.getName(), m.getParameterTypes()).invoke(p, args));
			}
			catch (Exception e) {
				// An id outside the two documents, such as a drawable's, fails the array lookup
				// and ends up here.
				throw new NotFoundException(e.toString());
			}
		}

		@Override
		public Drawable getDrawable(int id, Theme theme) {
			// An opaque colour worked out from the id alone, so one id always gives the same
			// colour.
			return new ColorDrawable(0xff000000 | id * 7919);
		}

		@Override
		public Drawable getDrawableForDensity(int id, int density, Theme theme) {
			return getDrawable(id, theme);
		}
	}

	/**
	 * Robolectric gives another package's context no resources of its own; this one answers with
	 * the resources the package manager holds for that package (the stand-in's, for the pack).
	 */
	@Implements(className = ShadowContextImpl.CLASS_NAME)
	public static class PackageContexts extends ShadowContextImpl {
		@RealObject
		Context real;

		@Implementation
		protected Context createPackageContext(final String pkg, int flags) throws PackageManager.NameNotFoundException {
			// Resources come from the package manager, so for the pack this is the
			// IconPackResources that install put in the map; the wrapper answers everything else
			// from the real context.
			final Resources res = real.getPackageManager().getResourcesForApplication(pkg);
			return new ContextWrapper(real) {
				@Override
				public Resources getResources() {
					return res;
				}

				@Override
				public String getPackageName() {
					return pkg;
				}
			};
		}
	}

	static void settle(AdapterView<?> list) throws Exception {
		// The adapter may be filled from another thread, so the loop sleeps and runs the main
		// looper up to 40 times, about a second, until items appear, and goes on either way.
		for (int i = 0; i < 40 && list.getAdapter().getCount() == 0; i++) {
			Thread.sleep(25);
			ShadowLooper.idleMainLooper();
		}
		// A fixed 480 x 800 layout creates the child views that click and getChildAt reach.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
	}

	static void click(AdapterView<?> list, int pos) {
		list.performItemClick(list.getChildAt(pos), pos, pos);
	}

	@Test
	public void listsTheInstalledIconPackAndReturnsThePickedIcon() throws Exception {
		IconPackResources.install();
		Launcher.installApp("com.example.plain", "com.example.plain.Main", "Plain", Launcher.filter("org.adw.launcher.THEMES"));
		Activity a = Robolectric.buildActivity(PickIconActivity.class).setup().get();
		ListView packs = a.findViewById(R.id.listView);
		settle(packs);
		assertEquals(1, packs.getAdapter().getCount()); // the plain theme app has no appfilter
		assertNotNull(Launcher.findByText(packs, "Sky Icons"));

		click(packs, 0);
		GridView icons = a.findViewById(R.id.gridView);
		settle(icons);
		// a drawable before any header, the category header, then the drawables that exist in the pack
		assertEquals(3, icons.getAdapter().getCount());
		assertEquals("ic_sun", icons.getAdapter().getItem(0));
		assertEquals("c:Weather", icons.getAdapter().getItem(1));
		// A header takes the click without finishing; only an icon ends the pick.
		click(icons, 1);
		assertFalse(a.isFinishing());
		click(icons, 2);
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		Intent data = shadowOf(a).getResultIntent();
		assertEquals(IconPackResources.PACK, data.getStringExtra(PickIconActivity.EXTRA_ICON_PACK));
		assertEquals("ic_moon", data.getStringExtra(PickIconActivity.EXTRA_ICON));
	}
}
