/*
 * Callback that receives the URL of a tapped link.
 */
package com.quavoto.douservice.view;

public interface LinkedCallBack {
    void onLinkClick(String url);
}
