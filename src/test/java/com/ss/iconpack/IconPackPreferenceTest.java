/*
 * Runs the icon pack setting as a user does: with an app, an icon pack and an app with another
 * theme action installed, the home screen is stopped, the Theme tab's icon pack list is opened and
 * its entry at position 1 chosen, then the home screen is brought back. The choice must reach P
 * and the preference summary, and after the restart the launcher's icons must come from the pack.
 */
package com.ss.iconpack;

import static com.ss.squarehome.Prefs.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.*;
import android.preference.PreferenceFragment;
import android.widget.ListView;

import com.ss.squarehome.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** The Theme tab's icon pack: a stand-in pack is listed, chosen, and gives the launcher its icons. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IconPackPreferenceTest {

	@Test
	public void chosenPackGivesTheLauncherItsIconsAndComposesTheOthers() throws Exception {
		Launcher.installApp("com.example.phone", "com.example.phone.Dialer", "Phone");
		install("com.example.iconpack", "Pack", "iconpack", Launcher.filter("org.adw.launcher.THEMES"));
		Launcher.installApp("com.example.notapack", "com.example.notapack.Main", "Not a pack", Launcher.filter("com.novalauncher.THEME"));
		// The home activity is stopped while settings are open and restarted afterwards, as when a
		// user comes back to it, so the icons checked later are read after a restart that follows
		// the choice.
		ActivityController<MainActivity> home = Launcher.start().pause().stop();
		PreferenceFragment theme = tab(open().get(), THEME);
		click(theme, "iconPack");
		ListView list = find(dialog(theme, "iconPack").getWindow().getDecorView(), ListView.class);
		idle();
		assertEquals(3, list.getAdapter().getCount());
		list.performItemClick(null, 1, 1);
		assertEquals("com.example.iconpack", P.getIconPack(theme.getActivity()));
		assertEquals("Pack", theme.findPreference("iconPack").getSummary());

		home.restart().start().resume();
		Launcher.settle();
		Application app = Application.getInstance();
		// the pack's drawable for a component its appfilter lists; its back, mask, upon and scale (0.5) around the others' own icons
		assertEquals(0xFF00FF00, ((ColorDrawable) app.findAppInfo("com.example.phone", "com.example.phone.Dialer").getIcon(app)).getColor());
		Bitmap own = ((BitmapDrawable) app.findAppInfo("com.example.iconpack", "com.example.iconpack.Main").getIcon(app)).getBitmap();
		assertEquals(0xFF8080FF, own.getPixel(96, 20));
		assertEquals(0xFFFF8080, own.getPixel(96, 60));
		assertEquals(0xFF8080FF, own.getPixel(96, 96));
	}
}
