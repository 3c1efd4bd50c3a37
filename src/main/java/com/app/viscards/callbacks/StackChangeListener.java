/*
 * Callback that lets a screen set the header text shown by its host.
 */
package com.app.viscards.callbacks;

public interface StackChangeListener {
    public void setHeader(String header);
}
