/*
 * Gives each thread its own slot for a BakeContext. current returns null when nothing is set on
 * the calling thread, and clear removes the entry so the thread keeps no stale context.
 */
package me.cortex.voxy.compat.core.impl;

import me.cortex.voxy.compat.core.api.BakeContext;

public final class BakeContextHolder {
    private static final ThreadLocal<BakeContext> CURRENT = new ThreadLocal<>();

    private BakeContextHolder() {
    }

    public static BakeContext current() {
        return CURRENT.get();
    }

    public static void set(BakeContext context) {
        CURRENT.set(context);
    }

    public static void clear() {
        CURRENT.remove();
    }
}
