/*
 * Callback told whether the soft keyboard has just been shown or hidden.
 */
package com.free.vpn.unblock.sites.proxybrowser.proxy;

public interface KeyboardVisibilityCallback {
    void onVisibilityChanged(boolean keyboardVisible);
}
