package com.free.vpn.unblock.sites.proxybrowser.proxy;

public final class NullChecks {
    public static void requireNonNull(Object paramObject) {
        if (paramObject == null) {
            throw new RuntimeException("Object must not be null");
        }
    }
}
