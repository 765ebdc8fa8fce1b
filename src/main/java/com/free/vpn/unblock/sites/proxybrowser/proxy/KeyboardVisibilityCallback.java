package com.free.vpn.unblock.sites.proxybrowser.proxy;

public abstract interface KeyboardVisibilityCallback {
    public abstract void onVisibilityChanged(boolean paramBoolean);
}
