/* Stand-in for Building Gadgets 2's ServerBuildList: one build's queue of blocks and its settings. */
package com.direwolf20.buildinggadgets2.common.events;

import com.direwolf20.buildinggadgets2.util.datatypes.StatePos;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ServerBuildList {
    public enum BuildType { BUILD, EXCHANGE }

    public final Level level;
    public final UUID buildUUID;
    public final Player player;
    public final BuildType buildType;
    public final boolean needItems;
    public final byte renderType;
    public final ItemStack gadget;
    public final BlockPos lookingAt;
    public final ArrayList<StatePos> statePosList = new ArrayList<>();
    public final Set<BlockPos> retryList = new HashSet<>();
    /** The bound inventory; none is bound here. */
    public final BlockPos boundPos = null;

    public ServerBuildList(Level level, UUID buildUUID, Player player, BuildType buildType, boolean needItems,
                           byte renderType, ItemStack gadget, BlockPos lookingAt) {
        this.level = level;
        this.buildUUID = buildUUID;
        this.player = player;
        this.buildType = buildType;
        this.needItems = needItems;
        this.renderType = renderType;
        this.gadget = gadget;
        this.lookingAt = lookingAt;
    }

    /** The side of the bound inventory. */
    public Direction getDirection() {
        return null;
    }
}
