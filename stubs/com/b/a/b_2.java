package com.b.a;

/** Stand-in for the library type of ProxyKiller.shell, which nothing calls a member of. */
public class b_2 {
}
