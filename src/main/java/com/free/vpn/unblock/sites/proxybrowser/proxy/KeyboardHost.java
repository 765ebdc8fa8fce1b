/*
 * Holds the root view and its last bottom and right edges as state for the
 * KeyboardVisibilityListener that the constructor registers on the view's global layout events.
 */
package com.free.vpn.unblock.sites.proxybrowser.proxy;

import android.view.View;

public final class KeyboardHost {
    // -1 until the first global layout
    int previousBottom = -1;
    int previousRight = -1;
    final View rootView;

    public KeyboardHost(View rootView, KeyboardVisibilityCallback callback) {
        this.rootView = rootView;
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new KeyboardVisibilityListener(this, callback));
    }
}
