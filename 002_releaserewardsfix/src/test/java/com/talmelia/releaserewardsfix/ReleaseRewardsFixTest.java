/*
 * Checks that constructing ReleaseRewardsFix writes its load line to standard error, and that
 * ReleaseRewards.preInit runs after Cobblemon's ElementalTypes has been initialised on the same
 * thread.
 */
package com.talmelia.releaserewardsfix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.api.types.ElementalTypes;
import com.emperdog.releaserewards.ReleaseRewards;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class ReleaseRewardsFixTest {

    @Test
    void constructionLogsItsLine() {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            new ReleaseRewardsFix();
        } finally {
            System.setErr(err);
        }
        assertTrue(log.toString().contains("Release Rewards Fix loaded"), log::toString);
    }

    @Test
    void elementalTypesAreInitialisedOnThisThreadBeforePreInitBody() {
        ReleaseRewards.preInit();

        // Comparing the two timestamps shows the type initialisation finished before the preInit
        // body began.
        assertTrue(ElementalTypes.INITIALISED_AT < ReleaseRewards.preInitBodyStartedAt);
        assertEquals(Thread.currentThread(), ElementalTypes.INITIALISED_ON);
    }
}
