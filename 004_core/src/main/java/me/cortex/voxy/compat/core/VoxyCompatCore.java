/*
 * Holds one process-wide VoxyCompatCoreApi, built when this class is first loaded, and returns
 * that same object from every call to api().
 */
package me.cortex.voxy.compat.core;

import me.cortex.voxy.compat.core.api.VoxyCompatCoreApi;
import me.cortex.voxy.compat.core.impl.VoxyCompatCoreImpl;

public final class VoxyCompatCore {
    private static final VoxyCompatCoreApi API = new VoxyCompatCoreImpl();

    private VoxyCompatCore() {
    }

    public static VoxyCompatCoreApi api() {
        return API;
    }
}
