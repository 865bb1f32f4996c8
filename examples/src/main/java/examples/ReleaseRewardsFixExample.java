package examples;

import com.cobblemon.mod.common.api.types.ElementalTypes;
import com.emperdog.releaserewards.ReleaseRewards;
import com.talmelia.releaserewardsfix.ReleaseRewardsFix;

/**
 * The host's part for releaserewardsfix: NeoForge constructs the mod, then Release Rewards' loader
 * runs its preInit. Run with and without Cobblemon on the class path.
 */
public final class ReleaseRewardsFixExample {
    public static void main(String[] args) {
        new ReleaseRewardsFix();
        ReleaseRewards.preInit();

        if (ReleaseRewards.REWARD_TYPES.isEmpty()) {
            System.out.println("Without Cobblemon: preInit ran to its end.");
            return;
        }
        System.out.println("ElementalTypes initialised on thread " + ElementalTypes.INITIALISED_ON.getName()
                + " (preInit's thread: " + Thread.currentThread().getName() + "), before preInit's body ran: "
                + (ElementalTypes.INITIALISED_AT < ReleaseRewards.preInitBodyStartedAt));
    }
}
