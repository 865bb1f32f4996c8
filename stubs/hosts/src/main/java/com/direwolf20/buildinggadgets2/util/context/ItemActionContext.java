/* Stand-in for Building Gadgets 2's ItemActionContext: where and by whom a gadget was used. */
package com.direwolf20.buildinggadgets2.util.context;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public record ItemActionContext(BlockPos pos, Player player, Level level) {
}
