/*
 * Callback that receives the path of an image file once it is created.
 */
package com.app.viscards.callbacks;

public interface OnImageChoosenListener
{
	public void onImageFileCreated(String filePath);
}
