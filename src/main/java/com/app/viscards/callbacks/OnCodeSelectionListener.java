/*
 * Callback for handing on a chosen code, optionally with a text id.
 */
package com.app.viscards.callbacks;

public interface OnCodeSelectionListener {

    public void onCodeSelection(String code);

    public void onCodeSelection(String code, int textId);

}
