/* Stand-in for Botany Pots' BotanyPotBlockEntity. */
package net.darkhax.botanypots.common.impl.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class BotanyPotBlockEntity extends AbstractBotanyPotBlockEntity {
    public BotanyPotBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }
}
