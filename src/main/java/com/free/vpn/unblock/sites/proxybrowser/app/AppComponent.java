/*
 * Holds one member injector for ProxyKiller, built from a constructor reference to com.b.a.b_2;
 * inject passes a ProxyKiller through that injector.
 */
package com.free.vpn.unblock.sites.proxybrowser.app;

import com.free.vpn.unblock.sites.proxybrowser.proxy.ProxyKiller;
import com.free.vpn.unblock.sites.proxybrowser.proxy.ProxyKillerInjector;

import dagger.MembersInjector;

public final class AppComponent {
    private final MembersInjector<ProxyKiller> proxyKillerMembersInjector =
            ProxyKillerInjector.create(com.b.a.b_2::new);

    public void inject(ProxyKiller proxyKiller) {
        proxyKillerMembersInjector.injectMembers(proxyKiller);
    }
}
