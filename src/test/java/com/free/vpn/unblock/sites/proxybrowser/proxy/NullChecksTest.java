/*
 * Checks that NullChecks.requireNonNull accepts a non-null argument and, for null, throws a
 * RuntimeException with the message "Object must not be null".
 */
package com.free.vpn.unblock.sites.proxybrowser.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class NullChecksTest {
    @Test
    public void throwsForNullOnly() {
        NullChecks.requireNonNull(new Object());
        RuntimeException ex = assertThrows(RuntimeException.class, () -> NullChecks.requireNonNull(null));
        assertEquals("Object must not be null", ex.getMessage());
    }
}
