/*
 * Declares the NeoForge mod entry class; its constructor only logs one line when the loader
 * creates it.
 */
package com.talmelia.releaserewardsfix;

import com.mojang.logging.LogUtils;

import net.neoforged.fml.common.Mod;

import org.slf4j.Logger;

@Mod(ReleaseRewardsFix.MOD_ID)
public class ReleaseRewardsFix {

    public static final String MOD_ID = "releaserewardsfix";
    private static final Logger LOGGER = LogUtils.getLogger();

    public ReleaseRewardsFix() {
        LOGGER.info("Release Rewards Fix loaded (Cobblemon/releaserewards class-init deadlock guard).");
    }
}
