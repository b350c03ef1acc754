package com.quavoto.douservice.view;

/**
 * Callback with no arguments for a confirm action.
 */
public interface OnOkClickListener {
    public void onClick();
}
