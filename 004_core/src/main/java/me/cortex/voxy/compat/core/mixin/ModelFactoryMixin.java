/*
 * Extends Voxy's model factory so that blocks with connected-texture rules can get extra LOD
 * models that depend on their neighbours. A caller passes a block id, connection mask, position
 * and neighbour ids; the addon API turns these into a request whose key indexes a cache of model
 * ids. On a miss the variant is baked on the caller's thread with a separate software bakery into
 * native scratch memory, split into per-face texture data, and handed to the factory's
 * processTextureBakeResult under a synthetic block id counted down from 0xFFFFF. A lock held
 * across processAllThings keeps those bakes from overlapping the factory's own processing. A
 * queued path instead pushes a BlockBake onto the factory's bake queue, and the processModelResult
 * hooks publish its BakeContext through BakeContextHolder while it is processed.
 */
package me.cortex.voxy.compat.core.mixin;

import com.mojang.blaze3d.systems.RenderSystem;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.locks.ReentrantLock;

import me.cortex.voxy.client.core.model.ColourDepthTextureData;
import me.cortex.voxy.client.core.model.ModelFactory;
import me.cortex.voxy.client.core.model.ModelStore;
import me.cortex.voxy.client.core.model.bakery.SoftwareModelTextureBakery;
import me.cortex.voxy.common.Logger;
import me.cortex.voxy.common.world.other.Mapper;
import me.cortex.voxy.compat.core.VoxyCompatCore;
import me.cortex.voxy.compat.core.api.BakeContext;
import me.cortex.voxy.compat.core.api.ConnectedTextureBakeRequest;
import me.cortex.voxy.compat.core.impl.BakeContextHolder;
import me.cortex.voxy.compat.core.internal.ConnectedTextureModelFactoryAccess;

import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.lwjgl.system.MemoryUtil;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ModelFactory.class, remap = false)
public abstract class ModelFactoryMixin implements ConnectedTextureModelFactoryAccess {
    @Shadow @Final public SoftwareModelTextureBakery bakery2;
    @Shadow @Final private long bakeScratchBuffer;
    @Shadow @Final private Mapper mapper;
    /**
     * Maps block id to model id; the code here treats a -1 entry as a free synthetic slot and any
     * entry of 0 or more as a finished model.
     */
    @Shadow @Final private int[] idMappings;
    /**
     * Every read and write of this set made here happens under blockStatesInFlightLock.
     */
    @Shadow @Final private IntOpenHashSet blockStatesInFlight;
    @Shadow @Final private ReentrantLock blockStatesInFlightLock;
    @Shadow @Final private ConcurrentLinkedDeque<?> uploadResults;
    /**
     * Raw deques: bakes and uploads are added through raw casts because their element types are
     * not visible here.
     */
    @Shadow @Final private ConcurrentLinkedDeque<?> bakeQueue;

    /**
     * Cache from request key to model id: Integer.MIN_VALUE means never seen, 0 or more is a
     * resolved model, -1 means a bake for the key is running, and -2 or less encodes a queued
     * synthetic block id.
     */
    @Unique private final Long2IntOpenHashMap voxyCompat$connectedTextureModelIds = new Long2IntOpenHashMap();
    /**
     * Guards only the cache map and is never held while a bake runs.
     */
    @Unique private final ReentrantLock voxyCompat$connectedTextureLock = new ReentrantLock();
    /**
     * Held for the whole of processAllThings and for each synchronous variant bake, so the two
     * never run at the same time.
     */
    @Unique private final ReentrantLock voxyCompat$modelBakeLock = new ReentrantLock();
    /**
     * Reflection handles are resolved on first use and then reused.
     */
    @Unique private Method voxyCompat$processTextureBakeResult;
    @Unique private Constructor<?> voxyCompat$blockBakeConstructor;
    @Unique private Method voxyCompat$blockBakeBlockId;
    /**
     * Next synthetic block id to try; it only counts down, so each id is handed out at most once.
     */
    @Unique private int voxyCompat$nextSyntheticBlockId = 0xFFFFF;
    /**
     * Log-once flags, so repeated failures or successes produce a single log line each.
     */
    @Unique private boolean voxyCompat$loggedVariantBakeFailure;
    @Unique private boolean voxyCompat$loggedQueuedVariantBake;
    @Unique private boolean voxyCompat$loggedSynchronousVariantBake;
    /**
     * Created lazily under the instance monitor; null until setup succeeds and again after free.
     */
    @Unique private SoftwareModelTextureBakery voxyCompat$variantBakery;
    /**
     * Native buffer of 12 * 16 * 16 * 4 = 12288 bytes: 6 faces of 256 pixels at 8 bytes each.
     */
    @Unique private long voxyCompat$variantScratchBuffer;
    /**
     * Context for each queued synthetic bake, keyed by synthetic block id, kept until idMappings
     * holds a model for that id.
     */
    @Unique private final ConcurrentHashMap<Integer, BakeContext> voxyCompat$queuedBakeContexts = new ConcurrentHashMap<>();
    /**
     * Synthetic id of the queued bake this thread is processing, set only when that bake has a
     * context.
     */
    @Unique private final ThreadLocal<Integer> voxyCompat$currentQueuedBake = new ThreadLocal<>();

    @Shadow public abstract int getModelId(int blockId);

    @Override
    public BlockState voxyCompat$getBlockState(int blockId) {
        return this.mapper.getBlockStateFromBlockId(blockId);
    }

    @Inject(method = "<init>", at = @At("TAIL"))
    private void voxyCompat$initConnectedTextures(Mapper mapper, ModelStore storage, CallbackInfo ci) {
        // The MIN_VALUE default separates keys never seen from -1 and from encoded queued ids.
        this.voxyCompat$connectedTextureModelIds.defaultReturnValue(Integer.MIN_VALUE);
        this.voxyCompat$variantScratchBuffer = MemoryUtil.nmemAlloc(12 * 16 * 16 * 4L);
        try {
            this.voxyCompat$getVariantBakery();
        } catch (Throwable t) {
            // Setup is retried on the first variant bake.
            Logger.warn("Delayed Voxy compatibility addon CTM bakery setup until first variant bake.", t);
        }
    }

    @Override
    public boolean voxyCompat$hasConnectedTextureRule(int blockId) {
        // Block id 0 returns false without consulting the mapper or the API.
        return blockId != 0 && VoxyCompatCore.api().connectedTextures().hasProvider(this.mapper.getBlockStateFromBlockId(blockId));
    }

    @Override
    public boolean voxyCompat$connectedTextureMatches(int sourceBlockId, int neighborBlockId) {
        // A pair involving block id 0 never matches, whatever the API would say.
        if (sourceBlockId == 0 || neighborBlockId == 0) {
            return false;
        }
        return VoxyCompatCore.api().connectedTextures().matches(
                this.mapper.getBlockStateFromBlockId(sourceBlockId),
                this.mapper.getBlockStateFromBlockId(neighborBlockId));
    }

    @Override
    public int voxyCompat$getConnectedTextureBlockModelId(int blockId, int connectionMask, int globalX, int globalY, int globalZ, int[] blockIds) {
        int baseModelId = this.getModelId(blockId);
        BlockState centerState = this.mapper.getBlockStateFromBlockId(blockId);
        BlockState[] neighbourhood = this.voxyCompat$createConnectedTextureNeighborhood(blockIds);
        ConnectedTextureBakeRequest request = VoxyCompatCore.api().connectedTextures().createRequest(
                centerState,
                connectionMask,
                globalX,
                globalY,
                globalZ,
                neighbourhood,
                blockIds);
        // No request means no variant: the base model is returned and nothing is cached.
        if (request == null) {
            return baseModelId;
        }

        long key = request.key();
        int cached;
        this.voxyCompat$connectedTextureLock.lock();
        try {
            cached = this.voxyCompat$connectedTextureModelIds.get(key);
            if (cached >= 0) {
                return cached;
            }
            // A -1 entry means another caller is baking this key; this caller gets the base model
            // instead of waiting.
            if (cached != Integer.MIN_VALUE) {
                if (cached <= -2) {
                    // Values <= -2 encode a queued synthetic block id; resolve it once its model exists.
                    int syntheticBlockId = -cached - 2;
                    // Example: a cached -1048577 decodes to synthetic id 1048575, and the bounds
                    // check keeps a bad value from indexing past idMappings.
                    int syntheticModelId = syntheticBlockId >= 0 && syntheticBlockId < this.idMappings.length
                            ? this.idMappings[syntheticBlockId]
                            : -1;
                    if (syntheticModelId >= 0) {
                        this.voxyCompat$connectedTextureModelIds.put(key, syntheticModelId);
                        // Once the model exists the cache holds the real id, so the queued context
                        // is no longer needed.
                        this.voxyCompat$queuedBakeContexts.remove(syntheticBlockId);
                        return syntheticModelId;
                    }
                }
                return baseModelId;
            }

            // Store a transient miss first so concurrent callers for this key do not bake it twice.
            this.voxyCompat$connectedTextureModelIds.put(key, -1);
        } finally {
            this.voxyCompat$connectedTextureLock.unlock();
        }

        // Baked outside the cache lock so lookups for other keys are not blocked; a failed bake
        // returns the base id, which is then cached, so that key is not baked again.
        int synchronousModelId = this.voxyCompat$bakeConnectedTextureVariant(blockId, request.bakeContext(), baseModelId);
        this.voxyCompat$connectedTextureLock.lock();
        try {
            this.voxyCompat$connectedTextureModelIds.put(key, synchronousModelId);
        } finally {
            this.voxyCompat$connectedTextureLock.unlock();
        }
        return synchronousModelId;
    }

    @Inject(method = "processAllThings", at = @At("HEAD"))
    private void voxyCompat$lockModelFactoryProcessing(CallbackInfoReturnable<Boolean> cir) {
        // Paired with the RETURN hook below so processAllThings runs wholly under the bake lock.
        this.voxyCompat$modelBakeLock.lock();
    }

    @Inject(method = "processAllThings", at = @At("RETURN"))
    private void voxyCompat$unlockModelFactoryProcessing(CallbackInfoReturnable<Boolean> cir) {
        this.voxyCompat$modelBakeLock.unlock();
    }

    @Inject(method = "free", at = @At("HEAD"))
    private void voxyCompat$freeVariantBakery(CallbackInfo ci) {
        // Fields are reset to null and 0 so a second free call does nothing.
        if (this.voxyCompat$variantBakery != null) {
            this.voxyCompat$variantBakery.free();
            this.voxyCompat$variantBakery = null;
        }
        if (this.voxyCompat$variantScratchBuffer != 0) {
            MemoryUtil.nmemFree(this.voxyCompat$variantScratchBuffer);
            this.voxyCompat$variantScratchBuffer = 0;
        }
    }

    @Inject(method = "processModelResult", at = @At("HEAD"))
    private void voxyCompat$clearStaleBakeContext(CallbackInfoReturnable<Boolean> cir) {
        // Clears leftovers from an earlier processModelResult call on this thread before any bake
        // is polled.
        BakeContextHolder.clear();
        this.voxyCompat$currentQueuedBake.remove();
    }

    @Redirect(method = "processModelResult", at = @At(value = "INVOKE", target = "Ljava/util/concurrent/ConcurrentLinkedDeque;poll()Ljava/lang/Object;"))
    private Object voxyCompat$pollBakeQueueWithContext(ConcurrentLinkedDeque<?> queue) {
        // Each poll first clears the previous context, so one bake's context never carries over to
        // the next.
        Object bake = queue.poll();
        BakeContextHolder.clear();
        this.voxyCompat$currentQueuedBake.remove();
        if (bake == null) {
            return null;
        }

        // An unreadable id gives -1, which never matches a stored key because synthetic ids are
        // always at least 1.
        int syntheticBlockId = this.voxyCompat$getBlockBakeId(bake);
        BakeContext context = this.voxyCompat$queuedBakeContexts.get(syntheticBlockId);
        if (context != null) {
            this.voxyCompat$currentQueuedBake.set(syntheticBlockId);
            BakeContextHolder.set(context);
        }
        return bake;
    }

    @Inject(method = "processModelResult", at = @At("RETURN"))
    private void voxyCompat$clearBakeContext(CallbackInfoReturnable<Boolean> cir) {
        Integer syntheticBlockId = this.voxyCompat$currentQueuedBake.get();
        // The context is dropped only when the synthetic id now has a model; otherwise it stays in
        // the map.
        if (syntheticBlockId != null && syntheticBlockId >= 0 && syntheticBlockId < this.idMappings.length
                && this.idMappings[syntheticBlockId] >= 0) {
            this.voxyCompat$queuedBakeContexts.remove(syntheticBlockId);
        }
        this.voxyCompat$currentQueuedBake.remove();
        BakeContextHolder.clear();
    }

    @Unique
    private int voxyCompat$queueConnectedTextureVariant(int blockId, BakeContext context, int fallbackModelId) {
        // Queued alternative to the synchronous bake: returns an encoded cache value, or -1 when
        // no id is free or queuing fails.
        int syntheticBlockId = this.voxyCompat$allocateSyntheticBlockId();
        if (syntheticBlockId < 0) {
            return -1;
        }

        BlockState state = this.mapper.getBlockStateFromBlockId(blockId);
        // Marked in flight before the bake exists, matching the factory's bookkeeping for ids it
        // is baking.
        this.voxyCompat$markSyntheticBlockInFlight(syntheticBlockId);
        try {
            Object bake = this.voxyCompat$newBlockBake(syntheticBlockId, state);
            // The context is stored before the bake is queued, so the poll hook on the processing
            // thread can always find it.
            this.voxyCompat$queuedBakeContexts.put(syntheticBlockId, context);
            ((ConcurrentLinkedDeque) this.bakeQueue).add(bake);
            if (!this.voxyCompat$loggedQueuedVariantBake) {
                this.voxyCompat$loggedQueuedVariantBake = true;
                Logger.info("Queued connected texture variants through Voxy's model bakery from addon.");
            }
        } catch (Throwable t) {
            // Undoes both the context entry and the in-flight mark so the failure leaves no trace
            // besides the log.
            this.voxyCompat$queuedBakeContexts.remove(syntheticBlockId);
            this.voxyCompat$unmarkSyntheticBlockInFlight(syntheticBlockId);
            if (!this.voxyCompat$loggedVariantBakeFailure) {
                this.voxyCompat$loggedVariantBakeFailure = true;
                Logger.warn("Failed to queue connected texture variant from Voxy compatibility addon; using base LOD model.", t);
            }
            return -1;
        }
        // Encodes id n as -n - 2; since n is at least 1 the result is at most -3, never -1 or
        // MIN_VALUE. Example: 1048575 gives -1048577.
        return -syntheticBlockId - 2;
    }

    @Unique
    private Object voxyCompat$newBlockBake(int syntheticBlockId, BlockState state) throws ReflectiveOperationException {
        if (this.voxyCompat$blockBakeConstructor == null) {
            // The nested bake class is loaded by name and its (int, BlockState) constructor made
            // accessible once.
            Class<?> blockBakeClass = Class.forName("me.cortex.voxy.client.core.model.ModelFactory$BlockBake");
            this.voxyCompat$blockBakeConstructor = blockBakeClass.getDeclaredConstructor(int.class, BlockState.class);
            this.voxyCompat$blockBakeConstructor.setAccessible(true);
        }
        return this.voxyCompat$blockBakeConstructor.newInstance(syntheticBlockId, state);
    }

    @Unique
    private int voxyCompat$getBlockBakeId(Object bake) {
        try {
            // Re-resolved whenever the polled object's class differs from the class the cached
            // method belongs to.
            if (this.voxyCompat$blockBakeBlockId == null || this.voxyCompat$blockBakeBlockId.getDeclaringClass() != bake.getClass()) {
                this.voxyCompat$blockBakeBlockId = bake.getClass().getDeclaredMethod("blockId");
                this.voxyCompat$blockBakeBlockId.setAccessible(true);
            }
            return (int) this.voxyCompat$blockBakeBlockId.invoke(bake);
        } catch (Throwable ignored) {
            // Bakes without a readable block id carry no synthetic context.
            return -1;
        }
    }

    @Unique
    private int voxyCompat$bakeConnectedTextureVariant(int blockId, BakeContext context, int fallbackModelId) {
        // Synchronous bake: allocate an id, render into scratch memory, convert, register through
        // processTextureBakeResult, then read the resulting model id.
        int syntheticBlockId = this.voxyCompat$allocateSyntheticBlockId();
        if (syntheticBlockId < 0) {
            return fallbackModelId;
        }

        BlockState state = this.mapper.getBlockStateFromBlockId(blockId);
        this.voxyCompat$markSyntheticBlockInFlight(syntheticBlockId);
        SoftwareModelTextureBakery bakery;
        try {
            // Taken before the lock: a setup queued to the render thread must not wait under it.
            bakery = this.voxyCompat$getVariantBakery();
        } catch (Throwable t) {
            // The retried setup failed again, so the id is released and the base model is used.
            this.voxyCompat$releaseFailedVariantBake(syntheticBlockId, t);
            return fallbackModelId;
        }
        this.voxyCompat$modelBakeLock.lock();
        try {
            // The context is published only around renderToOutput, so code reading
            // BakeContextHolder during the render sees this variant.
            BakeContextHolder.set(context);
            int bakeFlags = bakery.renderToOutput(state, this.voxyCompat$variantScratchBuffer);
            BakeContextHolder.clear();

            // Flag bits: 1 shaded, 2 darkened, 4 translucent, 8 cutout. Example: 13 is shaded and
            // translucent, because bit 4 is checked before bit 8.
            boolean hasDarkenedTextures = (bakeFlags & 2) != 0;
            boolean isShaded = (bakeFlags & 1) != 0;
            ChunkSectionLayer layer = ChunkSectionLayer.SOLID;
            if ((bakeFlags & 4) != 0) {
                layer = ChunkSectionLayer.TRANSLUCENT;
            } else if ((bakeFlags & 8) != 0) {
                layer = ChunkSectionLayer.CUTOUT;
            }

            // Leaves always end up in the solid layer, whatever the bake flags say.
            if (state.is(BlockTags.LEAVES)) {
                layer = ChunkSectionLayer.SOLID;
            }

            // Copy the scratch buffer into per-face texture data.
            var textureData = this.voxyCompat$copyScratchTextureData(this.voxyCompat$variantScratchBuffer);

            // Called reflectively; a non-null result is queued for the factory to upload.
            var upload = this.voxyCompat$invokeProcessTextureBakeResult(syntheticBlockId, state, textureData, isShaded, hasDarkenedTextures, layer);
            if (upload != null) {
                ((ConcurrentLinkedDeque) this.uploadResults).add(upload);
            }

            // The id is read back from idMappings after the call; a negative entry means no model
            // was assigned, so the base model is returned.
            int modelId = this.idMappings[syntheticBlockId];
            if (modelId < 0) {
                return fallbackModelId;
            }
            if (!this.voxyCompat$loggedSynchronousVariantBake) {
                this.voxyCompat$loggedSynchronousVariantBake = true;
                Logger.info("Baked connected texture variants with addon-owned Voxy model bakery.");
            }
            return modelId;
        } catch (Throwable t) {
            // Cleared again because renderToOutput may have thrown before the clear above ran.
            BakeContextHolder.clear();
            this.voxyCompat$releaseFailedVariantBake(syntheticBlockId, t);
            return fallbackModelId;
        } finally {
            this.voxyCompat$modelBakeLock.unlock();
        }
    }

    @Unique
    private void voxyCompat$releaseFailedVariantBake(int syntheticBlockId, Throwable t) {
        // Frees the synthetic id in the in-flight set and logs only the first failure.
        this.voxyCompat$unmarkSyntheticBlockInFlight(syntheticBlockId);
        if (!this.voxyCompat$loggedVariantBakeFailure) {
            this.voxyCompat$loggedVariantBakeFailure = true;
            Logger.warn("Failed to bake connected texture variant from Voxy compatibility addon; using base LOD model.", t);
        }
    }

    @Unique
    private SoftwareModelTextureBakery voxyCompat$getVariantBakery() {
        // Same monitor as id allocation; if creation throws, the field stays null and the next
        // call tries again.
        synchronized (this) {
            if (this.voxyCompat$variantBakery == null) {
                this.voxyCompat$variantBakery = this.voxyCompat$createVariantBakeryOnRenderThread();
            }
            return this.voxyCompat$variantBakery;
        }
    }

    @Unique
    private SoftwareModelTextureBakery voxyCompat$createVariantBakeryOnRenderThread() {
        // On the render thread the bakery is built directly; elsewhere the build is queued there
        // and the caller blocks on join until it finishes.
        if (RenderSystem.isOnRenderThread()) {
            return voxyCompat$createAndSetupVariantBakery();
        }
        var future = new CompletableFuture<SoftwareModelTextureBakery>();
        RenderSystem.queueFencedTask(() -> {
            try {
                future.complete(voxyCompat$createAndSetupVariantBakery());
            } catch (Throwable t) {
                // Failures reach the caller through join, which rethrows them wrapped in a
                // CompletionException.
                future.completeExceptionally(t);
            }
        });
        return future.join();
    }

    @Unique
    private static SoftwareModelTextureBakery voxyCompat$createAndSetupVariantBakery() {
        var bakery = new SoftwareModelTextureBakery();
        // setupTexture runs here, so it runs wherever this method is called, which the method
        // above puts on the render thread.
        bakery.setupTexture();
        return bakery;
    }

    @Unique
    private ColourDepthTextureData[] voxyCompat$copyScratchTextureData(long scratchBuffer) {
        var data = new ColourDepthTextureData[6];
        // Each face holds 16x16 longs: colour in the low 32 bits, depth in the high 32 bits.
        int facePixels = 16 * 16;
        for (int face = 0; face < 6; face++) {
            // Each face takes 256 * 2 * 4 = 2048 bytes, so face 5 starts at byte 10240 and the
            // last pixel ends at 12288.
            long ptr = scratchBuffer + ((long) face * facePixels * 2 * 4);

            int[] colour = new int[facePixels];
            int[] depth = new int[facePixels];
            for (int i = 0; i < facePixels; i++) {
                long packed = MemoryUtil.memGetLong(ptr + (i * 8L));
                colour[i] = (int) packed;
                depth[i] = (int) (packed >>> 32);
            }
            data[face] = new ColourDepthTextureData(colour, depth, 16, 16);
        }
        return data;
    }

    @Unique
    private Object voxyCompat$invokeProcessTextureBakeResult(int syntheticBlockId, BlockState state, ColourDepthTextureData[] data, boolean isShaded, boolean hasDarkenedTextures, ChunkSectionLayer layer)
            throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        // Tries the overload with a layer parameter first and caches whichever one exists.
        if (this.voxyCompat$processTextureBakeResult == null) {
            try {
                this.voxyCompat$processTextureBakeResult = ModelFactory.class.getDeclaredMethod(
                        "processTextureBakeResult",
                        int.class,
                        BlockState.class,
                        ColourDepthTextureData[].class,
                        boolean.class,
                        boolean.class,
                        ChunkSectionLayer.class);
            } catch (NoSuchMethodException ignored) {
                // Fall back to the overload without a layer parameter.
                this.voxyCompat$processTextureBakeResult = ModelFactory.class.getDeclaredMethod(
                        "processTextureBakeResult",
                        int.class,
                        BlockState.class,
                        ColourDepthTextureData[].class,
                        boolean.class,
                        boolean.class);
            }
            this.voxyCompat$processTextureBakeResult.setAccessible(true);
        }

        // The parameter count shows which overload was found, so the layer is passed only when it
        // is accepted.
        if (this.voxyCompat$processTextureBakeResult.getParameterCount() == 6) {
            return this.voxyCompat$processTextureBakeResult.invoke(
                    this,
                    syntheticBlockId,
                    state,
                    data,
                    isShaded,
                    hasDarkenedTextures,
                    layer);
        }
        return this.voxyCompat$processTextureBakeResult.invoke(
                this,
                syntheticBlockId,
                state,
                data,
                isShaded,
                hasDarkenedTextures);
    }

    @Unique
    private int voxyCompat$allocateSyntheticBlockId() {
        synchronized (this) {
            // Counts down from the current value; an id whose entry is not -1 is skipped for good.
            while (this.voxyCompat$nextSyntheticBlockId > 0) {
                int id = this.voxyCompat$nextSyntheticBlockId--;
                if (this.idMappings[id] == -1) {
                    return id;
                }
            }
        }
        // Reached when the countdown hits 0; id 0 is never handed out.
        return -1;
    }

    @Unique
    private void voxyCompat$markSyntheticBlockInFlight(int syntheticBlockId) {
        this.blockStatesInFlightLock.lock();
        try {
            this.blockStatesInFlight.add(syntheticBlockId);
        } finally {
            this.blockStatesInFlightLock.unlock();
        }
    }

    @Unique
    private void voxyCompat$unmarkSyntheticBlockInFlight(int syntheticBlockId) {
        this.blockStatesInFlightLock.lock();
        try {
            this.blockStatesInFlight.remove(syntheticBlockId);
        } finally {
            this.blockStatesInFlightLock.unlock();
        }
    }

    @Unique
    private BlockState[] voxyCompat$createConnectedTextureNeighborhood(int[] blockIds) {
        // Always 27 entries, whatever the length of blockIds.
        BlockState[] result = new BlockState[27];
        for (int i = 0; i < result.length; i++) {
            // Missing entries and id 0 become air without a mapper lookup; entries past the 27th
            // are ignored.
            int neighbourBlockId = i < blockIds.length ? blockIds[i] : 0;
            result[i] = neighbourBlockId == 0 ? Blocks.AIR.defaultBlockState() : this.mapper.getBlockStateFromBlockId(neighbourBlockId);
        }
        return result;
    }
}
