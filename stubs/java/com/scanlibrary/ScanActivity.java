// Stand-in for the camera document-scanner library's ScanActivity (the library can't be had).
// It scans nothing: it saves a plain white card-sized image to the app's files and returns its path.
package com.scanlibrary;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ScanActivity extends Activity {

	/** The stand-in has no native scanner, so callers take the plain file path result. */
	public static boolean checkArchSupported() {
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bitmap bitmap = Bitmap.createBitmap(700, 400, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.WHITE);
		File file = new File(getFilesDir(), "scan_" + System.currentTimeMillis() + ".jpg");
		try {
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			setResult(RESULT_OK, new Intent().putExtra("result_img", file.getAbsolutePath()));
		} catch (IOException e) {
			e.printStackTrace();
		}
		finish();
	}
}
