/*
 * Runs the client side of the compat core from start to finish. After the client mod and Voxy
 * start, it registers a protected lamp, a block with a block entity and a framed glass block. A
 * server chunk holding the lamp and four glass blocks is loaded into the client level from a chunk
 * packet, and the lamp's captured mesh is printed. It then renders 24 frames, with the camera 40
 * chunks away on frames 4 to 6. Next it checks which block changes make Voxy ingest a section and
 * what light the chest voxel holds. Finally it meshes two Voxy sections: one of framed glass,
 * through a connected-texture provider whose model reads the level, and one holding the lamp
 * outside the loaded chunks.
 */
package examples;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.HashMap;
import java.util.List;

import me.cortex.voxy.client.core.model.ModelFactory;
import me.cortex.voxy.client.core.model.ModelStore;
import me.cortex.voxy.client.core.rendering.building.BuiltSection;
import me.cortex.voxy.client.core.rendering.building.RenderDataFactory;
import me.cortex.voxy.common.world.WorldEngine;
import me.cortex.voxy.common.world.WorldSection;
import me.cortex.voxy.common.world.other.Mapper;
import me.cortex.voxy.common.world.service.VoxelIngestService;
import me.cortex.voxy.commonImpl.VoxyCommon;
import me.cortex.voxy.commonImpl.WorldIdentifier;
import me.cortex.voxy.compat.core.VoxyCompatCore;
import me.cortex.voxy.compat.core.VoxyCompatCoreClient;
import me.cortex.voxy.compat.core.api.BakeContext;
import me.cortex.voxy.compat.core.api.ConnectedTextureBakeRequest;
import me.cortex.voxy.compat.core.api.ConnectedTextureProvider;
import me.cortex.voxy.compat.core.api.ProtectionMode;
import me.cortex.voxy.compat.core.impl.BakeContextHolder;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.Vec3;

/**
 * The host's part for voxy_compat_core: Fabric starts the client mod, the server sends a chunk,
 * the client renders frames, a block entity appears, the camera ticks, and Voxy meshes LOD
 * sections.
 */
public final class VoxyCompatCoreExample {
    public static void main(String[] args) {
        RenderSystem.initRenderThread();
        new VoxyCompatCoreClient().onInitializeClient();
        System.out.println("voxy.compat.core.loaded=" + System.getProperty("voxy.compat.core.loaded"));
        VoxyCommon.start();

        Block lamp = Blocks.register("example:lamp", new Block(Block.Properties.of()));
        Block chest = Blocks.register("example:chest", new ChestBlock());
        Block glass = Blocks.register("example:framed_glass", new Block(Block.Properties.of()));
        // Protection is set up before any chunk holding the lamp reaches the client level.
        VoxyCompatCore.api().protectedModels().protect(lamp, ProtectionMode.STATIC_CAPTURED_MESH);

        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = new ClientLevel(Level.OVERWORLD);
        minecraft.level = level;

        System.out.println("-- a chunk packet with a lamp at (8, 70, 8)");
        ServerLevel server = new MinecraftServer(new HashMap<>()).overworld();
        BlockPos lampPos = new BlockPos(8, 70, 8);
        server.setBlockAndUpdate(lampPos, lamp.defaultBlockState());
        // The glass row (0..3, 100, 0) lies in chunk (0, 0) with the lamp, so the one packet below
        // carries all five blocks.
        for (int x = 0; x < 4; x++) {
            server.setBlockAndUpdate(new BlockPos(x, 100, 0), glass.defaultBlockState());
        }
        ClientboundLevelChunkPacketData packet = new ClientboundLevelChunkPacketData(server.getChunk(0, 0));
        // Loading the packet into the client level is the step after which the lamp's captured
        // mesh is expected to exist.
        level.getChunkSource().replaceWithPacketData(0, 0, packet.getReadBuffer(), packet.getHeightmaps(), packet.getBlockEntitiesTagsConsumer(0, 0));
        System.out.println("captured mesh of the lamp: " + VoxyCompatCore.api().capturedMeshes().get(Level.OVERWORLD, lampPos)
                .map(mesh -> mesh.vertices().size() + " vertices, " + mesh.layer()).orElse("none"));

        System.out.println("-- frames (render distance " + minecraft.options.getEffectiveRenderDistance() + " chunks)");
        Camera camera = new Camera();
        boolean wasFar = false;
        for (int frame = 1; frame <= 24; frame++) {
            // Frames 4 to 6 put the camera at x = 8 + 16 * 40 = 648, 40 chunks from the lamp;
            // other frames keep it 12 blocks away along z, at (8, 70, 20).
            boolean far = frame >= 4 && frame <= 6;
            camera.setPosition(far ? new Vec3(8 + 16 * 40, 70, 8) : new Vec3(8, 70, 20));
            minecraft.levelRenderer.renderLevel(new DeltaTracker(0), camera);
            int drawn = RenderType.takeVerticesDrawn();
            System.out.println("frame " + frame + (far ? " (camera 40 chunks away)" : " (camera near)") + ": overlay drew " + drawn + " vertices");
            // wasFar is updated only after this check, so it first counts on frame 7; the first
            // near frame after a far trip that draws 0 overlay vertices is reported, and the reset
            // keeps it to one report per trip.
            if (wasFar && !far && drawn == 0) {
                System.out.println("vanilla draws the lamp again from frame " + frame);
                wasFar = false;
            }
            wasFar |= far;
        }

        System.out.println("-- a chest (a block entity) appears at (4, 70, 4), block light 7");
        BlockPos chestPos = new BlockPos(4, 70, 4);
        DataLayer blockLight = new DataLayer();
        // Light data is indexed inside its 16-block section: chestPos (4, 70, 4) is section (0, 4,
        // 0), local (4, 70 & 15 = 6, 4).
        blockLight.set(4, 70 & 15, 4, 7);
        level.getLightEngine().queueSectionData(LightLayer.BLOCK, SectionPos.of(chestPos), blockLight);
        // The stone change comes first, so the print shows whether a block without a block entity
        // makes Voxy ingest level-0 section (0, 70 >> 5 = 2, 0); a null from acquireIfExists
        // prints as not ingested.
        level.setBlockAndUpdate(new BlockPos(5, 70, 4), Blocks.STONE.defaultBlockState());
        WorldEngine world = VoxyCommon.getInstance().getOrCreate(WorldIdentifier.of(level));
        System.out.println("Voxy section after a stone was placed: " + (world.acquireIfExists(0, 0, 2, 0) == null ? "not ingested" : "ingested"));
        level.setBlockAndUpdate(chestPos, chest.defaultBlockState());
        WorldSection ingested = world.acquire(0, 0, 2, 0);
        long[] voxels = ingested._unsafeGetRawDataArray();
        // Voxy sections are 32 blocks wide, so the chest is at local (4, 70 & 31 = 6, 4).
        long chestVoxel = voxels[WorldSection.getIndex(4, 70 & 31, 4)];
        // Non-air voxels are counted over the whole section, and the chest voxel's top 8 bits (>>>
        // 56) are printed as its light.
        System.out.println("Voxy section (0, 2, 0) after the chest: " + java.util.Arrays.stream(voxels).filter(v -> !Mapper.isAir(v)).count()
                + " blocks; at the chest " + world.getMapper().getBlockStateFromBlockId(Mapper.getBlockId(chestVoxel)) + " light " + (chestVoxel >>> 56));
        ingested.release(WorldSection.RELEASE_HINT_POSSIBLE_REUSE);

        camera.tick();
        System.out.println("-- camera tick: depthFar " + camera.getDepthFar());

        System.out.println("-- Voxy meshes the section with four framed glass blocks in a row, (0..3, 100, 0)");
        minecraft.getModelManager().getBlockStateModelSet().register(glass, (random, parts) -> {
            BakeContext context = BakeContextHolder.current();
            // The connected variant looks at the level around the baked block; the base model does not.
            int connections = context == null ? 0 : (context.level().getBlockState(context.pos().offset(-1, 0, 0)).is(glass) ? 1 : 0)
                    | (context.level().getBlockState(context.pos().offset(1, 0, 0)).is(glass) ? 2 : 0);
            // connections is 1 with glass at -x, 2 with glass at +x, 3 with both; u is then 4/16
            // for the base model (no context), 6/16 at x = 0, 7/16 at x = 1 and 2, and 5/16 at x =
            // 3.
            float u = (4 + connections) / 16f;
            parts.add(side -> side == null ? List.of() : List.of(BakedQuad.cubeFace(side, u, 0.5f, u + 1 / 16f, 0.5f + 1 / 16f, ChunkSectionLayer.CUTOUT)));
        });
        VoxyCompatCore.api().connectedTextures().registerProvider(new ConnectedTextureProvider() {
            @Override
            public boolean applies(BlockState state) {
                return state.is(glass);
            }

            @Override
            public boolean matches(BlockState source, BlockState neighbor) {
                return neighbor.is(glass);
            }

            @Override
            public ConnectedTextureBakeRequest createRequest(BlockState state, int connectionMask, int globalX, int globalY, int globalZ,
                                                             BlockState[] neighborhoodStates, int[] neighborhoodBlockIds) {
                System.out.println("  request for (" + globalX + ", " + globalY + ", " + globalZ + ") connection mask " + Integer.toBinaryString(connectionMask));
                // Every call gets a request, a zero mask included, and the bake context carries
                // the client level, which the glass model reads neighbours from.
                return new ConnectedTextureBakeRequest(connectionMask, new BakeContext(minecraft.level, new BlockPos(globalX, globalY, globalZ)));
            }
        });
        // getSectionIndex(100) picks the chunk section holding y = 100; rawIngest gets it at
        // section coordinates (0, 100 >> 4 = 6, 0).
        LevelChunkSection glassSection = level.getChunk(0, 0).getSection(level.getSectionIndex(100));
        VoxelIngestService.rawIngest(WorldIdentifier.of(level), glassSection, 0, 100 >> 4, 0, null, null);
        ModelFactory models = new ModelFactory(world.getMapper(), new ModelStore());
        RenderDataFactory meshing = new RenderDataFactory(world, models);
        // The Voxy section y is 100 >> 5 = 3, and the glass sits at local y 100 & 31 = 4 in it.
        BuiltSection built = mesh(world, meshing, models, 0, 100 >> 5, 0);
        for (int x = 0; x < 4; x++) {
            System.out.println("  framed glass at x=" + x + ": model " + built.modelIdAt(x, 100 & 31, 0)
                    + " (base model " + models.getModelId(world.getMapper().getIdForBlockState(glass.defaultBlockState())) + ")");
        }

        System.out.println("-- Voxy meshes a level-0 section holding a lamp at (1000, 70, 1000), outside the loaded chunks");
        // This section belongs to no loaded chunk. In chunk-section terms, 1000 is section 62
        // (1000 >> 4) at local 8 and y 70 is section 4 at local 6. In Voxy terms it is section
        // (31, 2, 31) at local (8, 6, 8).
        LevelChunkSection farSection = new LevelChunkSection();
        farSection.setBlockState(1000 & 15, 70 & 15, 1000 & 15, lamp.defaultBlockState());
        VoxelIngestService.rawIngest(WorldIdentifier.of(level), farSection, 1000 >> 4, 70 >> 4, 1000 >> 4, null, null);
        BuiltSection farBuilt = mesh(world, meshing, models, 1000 >> 5, 70 >> 5, 1000 >> 5);
        // A model id of 0 shows the protected lamp left out of the level-0 mesh; the second value
        // shows whether the overlay holds a captured mesh for a block that never reached the
        // client level.
        System.out.println("  model in the LOD mesh: " + farBuilt.modelIdAt(1000 & 31, 70 & 31, 1000 & 31) + " (0 = left out); overlay tracks it: "
                + VoxyCompatCore.api().capturedMeshes().get(Level.OVERWORLD, new BlockPos(1000, 70, 1000)).isPresent());
    }

    /** Meshes a level-0 section, baking missing models on the render thread until it succeeds. */
    private static BuiltSection mesh(WorldEngine world, RenderDataFactory meshing, ModelFactory models, int x, int y, int z) {
        // The level is fixed at 0. Each null from generateMesh is followed by processAllThings and
        // another try, and finally releases the section even if meshing throws.
        WorldSection section = world.acquire(0, x, y, z);
        try {
            BuiltSection built;
            while ((built = meshing.generateMesh(section)) == null) {
                models.processAllThings();
            }
            return built;
        } finally {
            section.release(WorldSection.RELEASE_HINT_POSSIBLE_REUSE);
        }
    }

    /**
     * Implementing EntityBlock with a plain BlockEntity gives the chest's position a block entity
     * when it is placed.
     */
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
