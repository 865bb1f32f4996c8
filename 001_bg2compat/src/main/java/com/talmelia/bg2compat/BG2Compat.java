/*
 * Mod entry point that registers a copy handler in the shared registry for each supported mod that
 * is loaded. Later copy scans look these handlers up, so a block from an absent mod simply has no
 * handler.
 */
package com.talmelia.bg2compat;

import com.talmelia.bg2compat.ae2.AE2CableBusHandler;
import com.talmelia.bg2compat.api.CopyHandlerRegistry;
import com.talmelia.bg2compat.botanypots.BotanyPotsHandler;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod(BG2Compat.MODID)
public class BG2Compat {
    public static final String MODID = "bg2compat";
    public static final Logger LOGGER = LoggerFactory.getLogger(MODID);

    public BG2Compat(IEventBus modEventBus) {
        // Register copy handlers only for the mods that are actually present.
        ModList mods = ModList.get();

        if (mods.isLoaded("ae2")) {
            // The registry returns the first matching handler, so handlers registered earlier win
            // when more than one matches a block.
            CopyHandlerRegistry.register(new AE2CableBusHandler());
            LOGGER.info("Registered AE2 cable bus copy handler");
        }

        if (mods.isLoaded("botanypots")) {
            CopyHandlerRegistry.register(new BotanyPotsHandler());
            LOGGER.info("Registered Botany Pots copy handler");
        }
    }
}
