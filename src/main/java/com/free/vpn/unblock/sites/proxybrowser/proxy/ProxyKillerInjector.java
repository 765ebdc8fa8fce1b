/*
 * Member injector that takes a value from its provider and stores it in ProxyKiller's static shell
 * field. The instance passed in is only checked for null, and because the field is static, each
 * injection replaces the value seen by all instances.
 */
package com.free.vpn.unblock.sites.proxybrowser.proxy;

import dagger.MembersInjector;
import javax.inject.Provider;

public final class ProxyKillerInjector
        implements MembersInjector<ProxyKiller> {
    private final Provider<com.b.a.b_2> provider;

    private ProxyKillerInjector(Provider<com.b.a.b_2> provider) {
        assert (provider != null);
        this.provider = provider;
    }

    public static MembersInjector<ProxyKiller> create(Provider<com.b.a.b_2> provider) {
        return new ProxyKillerInjector(provider);
    }

    @Override
    public final void injectMembers(ProxyKiller proxyKiller) {
        if (proxyKiller == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        // Calls the provider on every injection, so whatever the provider returns last is what
        // remains stored.
        ProxyKiller.shell = this.provider.get();
    }
}
