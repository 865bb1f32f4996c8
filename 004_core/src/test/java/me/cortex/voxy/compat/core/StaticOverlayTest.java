/*
 * Exercises the static overlay through the chunk, level and renderer hooks. CapturedMeshRegistry
 * keeps captured meshes per dimension and position, and they are filled by explicit capture, by
 * chunk packet load and by block changes. Blocks are marked with a ProtectionMode: LAMP uses
 * captured meshes, PIPE is never simplified and FRAME is a connected model. frames() renders with
 * the camera at a chosen spot and records the vertices drawn on each frame, so a test can see when
 * the overlay draws a block in place of vanilla rendering.
 */
package me.cortex.voxy.compat.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.cortex.voxy.compat.core.api.CaptureReason;
import me.cortex.voxy.compat.core.api.CapturedMeshRegistry;
import me.cortex.voxy.compat.core.api.ProtectionMode;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The static overlay through the woven chunk, level and renderer hooks. */
class StaticOverlayTest {
    private static final Block LAMP = Blocks.register("test:lamp", new Block(Block.Properties.of()));
    private static final Block PIPE = Blocks.register("test:pipe", new Block(Block.Properties.of()));
    private static final Block FRAME = Blocks.register("test:frame", new Block(Block.Properties.of()));
    /**
     * NEAR lies inside chunk (0,0), where the test blocks are.
     */
    private static final Vec3 NEAR = new Vec3(8, 70, 20);
    /**
     * FAR is 40 chunks (640 blocks) along x, beyond vanilla range for chunk (0,0).
     */
    private static final Vec3 FAR = new Vec3(8 + 16 * 40, 70, 8);
    private static final CapturedMeshRegistry MESHES = VoxyCompatCore.api().capturedMeshes();
    private final ClientLevel level = new ClientLevel(Level.OVERWORLD);
    private final Camera camera = new Camera();

    @BeforeAll
    static void protectBlocks() {
        VoxyCompatCore.api().protectedModels().protect(LAMP, ProtectionMode.STATIC_CAPTURED_MESH);
        VoxyCompatCore.api().protectedModels().protect(PIPE, ProtectionMode.NEVER_SIMPLIFY);
        VoxyCompatCore.api().protectedModels().protect(FRAME, ProtectionMode.CONNECTED_MODEL);
    }

    StaticOverlayTest() {
        // Points the client at this test's level, so the renderer and the hooks read from it.
        Minecraft.getInstance().level = level;
    }

    @Test
    void capturedMeshesAreKeptPerDimensionUntilInvalidated() {
        BlockPos pos = new BlockPos(3, 64, 3);
        MESHES.capture(level, pos, Blocks.STONE.defaultBlockState(), CaptureReason.EXPLICIT);

        // A captured stone cube has 24 vertices: 6 faces with 4 each.
        assertEquals(24, MESHES.get(Level.OVERWORLD, pos).orElseThrow().vertices().size());
        // The same position in another dimension has no mesh.
        assertTrue(MESHES.get(ResourceKey.create("dimension", "minecraft:the_nether"), pos).isEmpty());
        MESHES.invalidate(Level.OVERWORLD, pos);
        assertTrue(MESHES.get(Level.OVERWORLD, pos).isEmpty());
    }

    @Test
    void aSentBlockIsDrawnBeyondVanillaRangeAndHandedBackAfterTheStableFrames() {
        ServerLevel server = new MinecraftServer(new HashMap<>()).overworld();
        server.setBlockAndUpdate(new BlockPos(8, 70, 8), LAMP.defaultBlockState());
        // Sending the server chunk as a packet into the client level is the path that captures the
        // lamp.
        ClientboundLevelChunkPacketData packet = new ClientboundLevelChunkPacketData(server.getChunk(0, 0));
        level.getChunkSource().replaceWithPacketData(0, 0, packet.getReadBuffer(), packet.getHeightmaps(), packet.getBlockEntitiesTagsConsumer(0, 0));

        assertTrue(MESHES.get(Level.OVERWORLD, new BlockPos(8, 70, 8)).isPresent());
        // Near the block, vanilla draws it and the overlay draws nothing.
        assertEquals(List.of(0), frames(NEAR, 1));
        // Far away, the overlay draws the 24-vertex lamp mesh on every frame.
        assertEquals(List.of(24, 24), frames(FAR, 2));
        List<Integer> back = frames(NEAR, 14);
        // Back near, the overlay keeps drawing for twelve frames, then stops and leaves the block
        // to vanilla.
        assertEquals(List.of(24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 0, 0), back);
    }

    @Test
    void blockChangesTrackOverlayModesOnlyAndAnUnloadedChunkStaysWithTheOverlay() {
        level.getChunk(0, 0);
        BlockPos lamp = new BlockPos(1, 64, 1);
        BlockPos pipe = new BlockPos(2, 64, 1);
        BlockPos frame = new BlockPos(3, 64, 1);
        level.setBlockAndUpdate(lamp, LAMP.defaultBlockState());
        level.setBlockAndUpdate(pipe, PIPE.defaultBlockState());
        level.setBlockAndUpdate(frame, FRAME.defaultBlockState());

        assertTrue(MESHES.get(Level.OVERWORLD, lamp).isPresent());
        assertTrue(MESHES.get(Level.OVERWORLD, pipe).isPresent());
        // The FRAME block's connected-model mode gets no captured mesh when it is placed.
        assertTrue(MESHES.get(Level.OVERWORLD, frame).isEmpty());
        level.setBlockAndUpdate(lamp, Blocks.AIR.defaultBlockState());
        // Replacing the lamp with air drops its mesh.
        assertTrue(MESHES.get(Level.OVERWORLD, lamp).isEmpty());

        level.setBlockAndUpdate(pipe, Blocks.AIR.defaultBlockState());
        // Captures a lamp at x 40, in chunk 2, which this level never loaded.
        MESHES.capture(level, new BlockPos(40, 64, 1), LAMP.defaultBlockState(), CaptureReason.EXPLICIT);
        // With the pipe removed, each frame draws 24 vertices, the count of a single cube, from
        // the overlay even at NEAR.
        assertEquals(List.of(24, 24, 24), frames(NEAR, 3));
    }

    /**
     * Sets the camera once, then renders count frames, recording the vertex count reported after
     * each one.
     */
    private List<Integer> frames(Vec3 cameraPosition, int count) {
        List<Integer> drawn = new ArrayList<>();
        camera.setPosition(cameraPosition);
        for (int i = 0; i < count; i++) {
            Minecraft.getInstance().levelRenderer.renderLevel(new DeltaTracker(0), camera);
            drawn.add(RenderType.takeVerticesDrawn());
        }
        return drawn;
    }
}
