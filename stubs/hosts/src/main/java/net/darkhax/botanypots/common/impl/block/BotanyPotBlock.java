/* Stand-in for Botany Pots' BotanyPotBlock, with the terracotta pot and its item registered. */
package net.darkhax.botanypots.common.impl.block;

import net.darkhax.botanypots.common.impl.block.entity.BotanyPotBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class BotanyPotBlock extends Block implements EntityBlock {
    public static final BotanyPotBlock TERRACOTTA = Blocks.register("botanypots:terracotta_botany_pot", new BotanyPotBlock());

    static {
        Items.registerBlock(TERRACOTTA);
    }

    public BotanyPotBlock() {
        super(Properties.of());
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new BotanyPotBlockEntity(pos, state);
    }
}
