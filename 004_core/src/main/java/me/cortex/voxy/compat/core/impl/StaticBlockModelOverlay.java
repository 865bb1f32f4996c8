/*
 * Keeps a table of client block positions whose protection mode asks for an overlay, each holding
 * a mesh captured from the block-state model, and draws those meshes in a separate pass wherever
 * the vanilla chunk renderer is not expected to own them. Entries come from block updates, chunk
 * scans, a budgeted per-frame sweep over loaded chunks, and scans of Voxy level-0 sections read
 * through a cached WorldEngine and model access. ensureLevel wipes every table and cursor when the
 * client level or dimension changes, so the paths that touch BLOCKS call it first.
 * beginLevelRender should run once per frame before renderStandalonePass: it advances the frame
 * counter behind the hand-off timing and re-arms the one-pass-per-frame guard.
 */
package me.cortex.voxy.compat.core.impl;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.UnaryOperator;

import me.cortex.voxy.client.config.VoxyConfig;
import me.cortex.voxy.common.world.WorldEngine;
import me.cortex.voxy.common.world.WorldSection;
import me.cortex.voxy.common.world.other.Mapper;
import me.cortex.voxy.compat.core.api.CaptureReason;
import me.cortex.voxy.compat.core.api.CapturedMeshRegistry;
import me.cortex.voxy.compat.core.api.CapturedStaticMesh;
import me.cortex.voxy.compat.core.api.CapturedStaticVertex;
import me.cortex.voxy.compat.core.api.ProtectionMode;
import me.cortex.voxy.compat.core.internal.ConnectedTextureModelFactoryAccess;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.SingleThreadedRandomSource;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3fc;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static-only holder; all state lives in the static fields below and is shared by every caller.
 */
public final class StaticBlockModelOverlay {
    private static final Logger LOGGER = LoggerFactory.getLogger("Voxy Compatibility Core");
    /**
     * Packs 15 into both the block-light and sky-light fields of a packed light value; used
     * whenever a captured or sampled light comes out as zero.
     */
    private static final int FULL_SKY_LIGHT = 15 << 20 | 15 << 4;
    /**
     * The limits read from system properties default to -1, and each is only applied when it is
     * greater than zero, so zero or any negative value means no limit.
     */
    private static final int MAX_TRACKED_ENTRIES = Integer.getInteger("voxy.compat.staticOverlay.maxEntries", -1);
    private static final int MAX_RENDERED_PER_FRAME = Integer.getInteger("voxy.compat.staticOverlay.maxRenderedPerFrame", -1);
    private static final int MAX_RENDER_DISTANCE_BLOCKS = Integer.getInteger("voxy.compat.staticOverlay.maxDistance", -1);
    /**
     * Squared in long so a large distance cannot overflow int; with the default -1 this is 1, but
     * it is only read when MAX_RENDER_DISTANCE_BLOCKS is positive.
     */
    private static final long MAX_RENDER_DISTANCE_SQUARED = (long) MAX_RENDER_DISTANCE_BLOCKS * MAX_RENDER_DISTANCE_BLOCKS;
    /**
     * Number of chunks inside the vanilla render distance where the overlay already takes over;
     * negative values are clamped to zero where used.
     */
    private static final int HANDOFF_OVERLAP_CHUNKS = Integer.getInteger("voxy.compat.staticOverlay.handoffOverlapChunks", 0);
    /**
     * A block that enters vanilla range must wait this many frames before the overlay stops
     * drawing it; zero or less hands off at once.
     */
    private static final int HANDOFF_STABLE_FRAMES = Integer.getInteger("voxy.compat.staticOverlay.handoffStableFrames", 12);
    /**
     * Hand-off waiting only applies if the overlay drew the entry within this many frames; older
     * or never-drawn entries go to vanilla immediately.
     */
    private static final int HANDOFF_RECENT_RENDER_FRAMES = Integer.getInteger("voxy.compat.staticOverlay.handoffRecentRenderFrames", 20);
    /**
     * Negative radius means render distance plus WARMUP_RADIUS_MARGIN; zero chunks per frame
     * disables the sweep and a negative count covers the whole grid each frame.
     */
    private static final int WARMUP_CHUNK_RADIUS = Integer.getInteger("voxy.compat.staticOverlay.warmupChunkRadius", -1);
    private static final int WARMUP_RADIUS_MARGIN = Integer.getInteger("voxy.compat.staticOverlay.warmupRadiusMargin", 6);
    private static final int WARMUP_CHUNKS_PER_FRAME = Integer.getInteger("voxy.compat.staticOverlay.warmupChunksPerFrame", 2048);
    /**
     * Non-positive radius falls back to a value derived from the Voxy section render distance;
     * zero columns per frame disables the Voxy scan, negative scans every column.
     */
    private static final int VOXY_SCAN_RADIUS_BLOCKS = Integer.getInteger("voxy.compat.staticOverlay.voxyScanRadiusBlocks", -1);
    private static final int VOXY_SCAN_COLUMNS_PER_FRAME = Integer.getInteger("voxy.compat.staticOverlay.voxyScanColumnsPerFrame", 4);
    /**
     * When true, every vertex takes the light sampled at draw time instead of any light stored in
     * the vertex.
     */
    private static final boolean RELIGHT_CAPTURED_MESH = Boolean.parseBoolean(System.getProperty("voxy.compat.staticOverlay.relightCapturedMesh", "true"));
    private static final boolean SHADE_CAPTURED_MESH = Boolean.parseBoolean(System.getProperty("voxy.compat.staticOverlay.shadeCapturedMesh", "true"));
    /**
     * Memoises computeShouldOverlay per state; shouldOverlay only reaches it for non-air MODEL
     * states, and ensureLevel clears it.
     */
    private static final Map<BlockState, Boolean> OVERLAY_STATE_CACHE = new ConcurrentHashMap<>();
    /**
     * Tracked blocks keyed by BlockPos.asLong; entries are immutable records replaced as a whole
     * on every change.
     */
    private static final Map<Long, Entry> BLOCKS = new ConcurrentHashMap<>();
    private static final CapturedMeshRegistry CAPTURED_MESHES = new CapturedMeshRegistryImpl();
    /**
     * Compared by identity and equality in ensureLevel to detect a level or dimension switch.
     */
    private static Level cachedLevel;
    private static ResourceKey<Level> cachedDimension;
    /**
     * Set by the first renderStandalonePass of a frame so any later call in the same frame returns
     * early.
     */
    private static boolean renderedThisLevelPass;
    /**
     * Frame counter used for all hand-off arithmetic; entries store frame numbers from it, with -1
     * meaning never.
     */
    private static int renderFrame;
    private static boolean loggedTracking;
    private static boolean loggedOverlayRender;
    private static boolean loggedVoxyLeafScan;
    /**
     * Both cursors run across frames so each sweep resumes where the previous frame stopped;
     * floorMod keeps them in range even after int wrap.
     */
    private static int warmupChunkCursor;
    private static int voxyLevelZeroScanCursor;
    /**
     * Volatile pair published by rememberVoxyAccess and read by the per-frame Voxy scan.
     */
    private static volatile WorldEngine cachedVoxyWorld;
    private static volatile ConnectedTextureModelFactoryAccess cachedModelAccess;
    /**
     * Records Voxy cells and level-0 sections already scanned, so each is read at most once until
     * ensureLevel clears them.
     */
    private static final Set<Long> SCANNED_VOXY_CELLS = ConcurrentHashMap.newKeySet();
    private static final Set<Long> SCANNED_VOXY_LEVEL_ZERO_SECTIONS = ConcurrentHashMap.newKeySet();

    private StaticBlockModelOverlay() {
    }

    public static CapturedMeshRegistry capturedMeshes() {
        return CAPTURED_MESHES;
    }

    /**
     * Both arguments must be non-null; a call with either one null leaves the previously stored
     * pair untouched.
     */
    public static void rememberVoxyAccess(final WorldEngine world, final ConnectedTextureModelFactoryAccess modelAccess) {
        if (world != null && modelAccess != null) {
            cachedVoxyWorld = world;
            cachedModelAccess = modelAccess;
        }
    }

    /**
     * Re-arms the pass guard and ticks the frame counter before any hand-off check reads it, then
     * resets tables if the level changed.
     */
    public static void beginLevelRender() {
        renderedThisLevelPass = false;
        renderFrame++;

        final Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level != null) {
            ensureLevel(minecraft.level);
        }
    }

    /**
     * Cheap rejections run before the cache lookup, so the cache only ever holds non-air states
     * with the MODEL render shape.
     */
    public static boolean shouldOverlay(final BlockState state) {
        if (state == null || state.isAir()) {
            return false;
        }

        if (state.getRenderShape() != RenderShape.MODEL) {
            return false;
        }

        return OVERLAY_STATE_CACHE.computeIfAbsent(state, StaticBlockModelOverlay::computeShouldOverlay);
    }

    /**
     * Only level-0 data maps one-to-one onto block positions, so any coarser LOD level is
     * rejected.
     */
    public static boolean trackFromVoxySection(final int x, final int y, final int z, final int lodLevel, final BlockState state) {
        if (lodLevel != 0 || !shouldOverlay(state)) {
            return false;
        }

        final Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return false;
        }

        return track(minecraft.level, new BlockPos(x, y, z), state);
    }

    /**
     * Reads a cube of level-0 blocks starting at the given base through Voxy storage and tracks
     * every block that qualifies, once per cell at the given LOD level.
     */
    public static void scanVoxyLeafCube(final WorldEngine world, final ConnectedTextureModelFactoryAccess modelAccess, final int baseX, final int baseY, final int baseZ, final int lodLevel) {
        if (world == null || modelAccess == null || lodLevel <= 0) {
            return;
        }

        final Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return;
        }

        ensureLevel(minecraft.level);
        // The cell key shifts the base by the LOD level; for example baseX 96 at level 2 gives
        // cellX 24.
        final int cellX = baseX >> lodLevel;
        final int cellY = baseY >> lodLevel;
        final int cellZ = baseZ >> lodLevel;
        final long scanKey = WorldEngine.getWorldSectionId(lodLevel, cellX, cellY, cellZ);

        // Set.add returns false for a cell already seen, which stops repeated scans of the same
        // cell in this level.
        if (!SCANNED_VOXY_CELLS.add(scanKey)) {
            return;
        }

        // Edge length is capped at 16, so level 2 reads 4x4x4 = 64 blocks while level 4 and above
        // read 4096; each block read acquires and releases its Voxy section.
        final int size = 1 << Math.min(lodLevel, 4);
        for (int dy = 0; dy < size; dy++) {
            for (int dz = 0; dz < size; dz++) {
                for (int dx = 0; dx < size; dx++) {
                    final int x = baseX + dx;
                    final int y = baseY + dy;
                    final int z = baseZ + dz;
                    final BlockState state = getVoxyLevelZeroState(world, modelAccess, x, y, z);
                    if (!shouldOverlay(state)) {
                        continue;
                    }

                    track(minecraft.level, new BlockPos(x, y, z), state);
                }
            }
        }

        // Logged only once per game session, since the flag is not reset by ensureLevel.
        if (!loggedVoxyLeafScan) {
            loggedVoxyLeafScan = true;
            LOGGER.info("Scanning Voxy level-0 data to keep distant custom block model overlays alive.");
        }
    }

    /**
     * Only client-side levels are scanned; a null chunk is ignored.
     */
    public static void scanChunk(final Level level, final LevelChunk chunk) {
        if (!isClientLevel(level) || chunk == null) {
            return;
        }

        ensureLevel(level);
        scanChunkForOverlayBlocks(level, chunk);
    }

    /**
     * A state that no longer qualifies removes the position, so replacing an overlay block with
     * plain terrain drops its entry.
     */
    public static void update(final Level level, final BlockPos pos, final BlockState state) {
        if (!isClientLevel(level)) {
            return;
        }

        if (shouldOverlay(state)) {
            track(level, pos, state);
        } else {
            forget(level, pos);
        }
    }

    public static void forget(final Level level, final BlockPos pos) {
        if (!isClientLevel(level)) {
            return;
        }

        ensureLevel(level);
        // Removal is by packed position only; the state is not checked.
        BLOCKS.remove(pos.asLong());
    }

    /**
     * Draws tracked meshes for positions the vanilla renderer does not own, after feeding BLOCKS
     * from the loaded-chunk sweep and the Voxy scan.
     */
    public static void renderStandalonePass(final PoseStack poseStack, final MultiBufferSource buffers, final Vec3 cameraPosition) {
        if (renderedThisLevelPass) {
            return;
        }
        renderedThisLevelPass = true;

        final Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || cameraPosition == null) {
            return;
        }

        ensureLevel(minecraft.level);
        // Both scans run before the emptiness check so they can fill BLOCKS on the very first
        // frame.
        warmupLoadedChunks(minecraft.level, cameraPosition);
        scanVoxyLevelZeroAroundCamera(minecraft.level, cameraPosition);
        if (BLOCKS.isEmpty()) {
            return;
        }

        final int vanillaRenderDistance = minecraft.options.getEffectiveRenderDistance();
        // Example: effective render distance 12 with an overlap of 2 gives 10, so the overlay owns
        // chunks farther than 10 from the camera chunk.
        final int overlayStartChunkDistance = Math.max(0, vanillaRenderDistance - Math.max(0, HANDOFF_OVERLAP_CHUNKS));
        final BlockPos cameraBlockPos = BlockPos.containing(cameraPosition);
        final int cameraChunkX = cameraBlockPos.getX() >> 4;
        final int cameraChunkZ = cameraBlockPos.getZ() >> 4;
        int rendered = 0;
        // Iterates over a copy because the loop writes back into BLOCKS; each snapshot is re-read
        // so entries removed or replaced meanwhile are seen as they are now.
        for (final Entry snapshot : new ArrayList<>(BLOCKS.values())) {
            Entry entry = BLOCKS.get(snapshot.pos().asLong());
            if (entry == null) {
                continue;
            }

            // Chessboard distance in chunks; an entry in chunk (5, -3) with the camera in chunk
            // (0, 0) is 5 away.
            final int chunkDistance = Math.max(
                    Math.abs((entry.pos().getX() >> 4) - cameraChunkX),
                    Math.abs((entry.pos().getZ() >> 4) - cameraChunkZ)
            );
            if (vanillaRendererShouldOwn(minecraft.level, entry, chunkDistance, overlayStartChunkDistance)) {
                continue;
            }
            // The optional range is measured from the block centre, in squared blocks.
            if (MAX_RENDER_DISTANCE_BLOCKS > 0 && entry.pos().distToCenterSqr(cameraPosition) > MAX_RENDER_DISTANCE_SQUARED) {
                continue;
            }

            // Translates to camera-relative coordinates; the finally block pops this pose on every
            // path, including the continue below.
            poseStack.pushPose();
            poseStack.translate(
                    entry.pos().getX() - cameraPosition.x(),
                    entry.pos().getY() - cameraPosition.y(),
                    entry.pos().getZ() - cameraPosition.z()
            );

            try {
                // Entries without a usable mesh are rebaked here and the new mesh is stored so
                // later frames skip the bake.
                CapturedStaticMesh mesh = entry.mesh();
                if (mesh == null || mesh.isEmpty()) {
                    mesh = bakeStaticMesh(minecraft.level, entry.pos(), entry.state());
                    if (mesh == null || mesh.isEmpty()) {
                        continue;
                    }
                    entry = withMesh(entry, mesh);
                    BLOCKS.put(entry.pos().asLong(), entry);
                }

                renderStaticMesh(mesh, entry.state(), entry.pos(), poseStack, buffers, minecraft.level);
                markOverlayRendered(entry);
                rendered++;
                if (!loggedOverlayRender) {
                    loggedOverlayRender = true;
                    LOGGER.info("Rendered captured static custom block model overlay entries beyond vanilla view distance.");
                }
            } catch (final Throwable ignored) {
                // Skip entries whose captured model cannot be drawn.
            } finally {
                poseStack.popPose();
            }

            // Stops for this frame once the cap is reached; which entries are drawn first depends
            // on the map's iteration order.
            if (MAX_RENDERED_PER_FRAME > 0 && rendered >= MAX_RENDERED_PER_FRAME) {
                return;
            }
        }
    }

    /**
     * Bakes a fresh mesh for the position and stores it, keeping the frame bookkeeping of any
     * previous entry so re-tracking does not restart a hand-off.
     */
    private static boolean track(final Level level, final BlockPos pos, final BlockState state) {
        if (!isClientLevel(level)) {
            return false;
        }

        ensureLevel(level);
        // When the cap is reached new positions are refused, but positions already tracked can
        // still be refreshed.
        if (MAX_TRACKED_ENTRIES > 0 && BLOCKS.size() >= MAX_TRACKED_ENTRIES && !BLOCKS.containsKey(pos.asLong())) {
            return false;
        }
        final Entry previous = BLOCKS.get(pos.asLong());
        final CapturedStaticMesh mesh = bakeStaticMesh(level, pos, state);
        // A failed or empty bake returns false without touching BLOCKS, so a previous entry for
        // this position stays in place.
        if (mesh == null || mesh.isEmpty()) {
            return false;
        }

        BLOCKS.put(
                pos.asLong(),
                new Entry(
                        pos.immutable(),
                        state,
                        mesh,
                        previous == null ? renderFrame : previous.firstTrackedFrame(),
                        previous == null ? -1 : previous.lastOverlayRenderedFrame(),
                        previous == null ? -1 : previous.vanillaReadySinceFrame()
                )
        );
        if (!loggedTracking) {
            loggedTracking = true;
            LOGGER.info("Tracking captured static custom block models for Voxy overlay.");
        }
        return true;
    }

    @Nullable
    private static CapturedStaticMesh bakeStaticMesh(final Level level, final BlockPos pos, final BlockState state) {
        final Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || state == null || state.isAir()) {
            return null;
        }

        try {
            final BlockStateModel model = minecraft.getModelManager().getBlockStateModelSet().get(state);
            final List<BlockStateModelPart> parts = new ArrayList<>();
            model.collectParts(new SingleThreadedRandomSource(pos.asLong()), parts);

            final List<CapturedStaticVertex> vertices = new ArrayList<>();
            ChunkSectionLayer selectedLayer = ChunkSectionLayer.SOLID;

            for (final BlockStateModelPart part : parts) {
                selectedLayer = strongerLayer(selectedLayer, captureQuads(level, part.getQuads(null), vertices, selectedLayer));
                for (final Direction direction : Direction.values()) {
                    selectedLayer = strongerLayer(selectedLayer, captureQuads(level, part.getQuads(direction), vertices, selectedLayer));
                }
            }

            if (vertices.isEmpty()) {
                return null;
            }

            // Copies the vertex list into an immutable list and stores the light sampled at bake
            // time as the mesh's fallback.
            return new CapturedStaticMesh(renderTypeForLayer(selectedLayer), List.copyOf(vertices), stableBlockLight(level, pos, FULL_SKY_LIGHT));
        } catch (final Throwable ignored) {
            // Models that fail to bake are not captured.
            return null;
        }
    }

    /**
     * Appends four vertices per quad and returns the strongest of the incoming layer and every
     * quad's layer; a quad with no layer counts as SOLID.
     */
    private static ChunkSectionLayer captureQuads(
            final Level level,
            final List<BakedQuad> quads,
            final List<CapturedStaticVertex> vertices,
            ChunkSectionLayer currentLayer
    ) {
        if (quads == null || quads.isEmpty()) {
            return currentLayer;
        }

        for (final BakedQuad quad : quads) {
            final ChunkSectionLayer layer = quad.materialInfo().layer();
            currentLayer = strongerLayer(currentLayer, layer == null ? ChunkSectionLayer.SOLID : layer);

            // Quads without a direction are normalled and shaded as if facing up.
            final Direction normalDirection = quad.direction() == null ? Direction.UP : quad.direction();
            final Vec3i normal = normalDirection.getUnitVec3i();
            final int color = shadeColor(level, normalDirection, quad.materialInfo().shade());
            for (int vertexIndex = 0; vertexIndex < 4; vertexIndex++) {
                final Vector3fc position = quad.position(vertexIndex);
                final long uv = quad.packedUV(vertexIndex);
                // Light is stored as 0 here, which makes renderStaticMesh fall back to the block
                // light sampled at draw time.
                vertices.add(new CapturedStaticVertex(
                        position.x(),
                        position.y(),
                        position.z(),
                        color,
                        UVPair.unpackU(uv),
                        UVPair.unpackV(uv),
                        OverlayTexture.NO_OVERLAY,
                        0,
                        normal.getX(),
                        normal.getY(),
                        normal.getZ()
                ));
            }
        }
        return currentLayer;
    }

    /**
     * Turns the face shade into an opaque grey; shade 0.8 gives channel round(204.0) = 204, so
     * 0xFFCCCCCC. Unshaded quads or disabled shading give opaque white.
     */
    private static int shadeColor(final Level level, final Direction direction, final boolean shaded) {
        if (!SHADE_CAPTURED_MESH || !shaded) {
            return 0xFFFFFFFF;
        }

        final float shade = cardinalShade(level, direction);
        // Clamps to 0..255 so a shade above 1 or below 0 cannot spill into the neighbouring
        // channel.
        final int channel = Math.max(0, Math.min(255, Math.round(shade * 255.0f)));
        return 0xFF000000 | (channel << 16) | (channel << 8) | channel;
    }

    /**
     * Uses the client level's cardinal lighting when available; other levels, or a throw, use the
     * fixed table below.
     */
    private static float cardinalShade(final Level level, final Direction direction) {
        if (level instanceof ClientLevel clientLevel) {
            try {
                return clientLevel.cardinalLighting().byFace(direction);
            } catch (final Throwable ignored) {
                // Fall back to fixed per-face shade values.
            }
        }

        return switch (direction) {
            case DOWN -> 0.5f;
            case UP -> 1.0f;
            case NORTH, SOUTH -> 0.8f;
            case WEST, EAST -> 0.6f;
        };
    }

    /**
     * Orders layers TRANSLUCENT over CUTOUT over SOLID; any other layer value collapses to SOLID.
     */
    private static ChunkSectionLayer strongerLayer(final ChunkSectionLayer current, final ChunkSectionLayer other) {
        if (current == ChunkSectionLayer.TRANSLUCENT || other == ChunkSectionLayer.TRANSLUCENT) {
            return ChunkSectionLayer.TRANSLUCENT;
        }
        if (current == ChunkSectionLayer.CUTOUT || other == ChunkSectionLayer.CUTOUT) {
            return ChunkSectionLayer.CUTOUT;
        }
        return ChunkSectionLayer.SOLID;
    }

    /**
     * Uses the moving-block render types so the mesh can be drawn through a MultiBufferSource
     * outside chunk rendering.
     */
    private static RenderType renderTypeForLayer(final ChunkSectionLayer layer) {
        return switch (layer) {
            case TRANSLUCENT -> RenderTypes.translucentMovingBlock();
            case CUTOUT -> RenderTypes.cutoutMovingBlock();
            case SOLID -> RenderTypes.solidMovingBlock();
        };
    }

    /**
     * Writes the mesh into the buffer for its render type, using the current pose for positions
     * and normals.
     */
    private static void renderStaticMesh(
            final CapturedStaticMesh mesh,
            final BlockState state,
            final BlockPos pos,
            final PoseStack poseStack,
            final MultiBufferSource buffers,
            final Level level
    ) {
        final VertexConsumer consumer = buffers.getBuffer(mesh.layer());
        final PoseStack.Pose pose = poseStack.last();
        // Light is sampled once per block and shared by all of its vertices.
        final int light = stableBlockLight(level, pos, mesh.fallbackLight());
        for (final CapturedStaticVertex vertex : mesh.vertices()) {
            // A vertex's own light is used only with relighting disabled and a non-zero stored
            // light; otherwise the block light wins.
            final int vertexLight = !RELIGHT_CAPTURED_MESH && vertex.light() != 0 ? vertex.light() : light;
            consumer.addVertex(pose, vertex.x(), vertex.y(), vertex.z())
                    .setColor(vertex.color())
                    .setUv(vertex.u(), vertex.v())
                    .setOverlay(vertex.overlay())
                    .setLight(vertexLight)
                    .setNormal(pose, vertex.normalX(), vertex.normalY(), vertex.normalZ());
        }
    }

    /**
     * Returns the live packed light at the position unless it is zero or throws, in which case the
     * fallback, or full light for a zero fallback, is used.
     */
    private static int stableBlockLight(final Level level, final BlockPos pos, final int fallbackLight) {
        int light = fallbackLight == 0 ? FULL_SKY_LIGHT : fallbackLight;
        try {
            final int currentLight = LevelRenderer.getLightCoords(level, pos);
            if (currentLight != 0) {
                light = currentLight;
            }
        } catch (final Throwable ignored) {
            // Keep the fallback light.
        }
        return light;
    }

    /**
     * Returns true when the overlay should skip the entry because vanilla draws it. Out of vanilla
     * range the overlay keeps it and any hand-off timer is reset. In range, an entry the overlay
     * has not drawn recently goes straight to vanilla, while one drawn recently keeps being drawn
     * until HANDOFF_STABLE_FRAMES have passed. With the defaults, an entry drawn at frame 100 that
     * enters range at 101 is still drawn through frame 112 and hands off at 113.
     */
    private static boolean vanillaRendererShouldOwn(
            final Level level,
            final Entry entry,
            final int chunkDistance,
            final int overlayStartChunkDistance
    ) {
        // In range means the chunk is loaded at FULL status and lies within the overlay start
        // distance.
        final boolean insideVanillaRange = vanillaChunkLoaded(level, entry.pos()) && chunkDistance <= overlayStartChunkDistance;
        if (!insideVanillaRange) {
            if (entry.vanillaReadySinceFrame() >= 0) {
                updateEntry(entry.pos(), StaticBlockModelOverlay::resetVanillaReady);
            }
            return false;
        }

        if (HANDOFF_STABLE_FRAMES <= 0) {
            return true;
        }

        if (entry.lastOverlayRenderedFrame() < 0 || renderFrame - entry.lastOverlayRenderedFrame() > Math.max(0, HANDOFF_RECENT_RENDER_FRAMES)) {
            return true;
        }

        int readySince = entry.vanillaReadySinceFrame();
        // The local copy is set too, because the map update below does not change the entry
        // already held by the caller.
        if (readySince < 0) {
            readySince = renderFrame;
            updateEntry(entry.pos(), current -> withVanillaReadySince(current, renderFrame));
        }

        return renderFrame - readySince >= HANDOFF_STABLE_FRAMES;
    }

    /**
     * Writes through computeIfPresent on the live map value so fields set earlier this frame, such
     * as the ready-since frame, are kept.
     */
    private static void markOverlayRendered(final Entry entry) {
        updateEntry(entry.pos(), current -> new Entry(current.pos(), current.state(), current.mesh(), current.firstTrackedFrame(), renderFrame, current.vanillaReadySinceFrame()));
    }

    private static Entry withMesh(final Entry entry, final CapturedStaticMesh mesh) {
        return new Entry(entry.pos(), entry.state(), mesh, entry.firstTrackedFrame(), entry.lastOverlayRenderedFrame(), entry.vanillaReadySinceFrame());
    }

    private static Entry withVanillaReadySince(final Entry entry, final int frame) {
        return new Entry(entry.pos(), entry.state(), entry.mesh(), entry.firstTrackedFrame(), entry.lastOverlayRenderedFrame(), frame);
    }

    /**
     * Returns the same instance when no timer is running, avoiding a needless record copy.
     */
    private static Entry resetVanillaReady(final Entry entry) {
        return entry.vanillaReadySinceFrame() < 0 ? entry : withVanillaReadySince(entry, -1);
    }

    /**
     * Atomic per key on the concurrent map and a no-op if the position was removed meanwhile.
     */
    private static void updateEntry(final BlockPos pos, final UnaryOperator<Entry> updater) {
        BLOCKS.computeIfPresent(pos.asLong(), (ignored, current) -> updater.apply(current));
    }

    /**
     * Three protection modes qualify; every other mode, including unknown ones, does not.
     */
    private static boolean computeShouldOverlay(final BlockState state) {
        final ProtectionMode mode = CoreServices.protectedModels().mode(state);
        return mode == ProtectionMode.STATIC_CAPTURED_MESH
                || mode == ProtectionMode.DYNAMIC_BLOCK_ENTITY
                || mode == ProtectionMode.NEVER_SIMPLIFY;
    }

    /**
     * Walks a square grid of chunks around the camera in row-major order, a fixed number per
     * frame, scanning each one that is loaded. Example: radius 2 gives width 5 and 25 chunks;
     * cursor 7 maps to dx = 7 % 5 - 2 = 0 and dz = 7 / 5 - 2 = -1.
     */
    private static void warmupLoadedChunks(final Level level, final Vec3 cameraPosition) {
        if (WARMUP_CHUNKS_PER_FRAME == 0) {
            return;
        }

        final BlockPos cameraPos = BlockPos.containing(cameraPosition);
        final int cameraChunkX = cameraPos.getX() >> 4;
        final int cameraChunkZ = cameraPos.getZ() >> 4;
        final int radius = WARMUP_CHUNK_RADIUS >= 0
                ? WARMUP_CHUNK_RADIUS
                : Minecraft.getInstance().options.getEffectiveRenderDistance() + Math.max(0, WARMUP_RADIUS_MARGIN);
        final int width = radius * 2 + 1;
        final int total = width * width;
        // The budget never exceeds the grid size, so no chunk is visited twice in one frame.
        final int chunkBudget = WARMUP_CHUNKS_PER_FRAME < 0 ? total : Math.min(WARMUP_CHUNKS_PER_FRAME, total);

        for (int count = 0; count < chunkBudget; count++) {
            final int cursor = Math.floorMod(warmupChunkCursor++, total);
            final int dx = (cursor % width) - radius;
            final int dz = (cursor / width) - radius;

            try {
                // Passing false asks only for chunks already present; anything that is not a
                // LevelChunk is skipped.
                if (!(level.getChunk(cameraChunkX + dx, cameraChunkZ + dz, ChunkStatus.FULL, false) instanceof LevelChunk chunk)) {
                    continue;
                }
                // track rebakes on every hit, so each sweep re-captures meshes for positions that
                // are already tracked.
                scanChunkForOverlayBlocks(level, chunk);
            } catch (final Throwable ignored) {
                // Skip chunks that cannot be read.
            }
        }
    }

    /**
     * Tracks every qualifying block in the chunk, skipping sections that are empty or whose
     * palette holds no qualifying state.
     */
    private static void scanChunkForOverlayBlocks(final Level level, final LevelChunk chunk) {
        final ChunkPos chunkPos = chunk.getPos();
        final LevelChunkSection[] sections = chunk.getSections();
        final int minY = level.getMinY();
        for (int sectionIndex = 0; sectionIndex < sections.length; sectionIndex++) {
            final LevelChunkSection section = sections[sectionIndex];
            if (section == null || section.hasOnlyAir() || !section.maybeHas(StaticBlockModelOverlay::shouldOverlay)) {
                continue;
            }

            // Section index maps to world Y from the level floor; with minY -64, index 5 starts at
            // Y 16.
            final int baseY = minY + sectionIndex * 16;
            for (int y = 0; y < 16; y++) {
                for (int z = 0; z < 16; z++) {
                    for (int x = 0; x < 16; x++) {
                        final BlockState state = section.getBlockState(x, y, z);
                        if (!shouldOverlay(state)) {
                            continue;
                        }

                        track(level, new BlockPos(
                                (chunkPos.x() << 4) + x,
                                baseY + y,
                                (chunkPos.z() << 4) + z
                        ), state);
                    }
                }
            }
        }
    }

    private static boolean isClientLevel(final Level level) {
        return level != null && level.isClientSide();
    }

    /**
     * Asks for a FULL chunk without loading it, so only chunks already held by the client count; a
     * throw counts as not loaded.
     */
    private static boolean vanillaChunkLoaded(final Level level, final BlockPos pos) {
        try {
            return level.getChunk(pos.getX() >> 4, pos.getZ() >> 4, ChunkStatus.FULL, false) != null;
        } catch (final Throwable ignored) {
            return false;
        }
    }

    /**
     * Any change of level instance or dimension drops all tracked entries, cached decisions, scan
     * records and cursors, since they belong to the old world.
     */
    private static void ensureLevel(final Level level) {
        final ResourceKey<Level> dimension = level.dimension();
        if (cachedLevel != level || cachedDimension != dimension) {
            cachedLevel = level;
            cachedDimension = dimension;
            BLOCKS.clear();
            OVERLAY_STATE_CACHE.clear();
            SCANNED_VOXY_CELLS.clear();
            SCANNED_VOXY_LEVEL_ZERO_SECTIONS.clear();
            warmupChunkCursor = 0;
            voxyLevelZeroScanCursor = 0;
        }
    }

    /**
     * Sweeps level-0 Voxy columns, each 32 blocks wide, around the camera with a per-frame budget,
     * tracking qualifying blocks beyond loaded chunks. Example: section render distance 2 gives
     * 1024 blocks, 32 sections, width 65 and 4225 columns, so four columns per frame cover the
     * grid in 1057 frames.
     */
    private static void scanVoxyLevelZeroAroundCamera(final Level level, final Vec3 cameraPosition) {
        final WorldEngine world = cachedVoxyWorld;
        final ConnectedTextureModelFactoryAccess modelAccess = cachedModelAccess;
        if (world == null || modelAccess == null || VOXY_SCAN_COLUMNS_PER_FRAME == 0) {
            return;
        }

        final BlockPos cameraPos = BlockPos.containing(cameraPosition);
        final int centerSectionX = Math.floorDiv(cameraPos.getX(), 32);
        final int centerSectionZ = Math.floorDiv(cameraPos.getZ(), 32);
        final int radiusBlocks = VOXY_SCAN_RADIUS_BLOCKS > 0
                ? VOXY_SCAN_RADIUS_BLOCKS
                : Math.max(512, (int) Math.ceil(VoxyConfig.CONFIG.sectionRenderDistance * 512.0f));
        final int radiusSections = Math.max(1, Math.ceilDiv(radiusBlocks, 32));
        final int width = radiusSections * 2 + 1;
        final int totalColumns = width * width;
        final int budget = VOXY_SCAN_COLUMNS_PER_FRAME < 0 ? totalColumns : Math.min(VOXY_SCAN_COLUMNS_PER_FRAME, totalColumns);

        // The camera's own column is requested every frame; after its first scan the section
        // records turn it into a no-op.
        scanVoxyLevelZeroColumn(level, world, modelAccess, centerSectionX, centerSectionZ);
        for (int count = 0; count < budget; count++) {
            final int cursor = Math.floorMod(voxyLevelZeroScanCursor++, totalColumns);
            final int dx = (cursor % width) - radiusSections;
            final int dz = (cursor / width) - radiusSections;
            scanVoxyLevelZeroColumn(level, world, modelAccess, centerSectionX + dx, centerSectionZ + dz);
        }
    }

    private static void scanVoxyLevelZeroColumn(
            final Level level,
            final WorldEngine world,
            final ConnectedTextureModelFactoryAccess modelAccess,
            final int sectionX,
            final int sectionZ
    ) {
        // Covers every 32-block section between the level's minimum and maximum Y; with minY -64
        // the range starts at section -2.
        final int minSectionY = Math.floorDiv(level.getMinY(), 32);
        final int maxSectionY = Math.floorDiv(level.getMaxY() - 1, 32);
        for (int sectionY = minSectionY; sectionY <= maxSectionY; sectionY++) {
            scanVoxyLevelZeroSection(level, world, modelAccess, sectionX, sectionY, sectionZ);
        }
    }

    private static void scanVoxyLevelZeroSection(
            final Level level,
            final WorldEngine world,
            final ConnectedTextureModelFactoryAccess modelAccess,
            final int sectionX,
            final int sectionY,
            final int sectionZ
    ) {
        final long sectionKey = WorldEngine.getWorldSectionId(0, sectionX, sectionY, sectionZ);
        // The key is recorded before the lookup, so a section that is absent now is not looked up
        // again until ensureLevel clears the set.
        if (!SCANNED_VOXY_LEVEL_ZERO_SECTIONS.add(sectionKey)) {
            return;
        }

        WorldSection section = null;
        try {
            section = world.acquireIfExists(0, sectionX, sectionY, sectionZ);
            if (section == null) {
                return;
            }

            final long[] raw = section._unsafeGetRawDataArray();
            for (int y = 0; y < 32; y++) {
                for (int z = 0; z < 32; z++) {
                    for (int x = 0; x < 32; x++) {
                        // Each packed entry is decoded through Mapper; air is skipped before the
                        // block-id lookup.
                        final long block = raw[WorldSection.getIndex(x, y, z)];
                        if (Mapper.isAir(block)) {
                            continue;
                        }

                        final BlockState state = modelAccess.voxyCompat$getBlockState(Mapper.getBlockId(block));
                        if (!shouldOverlay(state)) {
                            continue;
                        }

                        // Local coordinates become world coordinates by shifting the section index
                        // by 5; section -1 with x 3 gives -29.
                        track(level, new BlockPos((sectionX << 5) + x, (sectionY << 5) + y, (sectionZ << 5) + z), state);
                    }
                }
            }
        } catch (final Throwable ignored) {
            // Skip sections that cannot be read.
        } finally {
            // Every acquired section is released here, including when the scan throws.
            if (section != null) {
                section.release(WorldSection.RELEASE_HINT_POSSIBLE_REUSE);
            }
        }
    }

    /**
     * Reads one level-0 block from Voxy storage; a missing section, air entry, unmapped id or any
     * throw all yield air, which shouldOverlay rejects. floorDiv and floorMod keep negatives
     * right: x = -1 reads section -1, local 31.
     */
    private static BlockState getVoxyLevelZeroState(
            final WorldEngine world,
            final ConnectedTextureModelFactoryAccess modelAccess,
            final int x,
            final int y,
            final int z
    ) {
        WorldSection section = null;
        try {
            section = world.acquireIfExists(0, Math.floorDiv(x, 32), Math.floorDiv(y, 32), Math.floorDiv(z, 32));
            if (section == null) {
                return Blocks.AIR.defaultBlockState();
            }

            final long raw = section._unsafeGetRawDataArray()[WorldSection.getIndex(Math.floorMod(x, 32), Math.floorMod(y, 32), Math.floorMod(z, 32))];
            if (Mapper.isAir(raw)) {
                return Blocks.AIR.defaultBlockState();
            }
            final BlockState state = modelAccess.voxyCompat$getBlockState(Mapper.getBlockId(raw));
            return state == null ? Blocks.AIR.defaultBlockState() : state;
        } catch (final Throwable ignored) {
            return Blocks.AIR.defaultBlockState();
        } finally {
            if (section != null) {
                section.release(WorldSection.RELEASE_HINT_POSSIBLE_REUSE);
            }
        }
    }

    /**
     * Frame fields use -1 for never; firstTrackedFrame is carried over unchanged by every update.
     */
    private record Entry(BlockPos pos,
                         BlockState state,
                         @Nullable CapturedStaticMesh mesh,
                         int firstTrackedFrame,
                         int lastOverlayRenderedFrame,
                         int vanillaReadySinceFrame) {
    }

    /**
     * Exposes BLOCKS through the registry API; capture ignores the reason and goes through the
     * same path as other tracking.
     */
    private static final class CapturedMeshRegistryImpl implements CapturedMeshRegistry {
        @Override
        public void capture(final Level level, final BlockPos pos, final BlockState state, final CaptureReason reason) {
            StaticBlockModelOverlay.track(level, pos, state);
        }

        @Override
        public Optional<CapturedStaticMesh> get(final ResourceKey<Level> dimension, final BlockPos pos) {
            // Only the currently cached dimension is served; any other dimension, or no cached
            // one, gives an empty result.
            if (pos == null || cachedDimension == null || !cachedDimension.equals(dimension)) {
                return Optional.empty();
            }

            final Entry entry = BLOCKS.get(pos.asLong());
            // Empty is returned both for unknown positions and for entries holding no mesh.
            return entry == null ? Optional.empty() : Optional.ofNullable(entry.mesh());
        }

        @Override
        public void invalidate(final ResourceKey<Level> dimension, final BlockPos pos) {
            // Requests for another dimension are ignored because BLOCKS holds only the cached
            // dimension.
            if (pos == null || cachedDimension == null || !cachedDimension.equals(dimension)) {
                return;
            }

            BLOCKS.remove(pos.asLong());
        }
    }
}
