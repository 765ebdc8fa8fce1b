/*
 * Infers soft-keyboard visibility from each global layout pass by comparing the window's visible
 * display frame with the frame from the previous pass. The previous bottom and right edges live on
 * the shared host object, not on this listener, so they persist between passes. A change in the
 * bottom edge is reported only while the right edge stays the same, so width changes such as
 * rotation produce no callback.
 */
package com.free.vpn.unblock.sites.proxybrowser.proxy;

import android.graphics.Rect;
import android.view.ViewTreeObserver;

final class KeyboardVisibilityListener
        implements ViewTreeObserver.OnGlobalLayoutListener {
    /**
     * Holds the root view that is measured and the previous frame edges, where -1 marks that no
     * frame has been recorded yet.
     */
    final KeyboardHost host;
    final KeyboardVisibilityCallback callback;

    KeyboardVisibilityListener(
            KeyboardHost host, KeyboardVisibilityCallback callback) {
        this.host = host;
        this.callback = callback;
    }

    @Override
    public final void onGlobalLayout() {
        Rect localRect = new Rect();
        if (host.previousBottom == -1)
            this.host.previousBottom = localRect.bottom;
        if (host.previousRight == -1)
            this.host.previousRight = localRect.right;
        host.rootView.getWindowVisibleDisplayFrame(localRect);
        // A shrinking bottom with a steady right edge means something covered the lower part of
        // the window: for example, bottom 1920 falling to 1100 with right fixed at 1080 reports
        // true, and the reverse change reports false.
        if ((this.host.previousRight == localRect.right) && (localRect.bottom < this.host.previousBottom)) {
            this.callback.onVisibilityChanged(true);
        } else if ((this.host.previousRight == localRect.right) && (localRect.bottom > this.host.previousBottom)) {
            this.callback.onVisibilityChanged(false);
        }
        // Storing both edges after every pass makes the next comparison relative to this frame, so
        // each keyboard change is reported once rather than on every later layout.
        host.previousBottom = localRect.bottom;
        host.previousRight = localRect.right;
    }
}
