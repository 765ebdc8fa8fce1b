package com.free.vpn.unblock.sites.proxybrowser.proxy;

public final class ProxyKillerFactory
        implements a.a.a_2 {
    private final a.a_2 provider;

    private ProxyKillerFactory(a.a_2 paramProvider) {
        assert (paramProvider != null);
        this.provider = paramProvider;
    }

    public static a.a.a_2 create(a.a_2 paramProvider) {
        return new ProxyKillerFactory(paramProvider);
    }

    @Override
    public final Object a() {
        ProxyKiller localProxyKiller = new ProxyKiller();
        this.provider.a(localProxyKiller);
        return localProxyKiller;
    }
}
