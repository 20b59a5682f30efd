package com.ss.squarehome;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.ss.squarehome.phone.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The Theme tab: theme packages, custom tile colours and the custom font. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = StandIns.ProvidersShadow.class)
public class PreferencesThemeTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void themePackagesAreListedWithPreviewsAndTheChoiceIsLoaded() throws Exception {
		String pkg = "com.ss.squarehome.theme.standin";
		StandIns.installTheme(pkg, "theme");
		StandIns.installTheme("com.ss.squarehome.theme.newer", "newtheme");
		PreferenceFragment theme = Prefs.tab(Prefs.open().get(), Prefs.THEME);
		Prefs.click(theme, "theme");
		Dialog dlg = ((DialogPreference) theme.findPreference("theme")).getDialog();
		GridView grid = Prefs.find(dlg.getWindow().getDecorView(), GridView.class);
		Prefs.idle();
		// default, the stand-in (the newer one needs a newer launcher), get more
		assertEquals(3, grid.getAdapter().getCount());
		View item = grid.getAdapter().getView(1, null, grid);
		assertEquals(0xFF303080, ((ColorDrawable) item.findViewById(R.id.frameBoard).getBackground()).getColor());
		View tile = ((android.view.ViewGroup) item.findViewById(R.id.frame1)).getChildAt(0);
		assertEquals(0xFFE0A000, ((ColorDrawable) tile.getBackground()).getColor());
		assertEquals(0xFF102030, ((TextView) tile.findViewById(R.id.text1)).getCurrentTextColor());

		grid.performItemClick(item, 1, 1);
		assertFalse(dlg.isShowing());
		assertEquals(pkg, P.getTheme(theme.getActivity()));
		assertEquals("Stand-in Theme", theme.findPreference("theme").getSummary());
		assertEquals(T.RESULT_SUCCESS, T.loadThemes(theme.getActivity()));
		assertEquals(0xFF102030, T.getColor(theme.getActivity(), T.C_SQUARE_P1, false));
	}

	@Test
	public void tileStyleColoursAreSetResetAndShownOnTilesOfThatStyle() throws Exception {
		Launcher.installApp("com.example.phone", "com.example.phone.Dialer", "Phone", Launcher.filter(Intent.ACTION_DIAL));
		ActivityController<MainActivity> home = Launcher.start();
		home.pause().stop();
		PreferenceFragment theme = Prefs.tab(Prefs.open().get(), Prefs.THEME);
		Prefs.click(theme, "customTileStyles");
		// the Phone tile of the default board has style 2, set by tileStyle3
		Prefs.click(theme, "tileStyle3");
		Dialog dlg = ((DialogPreference) theme.findPreference("tileStyle3")).getDialog();
		pick(dlg, R.id.btnBackground, "FF112233");
		pick(dlg, R.id.btnText1, "FFFFEE00");
		assertEquals(0xFF112233, PreferenceManager.getDefaultSharedPreferences(theme.getActivity()).getInt("tileBackground_2", 0));
		dlg.findViewById(R.id.btnReset).performClick();
		assertFalse(PreferenceManager.getDefaultSharedPreferences(theme.getActivity()).contains("tileBackground_2"));
		pick(dlg, R.id.btnBackground, "FF445566");
		((AlertDialog) dlg).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		home.restart().start().resume();
		Launcher.settle();
		TextView label = (TextView) Launcher.findByText(home.get().getWindow().getDecorView(), "Phone");
		View v = label;
		while (!(v instanceof Square)) v = (View) v.getParent();
		assertEquals(0xFF445566, ((ColorDrawable) ((Square) v).getChildAt(0).getBackground()).getColor());
		assertEquals(T.getDefaultColor(T.C_SQUARE_P3), label.getCurrentTextColor());
	}

	/** Taps the button and picks the colour by typing it in the colour picker. */
	private static void pick(Dialog dlg, int button, String argb) {
		dlg.findViewById(button).performClick();
		Dialog picker = ShadowDialog.getLatestDialog();
		((EditText) picker.findViewById(com.ss.colorpicker.R.id.editARGB)).setText(argb);
		picker.findViewById(com.ss.colorpicker.R.id.btnOk).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void customFontFromAFileIsUsedBoldOrNotAndAnUnreadableOneFallsBack() throws Exception {
		File font = tmp.newFile("mono.ttf");
		Files.copy(new File("/usr/share/fonts/truetype/dejavu/DejaVuSansMono.ttf").toPath(), font.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		Launcher.installApp("com.example.phone", "com.example.phone.Dialer", "Phone", Launcher.filter(Intent.ACTION_DIAL));
		ActivityController<MainActivity> home = Launcher.start();
		home.pause().stop();
		PreferenceFragment theme = Prefs.tab(Prefs.open().get(), Prefs.THEME);
		assertFalse(theme.findPreference("font").isEnabled());
		Prefs.click(theme, "customTypeface");
		Prefs.click(theme, "font");
		EditTextPreference pref = (EditTextPreference) theme.findPreference("font");
		pref.getEditText().setText(font.getPath());
		((AlertDialog) pref.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Prefs.click(theme, "bold");
		Typeface custom = P.getCustomTypeface(theme.getActivity());
		assertNotNull(custom);
		assertEquals(custom, T.getTypeface(theme.getActivity(), false));
		assertEquals(Typeface.BOLD, T.getTypefaceStyle(theme.getActivity(), false));

		home.restart().start().resume();
		Launcher.settle();
		TextView label = (TextView) Launcher.findByText(home.get().getWindow().getDecorView(), "Phone");
		// the font copied is monospaced
		assertTrue(label.getTypeface().isBold());
		assertEquals(label.getPaint().measureText("iiii"), label.getPaint().measureText("MMMM"), 0.01f);

		Prefs.click(theme, "font");
		pref.getEditText().setText(new File(tmp.getRoot(), "none.ttf").getPath());
		((AlertDialog) pref.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(Typeface.DEFAULT, T.getTypeface(theme.getActivity(), false));
	}
}
