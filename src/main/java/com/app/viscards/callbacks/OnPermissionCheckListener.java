/*
 * Callback that reports a granted permission by its request number.
 */
package com.app.viscards.callbacks;

public interface OnPermissionCheckListener
{
	public void onPermissionGranted(int permissionNo);
}
