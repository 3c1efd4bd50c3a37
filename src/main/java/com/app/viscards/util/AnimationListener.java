package com.app.viscards.util;

public interface AnimationListener {

	void onAnimationEnd(Animation animation);

}
