/*
 * Declares one callback that receives the Animation that has finished.
 */
package com.app.viscards.util;

import android.view.animation.Animation;

public interface AnimationListener {

	void onAnimationEnd(Animation animation);

}
