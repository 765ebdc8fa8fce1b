package com.free.vpn.unblock.sites.proxybrowser.proxy;

import dagger.MembersInjector;
import dagger.internal.Factory;

public final class ProxyKillerFactory
        implements Factory {
    private final MembersInjector provider;

    private ProxyKillerFactory(MembersInjector paramProvider) {
        assert (paramProvider != null);
        this.provider = paramProvider;
    }

    public static Factory create(MembersInjector paramProvider) {
        return new ProxyKillerFactory(paramProvider);
    }

    @Override
    public final Object get() {
        ProxyKiller localProxyKiller = new ProxyKiller();
        this.provider.injectMembers(localProxyKiller);
        return localProxyKiller;
    }
}
