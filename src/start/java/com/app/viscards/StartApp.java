/*
 * Starts the app the way a device would and records its first screen. The backend is started
 * first. The launcher class is then resolved from the package manager's launch intent and built
 * through a full Robolectric setup, and the main looper is drained. The window's decor view is
 * laid out at a fixed 480 by 800, drawn into a bitmap and saved as a PNG. Its visible texts are
 * then written one per line, headed by the launcher's simple name.
 */
package com.app.viscards;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.app.viscards.backend.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric, its host here: starts the backend stand-in, then the launcher activity that the
 * manifest names, and writes the texts its first screen shows (target/start-screen.txt) and a PNG of it
 * (target/start-screen.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		// The backend runs before the activity is built, so it is already up when the launcher's
		// setup code runs.
		Backend.start();
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		// Draining the main looper runs work posted during setup, so that work appears in the
		// drawn screen and in the texts.
		shadowOf(Looper.getMainLooper()).idle();

		View root = activity.getWindow().getDecorView();
		// EXACTLY specs fix the size whatever the display configuration is. Layout must follow
		// measure, and draw must follow layout, or the views would have zero bounds.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The result of mkdirs is ignored, so a run where target already exists carries on as
		// usual.
		new File("target").mkdirs();
		FileOutputStream png = new FileOutputStream("target/start-screen.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		png.close();

		PrintWriter texts = new PrintWriter("target/start-screen.txt", "UTF-8");
		texts.println(launcher.getSimpleName());
		writeTexts(root, texts);
		texts.close();
		System.out.println("Started " + launcher.getName() + "; its screen: target/start-screen.png, its texts: target/start-screen.txt");
	}

	/**
	 * Walks the tree depth-first in child order and prints each non-empty TextView text on its own
	 * line. An INVISIBLE or GONE view ends the walk for its whole subtree. For example, a GONE
	 * layout holding a TextView "x" prints nothing. Buttons and EditTexts are TextViews too, so
	 * their texts are written as well.
	 */
	private static void writeTexts(View view, PrintWriter out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				writeTexts(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
