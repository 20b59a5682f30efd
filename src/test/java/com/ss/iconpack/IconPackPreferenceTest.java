package com.ss.iconpack;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.preference.DialogPreference;
import android.preference.PreferenceFragment;
import android.widget.ListView;

import com.ss.squarehome.Application;
import com.ss.squarehome.Launcher;
import com.ss.squarehome.MainActivity;
import com.ss.squarehome.P;
import com.ss.squarehome.Prefs;
import com.ss.squarehome.StandIns;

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
		Launcher.installApp("com.example.phone", "com.example.phone.Dialer", "Phone", Launcher.filter(Intent.ACTION_DIAL));
		StandIns.install("com.example.iconpack", "Pack", "iconpack", Launcher.filter("org.adw.launcher.THEMES"));
		Launcher.installApp("com.example.notapack", "com.example.notapack.Main", "Not a pack", Launcher.filter("com.novalauncher.THEME"));
		ActivityController<MainActivity> home = Launcher.start();
		home.pause().stop();

		PreferenceFragment theme = Prefs.tab(Prefs.open().get(), Prefs.THEME);
		Prefs.click(theme, "iconPack");
		Dialog dlg = ((DialogPreference) theme.findPreference("iconPack")).getDialog();
		ListView list = Prefs.find(dlg.getWindow().getDecorView(), ListView.class);
		Prefs.idle();
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("com.example.iconpack", list.getAdapter().getItem(1));
		list.performItemClick(null, 1, 1);
		assertEquals("com.example.iconpack", P.getIconPack(theme.getActivity()));
		assertEquals("Pack", theme.findPreference("iconPack").getSummary());

		home.restart().start().resume();
		Launcher.settle();
		Application app = Application.getInstance();
		// the pack's own icon for a component it lists; the pack's back, mask, upon and scale for the others
		assertEquals(0xFF00FF00, ((ColorDrawable) app.findAppInfo("com.example.phone", "com.example.phone.Dialer").getIcon(app)).getColor());
		Bitmap own = ((BitmapDrawable) app.findAppInfo("com.example.iconpack", "com.example.iconpack.Main").getIcon(app)).getBitmap();
		assertEquals(192, own.getWidth());
		assertEquals(0xFF8080FF, own.getPixel(96, 20));
		assertEquals(0xFFFF8080, own.getPixel(96, 60));
		assertEquals(0xFF8080FF, own.getPixel(96, 96));
	}
}
