/*
 * showImageChooser offers the two sources in a dialog. The camera route creates the target file
 * and reports its path to the activity before launching the camera, because with EXTRA_OUTPUT set
 * the camera writes into that file and its result need not carry the image. The gallery route
 * returns a content URI, whose file path getRealPathFromUri can look up.
 */
package com.app.viscards.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.IOException;

/**
 * Lets the user take a picture with the camera (result Constants.PICK_CAMERA) or pick one from the
 * gallery (result Constants.PICK_GALLERY). The activity must implement OnImageChoosenListener.
 */
public class ImageIntent {

	/**
	 * The cast in openCamera is to this nested type, so the activity must implement this
	 * interface, not only its parent in the callbacks package.
	 */
	public interface OnImageChoosenListener extends com.app.viscards.callbacks.OnImageChoosenListener {
	}

	private Activity activity;

	public ImageIntent(Activity activity) {
		this.activity = activity;
	}

	public void showImageChooser() {
		new AlertDialog.Builder(activity)
				.setTitle("Choose image")
				.setItems(new String[]{"Camera", "Gallery"}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which is the item index: 0 for Camera, 1 for Gallery.
						if (which == 0)
							openCamera();
						else
							activity.startActivityForResult(new Intent(Intent.ACTION_PICK,
									MediaStore.Images.Media.EXTERNAL_CONTENT_URI), Constants.PICK_GALLERY);
					}
				}).show();
	}

	/**
	 * The camera writes into a new image file; its path goes to the activity first.
	 */
	private void openCamera() {
		try {
			// createTempFile adds a random part between IMG_ and .jpg and creates the file, empty,
			// in the app's external Pictures directory; if that fails, nothing is launched and the
			// listener is not called.
			File file = File.createTempFile("IMG_", ".jpg",
					activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES));
			((OnImageChoosenListener) activity).onImageFileCreated(file.getAbsolutePath());
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// The authority must match the FileProvider declared for the app; a plain file Uri
			// handed to another app throws FileUriExposedException from Android N on.
			intent.putExtra(MediaStore.EXTRA_OUTPUT,
					FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file));
			// Lets the camera app write to the content URI.
			intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			activity.startActivityForResult(intent, Constants.PICK_CAMERA);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * @return the file path the media store keeps for uri, or null when it keeps none
	 */
	public String getRealPathFromUri(Uri uri) {
		String path = null;
		Cursor cursor = activity.getContentResolver().query(uri,
				new String[]{MediaStore.Images.Media.DATA}, null, null, null);
		// An empty cursor leaves path null; a provider without the DATA column makes
		// getColumnIndexOrThrow throw.
		if (cursor != null) {
			if (cursor.moveToFirst())
				path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
			cursor.close();
		}
		return path;
	}
}
