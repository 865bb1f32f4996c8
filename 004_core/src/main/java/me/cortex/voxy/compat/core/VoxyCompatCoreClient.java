/*
 * A Fabric client entry point that, when the client initializes, sets the JVM system property
 * voxy.compat.core.loaded to "true" and logs one info line.
 */
package me.cortex.voxy.compat.core;

import net.fabricmc.api.ClientModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class VoxyCompatCoreClient implements ClientModInitializer {
    public static final String MOD_ID = "voxy_compat_core";
    private static final Logger LOGGER = LoggerFactory.getLogger("Voxy Compatibility Core");

    @Override
    public void onInitializeClient() {
        // Any code in the same JVM can read a system property without referring to this
        // initializer class.
        System.setProperty("voxy.compat.core.loaded", "true");
        LOGGER.info("Enabled Voxy compatibility core hooks.");
    }
}
