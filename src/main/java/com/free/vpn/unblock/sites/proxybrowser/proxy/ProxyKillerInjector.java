package com.free.vpn.unblock.sites.proxybrowser.proxy;

public final class ProxyKillerInjector
        implements a.a_2<ProxyKiller> {
    private final c.a.a_2<com.b.a.b_2> provider;

    private ProxyKillerInjector(c.a.a_2<com.b.a.b_2> paramProvider) {
        assert (paramProvider != null);
        this.provider = paramProvider;
    }

    public static a.a_2<ProxyKiller> create(c.a.a_2<com.b.a.b_2> paramProvider) {
        return new ProxyKillerInjector(paramProvider);
    }

    @Override
    public final void a(ProxyKiller paramProxyKiller) {
        if (paramProxyKiller == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        ProxyKiller.shell = (com.b.a.b_2) this.provider.a();
    }
}
