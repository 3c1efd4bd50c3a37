/*
 * Runs as a screen started for a result: onCreate picks the source bitmap, computes the crop once
 * into the cropped field and shows it, and the Done button's saveCrop later writes that same field
 * out. The crop is saved as a JPEG at quality 90 in the wrapper's base directory, named with the
 * current time in ms.
 */
package com.app.viscards;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.app.viscards.util.ReferenceWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Crops the image in "image_path" (or the wrapper's recent bitmap when the path is empty): a logo
 * keeps the whole image, a profile picture gets the centred square. Done saves the crop and
 * returns its path as "image_path".
 */
public class CropActivity extends Activity {

	/**
	 * Set once in onCreate and read by saveCrop; for a logo it is the decoded source bitmap
	 * itself.
	 */
	private Bitmap cropped;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crop_layout);
		String path = getIntent().getStringExtra("image_path");
		Bitmap source = path.equals("") ? ReferenceWrapper.getInstance(this).getRecentBitmap() : BitmapFactory.decodeFile(path);
		// When no bitmap is obtained, the screen closes at once with no result, and the Done
		// listener is never installed.
		if(source == null) {
			finish();
			return;
		}
		if(getIntent().getBooleanExtra("logo", false)) {
			cropped = source;
		} else {
			// Centred square: for a 1200x800 source, side is 800 and the offsets are (1200-800)/2
			// = 200 and (800-800)/2 = 0, so the crop spans x 200 to 999 and the full height.
			int side = Math.min(source.getWidth(), source.getHeight());
			cropped = Bitmap.createBitmap(source, (source.getWidth() - side) / 2, (source.getHeight() - side) / 2, side, side);
		}
		((ImageView) findViewById(R.id.cropImage)).setImageBitmap(cropped);
		findViewById(R.id.cropDoneButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveCrop();
			}
		});
	}

	private void saveCrop() {
		File file = new File(ReferenceWrapper.getInstance(this).getBaseUrl(), "crop_" + System.currentTimeMillis() + ".jpg");
		try {
			FileOutputStream out = new FileOutputStream(file);
			cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			// The result is set only after the file is written and closed; on an IOException the
			// activity still finishes, so the caller sees RESULT_CANCELED.
			setResult(RESULT_OK, new Intent().putExtra("image_path", file.getAbsolutePath()));
		} catch (IOException e) {
			e.printStackTrace();
		}
		finish();
	}
}
