/*
 * Factory that creates a ProxyKiller and then runs the member injector on it before handing it
 * out. The injector is supplied once through create and reused for every instance.
 */
package com.free.vpn.unblock.sites.proxybrowser.proxy;

import dagger.MembersInjector;
import dagger.internal.Factory;

public final class ProxyKillerFactory
        implements Factory<ProxyKiller> {
    private final MembersInjector<ProxyKiller> membersInjector;

    private ProxyKillerFactory(MembersInjector<ProxyKiller> membersInjector) {
        // Checked only when assertions are enabled; otherwise a null injector is not detected
        // until get is called.
        assert (membersInjector != null);
        this.membersInjector = membersInjector;
    }

    public static Factory<ProxyKiller> create(MembersInjector<ProxyKiller> membersInjector) {
        return new ProxyKillerFactory(membersInjector);
    }

    @Override
    public final ProxyKiller get() {
        ProxyKiller proxyKiller = new ProxyKiller();
        // Injection runs before the instance is returned, so the static shell field is set by the
        // time the caller holds the object.
        this.membersInjector.injectMembers(proxyKiller);
        return proxyKiller;
    }
}
