/*
 * Stand-in for Voxy's ModelFactory: gives each block id of a world a model id. A block's model is
 * baked on request through the bake queue: the bakery renders it, processTextureBakeResult turns
 * the faces into a new model id with its metadata, and the faces are uploaded to the ModelStore.
 * Model id 0 is air; -1 means not baked yet.
 */
package me.cortex.voxy.client.core.model;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import me.cortex.voxy.client.core.model.bakery.SoftwareModelTextureBakery;
import me.cortex.voxy.common.world.other.Mapper;

import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.world.level.block.state.BlockState;

import org.lwjgl.system.MemoryUtil;

public class ModelFactory {
    public final SoftwareModelTextureBakery bakery2 = new SoftwareModelTextureBakery();
    private final long bakeScratchBuffer = MemoryUtil.nmemAlloc(6 * 256 * 8L);
    private final Mapper mapper;
    private final ModelStore storage;
    private final int[] idMappings = new int[1 << 20];
    private final long[] modelMetadata = new long[1 << 16];
    private final AtomicInteger nextModelId = new AtomicInteger(1);
    private final IntOpenHashSet blockStatesInFlight = new IntOpenHashSet();
    private final ReentrantLock blockStatesInFlightLock = new ReentrantLock();
    private final ConcurrentLinkedDeque<ModelUpload> uploadResults = new ConcurrentLinkedDeque<>();
    private final ConcurrentLinkedDeque<BlockBake> bakeQueue = new ConcurrentLinkedDeque<>();

    public ModelFactory(Mapper mapper, ModelStore storage) {
        this.mapper = mapper;
        this.storage = storage;
        Arrays.fill(idMappings, -1);
        idMappings[0] = 0;
        bakery2.setupTexture();
    }

    /** Queues a bake of the block's model, unless it has one or one is under way. */
    public void requestBlockBake(int blockId) {
        blockStatesInFlightLock.lock();
        try {
            if (idMappings[blockId] == -1 && blockStatesInFlight.add(blockId)) {
                bakeQueue.add(new BlockBake(blockId, mapper.getBlockStateFromBlockId(blockId)));
            }
        } finally {
            blockStatesInFlightLock.unlock();
        }
    }

    /** Bakes every queued model and uploads the results; true when anything was done. */
    public boolean processAllThings() {
        boolean worked = false;
        while (processModelResult()) {
            worked = true;
        }
        for (ModelUpload upload; (upload = uploadResults.poll()) != null; ) {
            storage.upload(upload.modelId(), upload.faces());
        }
        return worked;
    }

    private boolean processModelResult() {
        BlockBake bake = bakeQueue.poll();
        if (bake == null) {
            return false;
        }
        int flags = bakery2.renderToOutput(bake.blockState(), bakeScratchBuffer);
        ColourDepthTextureData[] faces = new ColourDepthTextureData[6];
        for (int face = 0; face < 6; face++) {
            int[] colour = new int[256];
            int[] depth = new int[256];
            for (int pixel = 0; pixel < 256; pixel++) {
                long packed = MemoryUtil.memGetLong(bakeScratchBuffer + (face * 256L + pixel) * 8);
                colour[pixel] = (int) packed;
                depth[pixel] = (int) (packed >>> 32);
            }
            faces[face] = new ColourDepthTextureData(colour, depth, 16, 16);
        }
        ChunkSectionLayer layer = (flags & 4) != 0 ? ChunkSectionLayer.TRANSLUCENT : (flags & 8) != 0 ? ChunkSectionLayer.CUTOUT : ChunkSectionLayer.SOLID;
        uploadResults.add(processTextureBakeResult(bake.blockId(), bake.blockState(), faces, (flags & 1) != 0, (flags & 2) != 0, layer));
        return true;
    }

    private ModelUpload processTextureBakeResult(int blockId, BlockState blockState, ColourDepthTextureData[] faces,
                                                 boolean isShaded, boolean darkenedTinting, ChunkSectionLayer layer) {
        boolean opaque = layer == ChunkSectionLayer.SOLID && Arrays.stream(faces)
                .allMatch(face -> Arrays.stream(face.colour()).allMatch(colour -> colour >>> 24 == 0xFF));
        int modelId = nextModelId.getAndIncrement();
        // Metadata here holds only the fully-opaque bit, so the fluid bits that ModelQueries reads
        // stay zero for every model, unlike Voxy's factory, which also sets fluid flags from the
        // block state.
        modelMetadata[modelId] = opaque ? 1 : 0;
        idMappings[blockId] = modelId;
        blockStatesInFlightLock.lock();
        try {
            blockStatesInFlight.remove(blockId);
        } finally {
            blockStatesInFlightLock.unlock();
        }
        return new ModelUpload(modelId, faces);
    }

    public int getModelId(int blockId) {
        return idMappings[blockId];
    }

    public int[] _unsafeRawAccess() {
        return idMappings;
    }

    public long getModelMetadataFromClientId(int modelId) {
        return modelMetadata[modelId];
    }

    public void free() {
        bakery2.free();
        MemoryUtil.nmemFree(bakeScratchBuffer);
    }

    private record BlockBake(int blockId, BlockState blockState) {
    }

    private record ModelUpload(int modelId, ColourDepthTextureData[] faces) {
    }
}
