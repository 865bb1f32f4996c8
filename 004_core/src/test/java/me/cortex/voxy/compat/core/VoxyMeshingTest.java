/*
 * Checks that Voxy's section meshing uses the compat core's connected-texture and protected-model
 * hooks. One static setup registers two things. The first is a glass model that reads its baked
 * position from BakeContextHolder and fails at FAILING_Z. The second is a provider that records
 * each connection mask and asks for a variant bake only when the mask is nonzero. Each test writes
 * voxels with put, then meshes with mesh, which retries generateMesh while ModelFactory bakes what
 * is missing. MASKS and VARIANT_BAKES are static and shared by all tests, so each test clears the
 * list it asserts on before writing.
 */
package me.cortex.voxy.compat.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;

import me.cortex.voxy.client.core.model.ModelFactory;
import me.cortex.voxy.client.core.model.ModelStore;
import me.cortex.voxy.client.core.rendering.building.BuiltSection;
import me.cortex.voxy.client.core.rendering.building.RenderDataFactory;
import me.cortex.voxy.common.world.WorldEngine;
import me.cortex.voxy.common.world.WorldSection;
import me.cortex.voxy.common.world.other.Mapper;
import me.cortex.voxy.compat.core.api.BakeContext;
import me.cortex.voxy.compat.core.api.ConnectedTextureBakeRequest;
import me.cortex.voxy.compat.core.api.ConnectedTextureProvider;
import me.cortex.voxy.compat.core.api.ProtectionMode;
import me.cortex.voxy.compat.core.impl.BakeContextHolder;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Voxy's section meshing with the woven RenderDataFactory and ModelFactory. */
class VoxyMeshingTest {
    /**
     * GLASS takes the connected-texture path and LAMP is protected in registerModelsAndProvider;
     * both are registered once, when the class loads.
     */
    private static final Block GLASS = Blocks.register("test:glass", new Block(Block.Properties.of()));
    private static final Block LAMP = Blocks.register("test:lamp", new Block(Block.Properties.of()));
    /** Variant bakes at this z fail. */
    private static final int FAILING_Z = 30;
    /**
     * Every connectionMask passed to createRequest, in call order, including zero masks for which
     * no request is made.
     */
    private static final List<Integer> MASKS = new ArrayList<>();
    /**
     * Positions of GLASS bakes that had a bake context, in bake order; a failing bake is added
     * before it throws, so it appears too.
     */
    private static final List<BlockPos> VARIANT_BAKES = new ArrayList<>();
    /**
     * JUnit makes a new instance for each test method by default, so each test starts with an
     * empty world and a model factory with nothing baked.
     */
    private final WorldEngine world = new WorldEngine();
    private final ModelFactory models = new ModelFactory(world.getMapper(), new ModelStore());
    private final RenderDataFactory meshing = new RenderDataFactory(world, models);

    @BeforeAll
    static void registerModelsAndProvider() {
        RenderSystem.initRenderThread();
        Minecraft.getInstance().level = new ClientLevel(Level.OVERWORLD);
        // Protected before any test meshes, so LAMP voxels meshed in any test fall under
        // STATIC_CAPTURED_MESH.
        VoxyCompatCore.api().protectedModels().protect(LAMP, ProtectionMode.STATIC_CAPTURED_MESH);
        // The variant's texture comes from the baked position, which only the bake context tells.
        Minecraft.getInstance().getModelManager().getBlockStateModelSet().register(GLASS, (random, parts) -> {
            BakeContext context = BakeContextHolder.current();
            if (context != null) {
                VARIANT_BAKES.add(context.pos());
                if (context.pos().getZ() == FAILING_Z) {
                    throw new IllegalStateException("variant bake failed");
                }
            }
            // A base bake (no context) gets u = 0; a variant gets u from x: x = 1 gives (1 + 1) /
            // 16 = 0.125, and x = 15 wraps to (0 + 1) / 16, the same as x = 0.
            float u = context == null ? 0 : (context.pos().getX() % 15 + 1) / 16f;
            parts.add(side -> side == null ? List.of() : List.of(BakedQuad.cubeFace(side, u, 0, u + 1 / 16f, 1 / 16f, ChunkSectionLayer.CUTOUT)));
        });
        VoxyCompatCore.api().connectedTextures().registerProvider(new ConnectedTextureProvider() {
            @Override
            public boolean applies(BlockState state) {
                return state.is(GLASS);
            }

            @Override
            public boolean matches(BlockState source, BlockState neighbor) {
                return neighbor.is(GLASS);
            }

            @Override
            public ConnectedTextureBakeRequest createRequest(BlockState state, int connectionMask, int globalX, int globalY, int globalZ,
                                                             BlockState[] neighborhoodStates, int[] neighborhoodBlockIds) {
                MASKS.add(connectionMask);
                // A zero mask means no matching neighbour, so null keeps the block on its base
                // model; the request carries a null level because this model reads only pos.
                return connectionMask == 0 ? null
                        : new ConnectedTextureBakeRequest(connectionMask, new BakeContext(null, new BlockPos(globalX, globalY, globalZ)));
            }
        });
    }

    @Test
    void connectedBlocksGetTheVariantModelThatTheirRequestBakes() {
        VARIANT_BAKES.clear();
        // Three glass blocks in a row give three masks: x = 0 has only a +x neighbour, x = 1 both,
        // x = 2 only -x, so three variants are expected, baked in x order.
        for (int x = 0; x < 3; x++) {
            put(0, x, 4, 0, GLASS);
        }

        BuiltSection built = mesh(0, 0, 0, 0);

        int base = models.getModelId(world.getMapper().getIdForBlockState(GLASS.defaultBlockState()));
        List<Integer> variants = List.of(built.modelIdAt(0, 4, 0), built.modelIdAt(1, 4, 0), built.modelIdAt(2, 4, 0));
        assertEquals(3, variants.stream().distinct().count());
        // Ids of 0 or below and the base id are excluded, so each block must have got a variant
        // model of its own.
        assertTrue(variants.stream().noneMatch(id -> id == base || id <= 0));
        assertEquals(List.of(new BlockPos(0, 4, 0), new BlockPos(1, 4, 0), new BlockPos(2, 4, 0)), VARIANT_BAKES);
    }

    @Test
    void requestsAreBakedOncePerKeyAndFallBackToTheBaseModel() {
        VARIANT_BAKES.clear();
        // 10 and 14 each have only a +x neighbour and 11 and 15 only a -x one, so the pairs share
        // masks; (20, 4, 10) has none; the two FAILING_Z blocks touch along y and get different
        // masks.
        put(0, 10, 4, 20, GLASS);
        put(0, 11, 4, 20, GLASS);
        put(0, 14, 4, 20, GLASS);
        put(0, 15, 4, 20, GLASS);
        put(0, 20, 4, 10, GLASS);
        put(0, 10, 4, FAILING_Z, GLASS);
        put(0, 10, 5, FAILING_Z, GLASS);

        BuiltSection built = mesh(0, 0, 0, 0);

        int base = models.getModelId(world.getMapper().getIdForBlockState(GLASS.defaultBlockState()));
        assertEquals(built.modelIdAt(10, 4, 20), built.modelIdAt(14, 4, 20));
        assertEquals(built.modelIdAt(11, 4, 20), built.modelIdAt(15, 4, 20));
        // Only the first block of each mask is baked, with its own position; 14 and 15 reuse the
        // models of 10 and 11, and both FAILING_Z bakes run and throw.
        assertEquals(List.of(new BlockPos(10, 4, 20), new BlockPos(11, 4, 20), new BlockPos(10, 4, FAILING_Z), new BlockPos(10, 5, FAILING_Z)),
                VARIANT_BAKES);
        // A zero mask and a failed bake both leave the base model in place.
        assertEquals(base, built.modelIdAt(20, 4, 10));
        assertEquals(base, built.modelIdAt(10, 4, FAILING_Z));
        assertEquals(base, built.modelIdAt(10, 5, FAILING_Z));
    }

    @Test
    void theConnectionMaskHasOneBitPerNeighbourAcrossSectionFaces() {
        MASKS.clear();
        // (31, 10, 10) sits on section 0's +x face; (32, 10, 10) and (32, 11, 11) lie in section x
        // = 1 (32 >> 5 = 1), so two of its three neighbours are read across the face.
        put(0, 31, 10, 10, GLASS);
        put(0, 32, 10, 10, GLASS);
        put(0, 30, 9, 9, GLASS);
        put(0, 32, 11, 11, GLASS);

        mesh(0, 0, 0, 0);

        // The assertion expects the (-1, -1, -1) neighbour on bit 0, the +x neighbour on bit 13
        // and the (+1, +1, +1) neighbour on bit 25, and relies on the mask for (31, 10, 10) being
        // the last one recorded.
        assertEquals(1 | 1 << 13 | 1 << 25, MASKS.get(MASKS.size() - 1));
    }

    @Test
    void overlayBlocksLeaveTheLevelZeroMeshWhileCoarserLevelsMeshThemAndScanLevelZero() {
        // (69, 5, 69) falls in level-0 section (2, 0, 2) at local (5, 5, 5); model id 0 there
        // means the lamp is left out of the mesh, while its captured mesh is expected to exist.
        put(0, 69, 5, 69, LAMP);
        assertEquals(0, mesh(0, 2, 0, 2).modelIdAt(5, 5, 5));
        assertTrue(VoxyCompatCore.api().capturedMeshes().get(Level.OVERWORLD, new BlockPos(69, 5, 69)).isPresent());

        // Level-1 voxel (100, 5, 100) covers level-0 (200..201, 10..11, 200..201), and level-1
        // section (3, 0, 3) spans level-0 x and z 192..255, so meshing it should mesh the lamp and
        // record the level-0 lamp at (200, 10, 200).
        put(0, 200, 10, 200, LAMP);
        put(1, 100, 5, 100, LAMP);
        assertNotEquals(0, mesh(1, 3, 0, 3).modelIdAt(4, 5, 4));
        assertTrue(VoxyCompatCore.api().capturedMeshes().get(Level.OVERWORLD, new BlockPos(200, 10, 200)).isPresent());
    }

    /** Writes a voxel at level lvl, in that level's voxel coordinates. */
    private void put(int lvl, int x, int y, int z, Block block) {
        // Coordinates split into section (x >> 5) and local (x & 31): x = 32 goes to section 1,
        // local 0.
        WorldSection section = world.acquire(lvl, x >> 5, y >> 5, z >> 5);
        section._unsafeGetRawDataArray()[WorldSection.getIndex(x & 31, y & 31, z & 31)] =
                Mapper.composeMappingId(0xF0, world.getMapper().getIdForBlockState(block.defaultBlockState()), 0);
        section.release(WorldSection.RELEASE_HINT_POSSIBLE_REUSE);
    }

    /** Meshes a section, baking missing models until it succeeds. */
    private BuiltSection mesh(int lvl, int x, int y, int z) {
        WorldSection section = world.acquire(lvl, x, y, z);
        try {
            BuiltSection built;
            // Each null result is followed by processAllThings and another try.
            while ((built = meshing.generateMesh(section)) == null) {
                models.processAllThings();
            }
            return built;
        } finally {
            section.release(WorldSection.RELEASE_HINT_POSSIBLE_REUSE);
        }
    }
}
