/*
 * Stand-in for Release Rewards' main class: its preInit registers the reward types it hands out
 * per Cobblemon elemental type, which touches ElementalTypes when Cobblemon is installed.
 */
package com.emperdog.releaserewards;

import com.cobblemon.mod.common.api.types.ElementalTypes;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReleaseRewards {
    private static final Logger LOGGER = LoggerFactory.getLogger(ReleaseRewards.class);
    public static final List<String> REWARD_TYPES = new ArrayList<>();
    /** When the body of preInit began, after anything injected at its head. */
    public static long preInitBodyStartedAt;

    public static void preInit() {
        preInitBodyStartedAt = System.nanoTime();
        try {
            REWARD_TYPES.addAll(ElementalTypes.all());
        } catch (NoClassDefFoundError cobblemonAbsent) {
            LOGGER.warn("Cobblemon is not installed; no type rewards");
        }
        LOGGER.info("Release Rewards preInit done, {} type rewards", REWARD_TYPES.size());
    }
}
