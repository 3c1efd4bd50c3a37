/*
 * Callback for a popup choice: the view, the result code and the selected text.
 */
package com.app.viscards.callbacks;

import android.view.View;

public interface OnPopupSelection {

    public void onSelection(View v, int result, String selection);
}
