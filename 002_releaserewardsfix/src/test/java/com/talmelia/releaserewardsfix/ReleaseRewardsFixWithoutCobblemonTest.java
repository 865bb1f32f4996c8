/*
 * Checks that ReleaseRewards.preInit still runs its body when Cobblemon's ElementalTypes class
 * cannot be loaded.
 */
package com.talmelia.releaserewardsfix;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.emperdog.releaserewards.ReleaseRewards;

import org.junit.jupiter.api.Test;

class ReleaseRewardsFixWithoutCobblemonTest {

    @Test
    void preInitStillRunsWithoutCobblemon() throws Exception {
        // This first confirms that the class really is absent, so the test means something.
        assertThrows(ClassNotFoundException.class,
                () -> Class.forName("com.cobblemon.mod.common.api.types.ElementalTypes"));

        ReleaseRewards.preInit();

        assertTrue(ReleaseRewards.preInitBodyStartedAt > 0);
    }
}
