/*
 * Drives the Theme tab of the preferences screen under Robolectric with native graphics. The Prefs
 * helpers do the tapping, and ProvidersShadow lets the launcher find the providers of installed
 * theme packages. The first test installs two theme packages, opens the picker, checks the preview
 * of the chosen item and the stored choice, and then does the same for the app drawer. The other
 * tests set and reset a tile-style colour, and set a font file with bold and then an unreadable
 * path. Each result is then checked on the Phone tile of a launcher that was started first and
 * stopped behind the settings.
 */
package com.ss.squarehome;

import static com.ss.squarehome.Prefs.*;
import static org.junit.Assert.*;

import android.app.*;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.preference.*;
import android.view.*;
import android.widget.*;

import com.ss.squarehome.phone.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

/** The Theme tab: theme packages, custom tile colours and the custom font. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Prefs.ProvidersShadow.class)
public class PreferencesThemeTest {
	/**
	 * A fresh folder per test holds the copied font, so the path that is never created in it is
	 * known not to exist.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/** Opens the theme picker of the key and returns the view of its row-th item once listed. */
	private static View themeItem(PreferenceFragment theme, String key, int count, int row) {
		// The tap makes the preference show its dialog, and find then takes the first GridView in
		// that dialog's window, searching depth first.
		click(theme, key);
		GridView grid = find(dialog(theme, key).getWindow().getDecorView(), GridView.class);
		// Idling comes before the count is read, so that whatever the listing posts from worker
		// threads has reached the adapter.
		idle();
		assertEquals(count, grid.getAdapter().getCount());
		// With a null convert view, getView builds a fresh item view, and the same view is clicked
		// and returned. The caller can then read the preview views of the exact item it picked,
		// with both position and id set to row.
		View item = grid.getAdapter().getView(row, null, grid);
		grid.performItemClick(item, row, row);
		return item;
	}

	@Test
	public void themePackagesAreListedWithPreviewsAndTheChoiceIsLoaded() throws Exception {
		String pkg = "com.ss.squarehome.theme.standin";
		installTheme(pkg, "theme");
		installTheme("com.ss.squarehome.theme.newer", "newtheme");
		PreferenceFragment theme = tab(open().get(), THEME);
		Activity a = theme.getActivity();
		// default, the stand-in (not the one that needs a newer launcher), get more
		View item = themeItem(theme, "theme", 3, 1);
		// The board colour, the first tile's background and its text1 colour must match what the
		// package built from the theme directory gives.
		assertEquals(0xFF303080, ((ColorDrawable) item.findViewById(R.id.frameBoard).getBackground()).getColor());
		View tile = ((ViewGroup) item.findViewById(R.id.frame1)).getChildAt(0);
		assertEquals(0xFFE0A000, ((ColorDrawable) tile.getBackground()).getColor());
		assertEquals(0xFF102030, ((TextView) tile.findViewById(R.id.text1)).getCurrentTextColor());
		assertEquals(pkg, P.getTheme(a));
		assertEquals("Stand-in Theme", theme.findPreference("theme").getSummary());
		// Once the choice is stored, the load call must report RESULT_SUCCESS and give back the
		// same 0xFF102030 that the preview's text showed.
		assertEquals(T.RESULT_SUCCESS, T.loadThemes(a));
		assertEquals(0xFF102030, T.getColor(a, T.C_SQUARE_P1, false));

		// The useDifferentTheme switch is tapped before the app-drawer picker opens. That picker
		// lists the same three items, and its preview is checked through the colour of imageCenter
		// rather than through tiles.
		click(theme, "useDifferentTheme");
		item = themeItem(theme, "theme.appDrawer", 3, 1);
		assertEquals(0xFF00AA00, ((ColorDrawable) ((ImageView) item.findViewById(R.id.imageCenter)).getDrawable()).getColor());
		assertEquals(pkg, P.getAppDrawerTheme(a));
	}

	/** The launcher, the Phone tile of its default board (style 2) and the Theme tab in front of it. */
	private static ActivityController<MainActivity> home() {
		// The Phone app answers ACTION_DIAL. The launcher is paused and stopped so the preferences
		// activity can run in front of it, and phone brings it back later.
		Launcher.installApp("com.example.phone", "com.example.phone.Dialer", "Phone", Launcher.filter(Intent.ACTION_DIAL));
		return Launcher.start().pause().stop();
	}

	private static TextView phone(ActivityController<MainActivity> home) {
		// Restarting, starting and resuming the stopped launcher makes it show what the settings
		// changed. settle lets that finish before the label is searched for by its text.
		home.restart().start().resume();
		Launcher.settle();
		return (TextView) Launcher.findByText(home.get().getWindow().getDecorView(), "Phone");
	}

	@Test
	public void tileStyleColoursAreSetResetAndShownOnTilesOfThatStyle() throws Exception {
		ActivityController<MainActivity> home = home();
		PreferenceFragment theme = tab(open().get(), THEME);
		click(theme, "customTileStyles");
		click(theme, "tileStyle3");
		Dialog dlg = dialog(theme, "tileStyle3");
		// First a background and a text colour are set, and the text colour must read back at
		// once.
		pick(dlg, R.id.btnBackground, "FF112233");
		pick(dlg, R.id.btnText1, "FFFFEE00");
		assertEquals(0xFFFFEE00, T.getColor(theme.getActivity(), T.C_SQUARE_P3, false));
		// Reset must bring the text colour of style 3 back to its default. The background picked
		// afterwards is the only colour the tile should keep, so the tile shows 0xFF445566 with
		// default text.
		dlg.findViewById(R.id.btnReset).performClick();
		assertEquals(T.getDefaultColor(T.C_SQUARE_P3), T.getColor(theme.getActivity(), T.C_SQUARE_P3, false));
		pick(dlg, R.id.btnBackground, "FF445566");

		TextView label = phone(home);
		View v = label;
		while (!(v instanceof Square)) v = (View) v.getParent();
		// The style background is on the Square's first child, not on the Square itself.
		assertEquals(0xFF445566, ((ColorDrawable) ((Square) v).getChildAt(0).getBackground()).getColor());
		assertEquals(T.getDefaultColor(T.C_SQUARE_P3), label.getCurrentTextColor());
	}

	/** Taps the button and picks the colour by typing it into the colour picker. */
	private static void pick(Dialog dlg, int button, String argb) {
		dlg.findViewById(button).performClick();
		// The latest dialog is the colour picker that the button has just opened.
		Dialog picker = ShadowDialog.getLatestDialog();
		((EditText) picker.findViewById(com.ss.colorpicker.R.id.editARGB)).setText(argb);
		picker.findViewById(com.ss.colorpicker.R.id.btnOk).performClick();
	}

	private static void font(PreferenceFragment theme, String path) {
		// The tap opens the EditTextPreference dialog; the path goes into its EditText and the
		// positive button stores it.
		click(theme, "font");
		((EditTextPreference) theme.findPreference("font")).getEditText().setText(path);
		((AlertDialog) dialog(theme, "font")).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work that storing the preference posts, before the caller reads the typeface.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void customFontFromAFileIsUsedBoldOrNotAndAnUnreadableOneFallsBack() throws Exception {
		File mono = new File(tmp.getRoot(), "mono.ttf");
		// Copies a monospaced font from the host, so the test needs that file to exist on the
		// machine.
		Files.copy(new File("/usr/share/fonts/truetype/dejavu/DejaVuSansMono.ttf").toPath(), mono.toPath());
		ActivityController<MainActivity> home = home();
		PreferenceFragment theme = tab(open().get(), THEME);
		// The font row must stay disabled until customTypeface is switched on.
		assertFalse(theme.findPreference("font").isEnabled());
		click(theme, "customTypeface");
		font(theme, mono.getPath());
		click(theme, "bold");
		// Not being Typeface.DEFAULT shows that a typeface was built from the copied file.
		assertNotSame(Typeface.DEFAULT, T.getTypeface(theme.getActivity(), false));
		assertEquals(Typeface.BOLD, T.getTypefaceStyle(theme.getActivity(), false));

		TextView label = phone(home);
		assertTrue(label.getTypeface().isBold());
		// the copied font is monospaced
		assertEquals(label.getPaint().measureText("iiii"), label.getPaint().measureText("MMMM"), 0.01f);

		// The path points into the empty temporary folder and is never created, so the typeface
		// must fall back to Typeface.DEFAULT.
		font(theme, tmp.getRoot() + "/none.ttf");
		assertEquals(Typeface.DEFAULT, T.getTypeface(theme.getActivity(), false));
	}
}
