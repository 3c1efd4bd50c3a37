/*
 * Drives CropActivity under Robolectric and checks both the bitmap it shows and what its Done
 * button hands back. The activity gets either an image path or, for a logo, the recent bitmap held
 * in ReferenceWrapper. crop builds and sets up the activity from the two extras, and shown reads
 * the bitmap out of the cropImage view. done presses Done and checks that the result points to a
 * non-empty file directly inside the ReferenceWrapper base folder. Each test starts from
 * TestSupport.freshApp.
 */
package com.app.viscards;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.app.viscards.util.ReferenceWrapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static com.app.viscards.CardInformationTest.click;
import static com.app.viscards.CardInformationTest.image;
import static com.app.viscards.CardInformationTest.root;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CropTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.freshApp();
	}

	CropActivity crop(String path, boolean logo) {
		return Robolectric.buildActivity(CropActivity.class,
				new Intent().putExtra("image_path", path).putExtra("logo", logo)).setup().get();
	}

	Bitmap shown(Activity c) {
		return ((BitmapDrawable) ((ImageView) c.findViewById(R.id.cropImage)).getDrawable()).getBitmap();
	}

	String done(Activity c) {
		click(root(c), R.id.cropDoneButton);
		assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
		File f = new File(shadowOf(c).getResultIntent().getStringExtra("image_path"));
		// The saved file must sit directly in the base folder, because its parent is compared with
		// getBaseUrl itself.
		assertEquals(ReferenceWrapper.getInstance(c).getBaseUrl(), f.getParentFile());
		assertTrue(f.length() > 0);
		return f.getPath();
	}

	@Test
	public void photoCropsToCentredSquareAndIsSaved() throws Exception {
		// The 300x200 source comes out 200x200, so the square's side is the shorter edge and the
		// longer one is trimmed.
		CropActivity c = crop(image(new File(RuntimeEnvironment.getApplication().getFilesDir(), "p.png"), 300, 200), false);
		assertEquals(200, shown(c).getWidth());
		assertEquals(200, shown(c).getHeight());
		done(c);
	}

	@Test
	public void logoKeepsRecentBitmapWholeAndBackSavesNothing() throws Exception {
		// For a logo the path is left empty and the activity reads this recent bitmap instead; the
		// shown width of 300 proves it is not cut to a square.
		ReferenceWrapper.getInstance(RuntimeEnvironment.getApplication()).setRecentBitmap(Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888));
		CropActivity c = crop("", true);
		assertEquals(300, shown(c).getWidth());
		done(c);
		// Counts the files after one save, so that the back press below can be shown to add none.
		int saved = ReferenceWrapper.getInstance(c).getBaseUrl().list().length;
		c = crop("", true);
		c.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(c).getResultCode());
		assertEquals(saved, ReferenceWrapper.getInstance(c).getBaseUrl().list().length);
	}
}
