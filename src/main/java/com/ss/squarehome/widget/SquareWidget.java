/*
 * Base for built-in widget tiles; none of them can be styled.
 */
package com.ss.squarehome.widget;

import android.content.Context;

import com.ss.squarehome.Square;

public abstract class SquareWidget extends Square {
	public SquareWidget(Context context) {
		super(context);
	}

	@Override
	public boolean isStyleable() {
		return false;
	}
}
