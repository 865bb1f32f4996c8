/*
 * Exercises the compat core's client hooks. The client entrypoint sets a system property,
 * Camera.tick raises the far plane to match the render distance, and block changes in a
 * ClientLevel forward their section to Voxy's WorldEngine. The helpers read a raw voxel from a
 * 32-block WorldSection and map its block id back to a state.
 */
package me.cortex.voxy.compat.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import me.cortex.voxy.common.world.WorldEngine;
import me.cortex.voxy.common.world.WorldSection;
import me.cortex.voxy.common.world.other.Mapper;
import me.cortex.voxy.commonImpl.VoxyCommon;
import me.cortex.voxy.commonImpl.WorldIdentifier;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.DataLayer;

import org.junit.jupiter.api.Test;

class ClientHooksTest {
    private static final Block CHEST = Blocks.register("test:chest", new ChestBlock());

    @Test
    void clientEntrypointMarksTheCoreLoaded() {
        new VoxyCompatCoreClient().onInitializeClient();

        assertEquals("true", System.getProperty("voxy.compat.core.loaded"));
    }

    @Test
    void cameraTickRaisesTheFarPlaneButNeverLowersIt() {
        Camera camera = new Camera();
        camera.tick();
        // At a render distance of 12, 12*16*4 = 768 is below 65536, so the far plane stays at the
        // 65536 floor.
        assertEquals(65536.0F, camera.getDepthFar());

        Minecraft.getInstance().options.renderDistance = 2000;
        camera.tick();
        // 2000 chunks * 16 blocks * 4 = 128000, which is above the floor, so the far plane rises
        // to it.
        assertEquals(2000 * 16 * 4.0F, camera.getDepthFar());
        // The Minecraft instance is shared, so the render distance is set back to 12 for other
        // tests.
        Minecraft.getInstance().options.renderDistance = 12;
    }

    @Test
    void aSectionReachesVoxyWithItsLightOnlyWhenABlockEntityAppearsOrDisappears() {
        VoxyCommon.start();
        ClientLevel level = new ClientLevel(Level.OVERWORLD);
        level.getChunk(0, 0);
        BlockPos chest = new BlockPos(1, 66, 3);
        DataLayer skyLight = new DataLayer();
        // Sets sky light 9 at local section coordinates (1, 66 & 15 = 2, 3), which is the chest's
        // position.
        skyLight.set(1, 66 & 15, 3, 9);
        level.getLightEngine().queueSectionData(LightLayer.SKY, SectionPos.of(chest), skyLight);
        WorldEngine world = VoxyCommon.getInstance().getOrCreate(WorldIdentifier.of(level));

        level.setBlockAndUpdate(new BlockPos(2, 66, 3), Blocks.STONE.defaultBlockState());
        // A stone block with no block entity does not make the section at level 0, (0, 66>>5 = 2,
        // 0), exist in Voxy.
        assertNull(world.acquireIfExists(0, 0, 2, 0));

        level.setBlockAndUpdate(chest, CHEST.defaultBlockState());
        assertEquals(CHEST.defaultBlockState(), voxelState(world, chest));
        // The top byte of the voxel long carries the light, and 9 << 4 = 144 means sky light 9
        // sits in its upper nibble.
        assertEquals(9 << 4, voxel(world, chest) >>> 56);
        // The stone placed earlier now shows up as well, because the whole section was sent when
        // the chest appeared.
        assertEquals(Blocks.STONE.defaultBlockState(), voxelState(world, new BlockPos(2, 66, 3)));

        level.setBlockAndUpdate(new BlockPos(4, 66, 3), Blocks.STONE.defaultBlockState());
        // Stone added after the chest changes no block entity, so Voxy still holds air there.
        assertEquals(Blocks.AIR.defaultBlockState(), voxelState(world, new BlockPos(4, 66, 3)));

        level.setBlockAndUpdate(chest, Blocks.AIR.defaultBlockState());
        assertEquals(Blocks.AIR.defaultBlockState(), voxelState(world, chest));
        // Removing the chest sends the section again, and this time the later stone is included.
        assertEquals(Blocks.STONE.defaultBlockState(), voxelState(world, new BlockPos(4, 66, 3)));
    }

    private static long voxel(WorldEngine world, BlockPos pos) {
        // Section coordinates at level 0 are block coordinates >> 5, and the index uses the low
        // five bits of each axis.
        WorldSection section = world.acquire(0, pos.getX() >> 5, pos.getY() >> 5, pos.getZ() >> 5);
        try {
            return section._unsafeGetRawDataArray()[WorldSection.getIndex(pos.getX() & 31, pos.getY() & 31, pos.getZ() & 31)];
        } finally {
            // Releasing in finally keeps the section's acquire count balanced even if reading
            // fails.
            section.release(WorldSection.RELEASE_HINT_POSSIBLE_REUSE);
        }
    }

    private static BlockState voxelState(WorldEngine world, BlockPos pos) {
        return world.getMapper().getBlockStateFromBlockId(Mapper.getBlockId(voxel(world, pos)));
    }

    private static final class ChestBlock extends Block implements EntityBlock {
        ChestBlock() {
            super(Properties.of());
        }

        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            return new BlockEntity(pos, state);
        }
    }
}
