/*
 * Builds one LayoutAnimationController for grid cells: each cell fades from transparent to opaque
 * while sliding down from half its own height above into place, both over 200 ms.
 */
package com.zalmevo.thumbnailer.gui;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;

/**
 * The layout animation of the grids: each cell fades in while sliding down into place.
 */
public abstract class AnimationSetScroll {
	public static LayoutAnimationController GetScrollController() {
		// Passing true makes both child animations share the set's interpolator, so fade and slide
		// move in step.
		AnimationSet set = new AnimationSet(true);

		Animation fade = new AlphaAnimation(0.0f, 1.0f);
		fade.setDuration(200);
		set.addAnimation(fade);

		Animation slide = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, -0.5f, Animation.RELATIVE_TO_SELF, 0.0f);
		slide.setDuration(200);
		set.addAnimation(slide);

		// The 0.25 delay is a fraction of the 200 ms duration, so each child starts about 50 ms
		// after the previous one and the cells appear in a cascade.
		return new LayoutAnimationController(set, 0.25f);
	}
}
