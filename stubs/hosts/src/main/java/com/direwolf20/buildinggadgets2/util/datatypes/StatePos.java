/* Stand-in for Building Gadgets 2's StatePos: a block state at a copy-relative position. */
package com.direwolf20.buildinggadgets2.util.datatypes;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class StatePos {
    public final BlockState state;
    public final BlockPos pos;

    public StatePos(BlockState state, BlockPos pos) {
        this.state = state;
        this.pos = pos;
    }
}
