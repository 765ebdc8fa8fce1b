/*
 * Throws an unchecked RuntimeException when a required reference is null.
 */
package com.free.vpn.unblock.sites.proxybrowser.proxy;

public final class NullChecks {
    public static void requireNonNull(Object object) {
        if (object == null) {
            throw new RuntimeException("Object must not be null");
        }
    }
}
