/*
 * Fades text changes on a TextView in two steps: setTextWithAnimation starts a 150 ms fade-out and
 * records the wanted text, and the end of the fade-out posts a step that swaps the text in and
 * fades it back in over 150 ms. The field aniOut marks a fade-out in progress, and the pending
 * text waits in nextText until the swap.
 */
package com.ss.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

/**
 * TextView that fades the old text out and the new text in. A call made while the old text is
 * still fading out only replaces the text that comes in, so the newest call wins.
 */
public class AnimationTextView extends TextView {

	private CharSequence nextText;
	// Non-null while the current text fades out.
	private Animation aniOut;

	public AnimationTextView(Context context) {
		super(context);
	}

	public AnimationTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AnimationTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setTextWithAnimation(CharSequence text) {
		// Compares with the text the view will end on: with "A" showing and a fade to "B" under
		// way, a call with "B" does nothing, while a call with "A" replaces "B" as the text to
		// fade in.
		CharSequence showing = aniOut != null ? nextText : getText();
		if(TextUtils.equals(showing, text))
			return;

		if(getWidth() == 0 || !isShown()) {
			// Nothing to see, so the text is set at once. Dropping aniOut first makes the
			// listener ignore the end of a cleared fade-out.
			if(aniOut != null) {
				aniOut = null;
				clearAnimation();
			}
			setText(text);
			return;
		}

		nextText = text;
		if(aniOut != null)
			return;

		aniOut = new AlphaAnimation(1, 0);
		aniOut.setDuration(150);
		aniOut.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationEnd(final Animation animation) {
				// Posted, so the fade-in does not start inside the draw pass that ended this one.
				// Fill-after keeps the old text hidden until then.
				post(new Runnable() {
					@Override
					public void run() {
						if(animation != aniOut)
							return;
						aniOut = null;
						setText(nextText);
						nextText = null;
						Animation aniIn = new AlphaAnimation(0, 1);
						aniIn.setDuration(150);
						startAnimation(aniIn);
					}
				});
			}
		});
		aniOut.setFillAfter(true);
		startAnimation(aniOut);
	}
}
