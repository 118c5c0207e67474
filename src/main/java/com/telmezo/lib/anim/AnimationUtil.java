package com.telmezo.lib.anim;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

/**
 * Shows or hides a view with a view animation resource (R.anim).
 */
public class AnimationUtil {

	/**
	 * Makes the view VISIBLE and runs the animation on it.
	 */
	public static void executeEnterAnimation(Context context, View view, int animationRes) {
		Animation animation = AnimationUtils.loadAnimation(context, animationRes);
		view.setVisibility(View.VISIBLE);
		view.startAnimation(animation);
	}

	/**
	 * Runs the animation on the view, then makes it GONE.
	 */
	public static void executeExitAnimation(Context context, final View view, int animationRes) {
		final Animation animation = AnimationUtils.loadAnimation(context, animationRes);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation a) {}

			@Override
			public void onAnimationRepeat(Animation a) {}

			@Override
			public void onAnimationEnd(Animation a) {
				// An enter animation started meanwhile owns the view now: leave it visible.
				if (view.getAnimation() == null || view.getAnimation() == animation) {
					view.setVisibility(View.GONE);
				}
			}
		});
		view.startAnimation(animation);
	}
}
