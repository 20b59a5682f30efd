/*
 * Test helper where start saves a board and launches the launcher on it, tile and text find views
 * on that board, and wake sends a screen-off and then a screen-on broadcast.
 */
package com.ss.squarehome.provider;

import android.content.Intent;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ss.squarehome.Launcher;
import com.ss.squarehome.MainActivity;
import com.ss.squarehome.SquareForm;
import com.ss.squarehome.U;
import com.ss.squarehome.phone.R;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Test helper: starts the launcher on a board of the given squares and reads their views. */
public class Tiles {

	/** Each square is a JSON object without braces, e.g. "type:0,layout:5,pId:6,pInfo:'',cmp:'a/.B'". */
	public static MainActivity start(String... squares) throws Exception {
		// The squares are joined into one array under main, so start("type:0", "type:7") saves
		// {squares:[{type:0},{type:7}]}.
		U.saveJSONObject(RuntimeEnvironment.getApplication(), new JSONObject("{squares:[{" + TextUtils.join("},{", squares) + "}]}"), "main");
		return Launcher.start().get();
	}

	/** The screen goes off and on again, so the tiles are hidden and shown. */
	public static void wake() {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		ShadowLooper.idleMainLooper();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		Launcher.settle();
	}

	public static SquareForm tile(MainActivity a, int i) {
		ViewGroup board = (ViewGroup) a.findViewById(R.id.board);
		// Children that are not SquareForm are skipped, and i counts down only on SquareForm ones;
		// null comes back when there are fewer than i + 1 of them.
		for (int j = 0; j < board.getChildCount(); j++)
			if (board.getChildAt(j) instanceof SquareForm && i-- == 0) return (SquareForm) board.getChildAt(j);
		return null;
	}

	public static String text(MainActivity a, int i, int id) {
		return ((TextView) tile(a, i).findViewById(id)).getText().toString();
	}
}
