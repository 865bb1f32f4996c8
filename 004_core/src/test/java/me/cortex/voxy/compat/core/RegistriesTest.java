/*
 * Checks the lookup rules of the core API's registries: protected models, connected-texture
 * providers, dynamic renderers and model-bake providers. In each one, a predicate or provider that
 * throws is skipped, and the lookup goes on to the next registered entry. Protected models check a
 * block entry before any predicate, while the others stop at the first entry, in registration
 * order, that applies.
 */
package me.cortex.voxy.compat.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import me.cortex.voxy.compat.core.api.ConnectedTextureBakeRequest;
import me.cortex.voxy.compat.core.api.ConnectedTextureProvider;
import me.cortex.voxy.compat.core.api.ModelBakeContext;
import me.cortex.voxy.compat.core.api.ProtectionMode;
import me.cortex.voxy.compat.core.api.VoxyCompatCoreApi;

import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

class RegistriesTest {
    private static final Block A = Blocks.register("test:a", new Block(Block.Properties.of()));
    private static final Block B = Blocks.register("test:b", new Block(Block.Properties.of()));
    private static final Block C = Blocks.register("test:c", new Block(Block.Properties.of()));
    private static final BlockState AIR = Blocks.AIR.defaultBlockState();
    private final VoxyCompatCoreApi api = VoxyCompatCore.api();

    @Test
    void protectedModelsPreferTheBlockEntryThenTheFirstMatchingPredicate() {
        // The throwing predicate is registered first, yet every later lookup still resolves.
        api.protectedModels().protect(state -> { throw new IllegalStateException(); }, ProtectionMode.NEVER_SIMPLIFY);
        api.protectedModels().protect(state -> state.is(A) || state.is(B), ProtectionMode.DYNAMIC_BLOCK_ENTITY);
        api.protectedModels().protect(state -> state.is(B), ProtectionMode.CONNECTED_MODEL);
        // The block entry for A is added last but still wins over the predicate that matches A.
        api.protectedModels().protect(A, ProtectionMode.STATIC_CAPTURED_MESH);

        assertEquals(ProtectionMode.STATIC_CAPTURED_MESH, api.protectedModels().mode(A.defaultBlockState()));
        // B matches both predicates, and the one registered earlier (DYNAMIC_BLOCK_ENTITY) wins.
        assertEquals(ProtectionMode.DYNAMIC_BLOCK_ENTITY, api.protectedModels().mode(B.defaultBlockState()));
        assertFalse(api.protectedModels().isProtected(C.defaultBlockState()));

        // Even a predicate that matches every state leaves air and null unprotected.
        api.protectedModels().protect(state -> true, ProtectionMode.NEVER_SIMPLIFY);
        assertNull(api.protectedModels().mode(AIR));
        assertNull(api.protectedModels().mode(null));
    }

    @Test
    void connectedTexturesAskTheFirstProviderThatAppliesSkippingThrowingOnes() {
        api.connectedTextures().registerProvider(provider(state -> { throw new IllegalStateException(); }, 0));
        api.connectedTextures().registerProvider(provider(state -> state.is(A), 1));
        api.connectedTextures().registerProvider(provider(state -> state.is(A) || state.is(B), 2));

        // A is answered by the key-1 provider, the first one after the throwing provider that
        // applies. The key-2 provider also applies to A but is never asked.
        assertEquals(1, request(A).key());
        // Only the key-2 provider applies to B.
        assertEquals(2, request(B).key());
        // matches delegates to the A provider, which compares blocks: A against A is true and A
        // against C is false.
        assertTrue(api.connectedTextures().matches(A.defaultBlockState(), A.defaultBlockState()));
        assertFalse(api.connectedTextures().matches(A.defaultBlockState(), C.defaultBlockState()));
        // No provider applies to C, so createRequest returns null.
        assertNull(request(C));
        assertFalse(api.connectedTextures().hasProvider(AIR));
    }

    @Test
    void dynamicRenderersAndModelBakeProvidersStopAtTheFirstThatApplies() {
        api.dynamicRenderers().protect(A);
        // The throwing predicate sits between two registrations and does not stop the B lookup.
        api.dynamicRenderers().protect(state -> { throw new IllegalStateException(); });
        api.dynamicRenderers().protect(state -> state.is(B));
        assertTrue(api.dynamicRenderers().isDynamic(A.defaultBlockState()));
        assertTrue(api.dynamicRenderers().isDynamic(B.defaultBlockState()));
        assertFalse(api.dynamicRenderers().isDynamic(C.defaultBlockState()));

        List<String> baked = new ArrayList<>();
        api.modelBakeProviders().registerProvider(context -> { throw new IllegalStateException(); });
        // baked.add returns true, so && false makes this provider log "declines" and then decline.
        api.modelBakeProviders().registerProvider(context -> baked.add("declines") && false);
        api.modelBakeProviders().registerProvider(context -> baked.add("bakes"));
        api.modelBakeProviders().registerProvider(context -> baked.add("too late"));
        ModelBakeContext context = new ModelBakeContext(A.defaultBlockState(), ChunkSectionLayer.SOLID, null, null, BlockPos.ZERO, null, null, null);

        // bake reports true once a provider returns true, so the fourth provider never adds "too
        // late".
        assertTrue(api.modelBakeProviders().bake(context));
        assertEquals(List.of("declines", "bakes"), baked);
    }

    private ConnectedTextureBakeRequest request(Block block) {
        // Passes empty neighbourhood arrays of 27 entries, since the providers built here ignore
        // them.
        return api.connectedTextures().createRequest(block.defaultBlockState(), 0, 0, 0, 0, new BlockState[27], new int[27]);
    }

    /**
     * Builds a provider that applies where the predicate holds, matches neighbours of the same
     * block, and returns a request carrying the given key.
     */
    private static ConnectedTextureProvider provider(Predicate<BlockState> applies, long key) {
        return new ConnectedTextureProvider() {
            @Override
            public boolean applies(BlockState state) {
                return applies.test(state);
            }

            @Override
            public boolean matches(BlockState source, BlockState neighbor) {
                return neighbor.is(source.getBlock());
            }

            @Override
            public ConnectedTextureBakeRequest createRequest(BlockState state, int connectionMask, int globalX, int globalY, int globalZ,
                                                             BlockState[] neighborhoodStates, int[] neighborhoodBlockIds) {
                return new ConnectedTextureBakeRequest(key, null);
            }
        };
    }
}
