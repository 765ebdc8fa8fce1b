/*
 * Checks three things: ProxyKillerFactory sets the static shell and passes the new ProxyKiller to
 * its injector; ProxyKillerInjector rejects null; and killProxyProcess ends a running process
 * started from the configured binary file.
 */
package com.free.vpn.unblock.sites.proxybrowser.proxy;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProxyKillerTest {
    @Test
    public void factoryMakesAProxyKillerThatTheAppComponentInjected() {
        // Clearing the static shell first shows that this factory call, not an earlier test, set
        // it.
        ProxyKiller.shell = null;
        List<Object> injected = new ArrayList<>();
        // injected::add records each object that the factory hands to its injector.
        Object proxyKiller = ProxyKillerFactory.create(injected::add).get();
        assertNotNull(ProxyKiller.shell);
        assertSame(proxyKiller, injected.get(0));
    }

    @Test
    public void injectorRefusesNull() {
        assertThrows(NullPointerException.class,
                () -> ProxyKillerInjector.create(com.b.a.b_2::new).injectMembers(null));
    }

    @Test
    public void killsTheProcessOfTheBinary() throws Exception {
        Path folder = Files.createTempDirectory("proxy");
        // A copy of /bin/sleep, run for 60 seconds below, gives a live process whose executable is
        // the file passed to setBinaryFile.
        Path binary = Files.copy(Path.of("/bin/sleep"), folder.resolve("proxy-binary"), StandardCopyOption.COPY_ATTRIBUTES);
        Process process = new ProcessBuilder(binary.toString(), "60").start();
        ProxyKiller.setBinaryFile(new File(binary.toString()));
        ProxyKiller.killProxyProcess();
        assertFalse(process.isAlive());
    }
}
