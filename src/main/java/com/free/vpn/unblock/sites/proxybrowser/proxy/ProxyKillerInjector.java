package com.free.vpn.unblock.sites.proxybrowser.proxy;

import dagger.MembersInjector;
import javax.inject.Provider;

public final class ProxyKillerInjector
        implements MembersInjector<ProxyKiller> {
    private final Provider<com.b.a.b_2> provider;

    private ProxyKillerInjector(Provider<com.b.a.b_2> paramProvider) {
        assert (paramProvider != null);
        this.provider = paramProvider;
    }

    public static MembersInjector<ProxyKiller> create(Provider<com.b.a.b_2> paramProvider) {
        return new ProxyKillerInjector(paramProvider);
    }

    @Override
    public final void injectMembers(ProxyKiller paramProxyKiller) {
        if (paramProxyKiller == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        ProxyKiller.shell = this.provider.get();
    }
}
