/*
 * Renders a block entity's own renderer into per-texture vertex buffers, so that a software
 * rasterizer can later draw it as a static model. capture() picks the live block entity from the
 * bake context, or builds a temporary one, and passes the renderer a buffer source that turns each
 * requested class_1921 into a texture and a translucency flag. Geometry that shares a texture and
 * flag goes into one ReuseVertexConsumer, and CapturedModel.create turns the filled consumers into
 * layers that the caller owns and must close. Textures are found through fixed block-atlas types,
 * reflective reads of render-type internals, resource lookups and the texture manager's map, with
 * static caches shared across captures.
 */
package me.cortex.voxy.compat.core.impl;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import me.cortex.voxy.client.core.model.bakery.ReuseVertexConsumer;
import me.cortex.voxy.client.core.model.bakery.SoftwareRasterizer;
import me.cortex.voxy.compat.core.api.BakeContext;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1044;
import net.minecraft.class_1060;
import net.minecraft.class_1921;
import net.minecraft.class_2338;
import net.minecraft.class_2343;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_827;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A static-only utility; the caches and the once-only log flags are shared by every call to
 * capture(), whatever the block.
 */
public final class BlockEntityRenderCapture {
    private static final Logger LOGGER = LoggerFactory.getLogger("Voxy Compatibility Core");
    /**
     * Holds keys prefixed "render:" or "texture:", so each failing block or texture id is logged
     * at most once per run.
     */
    private static final Set<String> LOGGED_FAILURES = ConcurrentHashMap.newKeySet();
    /**
     * Values are Optional because a ConcurrentHashMap cannot store null, so a render type with no
     * texture is cached as empty and never searched again.
     */
    private static final Map<class_1921, Optional<class_2960>> TEXTURE_ID_CACHE = new ConcurrentHashMap<>();
    /**
     * A texture that failed to load is also cached as empty, so it is never retried. Reusing the
     * same CapturedTexture instance for an id also lets equal textures share one layer.
     */
    private static final Map<class_2960, Optional<CapturedTexture>> TEXTURE_CACHE = new ConcurrentHashMap<>();
    /**
     * Resolved once when the class is initialised; if no field is found, every texture-manager
     * lookup returns null.
     */
    private static final Field TEXTURE_MANAGER_BY_PATH = findTextureManagerByPathField();
    /**
     * Only decides whether the one-time info message has been written; it has no effect on capture
     * results.
     */
    private static boolean loggedBlockEntityCapture;

    private BlockEntityRenderCapture() {
    }

    /**
     * Returns null when the state has no block entity (method_31709 false, or the block is not a
     * class_2343), when there is no field_1687, when no renderer exists, when no layer holds
     * complete quads, or when rendering throws. On success, ownership of the returned model's
     * buffers passes to the caller, who must close it.
     */
    @Nullable
    public static CapturedModel capture(class_2680 state,
                                        @Nullable BakeContext context,
                                        int[] blockAtlasPixels,
                                        int blockAtlasWidth,
                                        int blockAtlasHeight) {
        if (!state.method_31709() || !(state.method_26204() instanceof class_2343 entityBlock)) {
            return null;
        }

        class_310 minecraft = class_310.method_1551();
        if (minecraft.field_1687 == null) {
            return null;
        }

        // An entity taken from the context is used only when its block matches; otherwise a
        // temporary one is built from the block itself.
        class_2586 entity = getContextBlockEntity(context, state);
        boolean syntheticEntity = entity == null;
        if (syntheticEntity) {
            // Without a context, the temporary entity is placed at class_2338.field_10980, because
            // no real position is known.
            entity = entityBlock.method_10123(context == null ? class_2338.field_10980 : context.pos(), state);
        }
        if (entity == null) {
            return null;
        }

        class_827<class_2586> renderer = getRenderer(minecraft, entity);
        if (renderer == null) {
            return null;
        }

        // One wrapper is made per call, so every block-atlas render type in this capture maps to
        // the same instance, and therefore to the same LayerKey.
        CapturedTexture blockAtlas = new CapturedTexture(blockAtlasPixels, blockAtlasWidth, blockAtlasHeight);
        // Insertion order is the order in which render types are first requested, and it becomes
        // the order in which layers are rasterized.
        Map<LayerKey, LayerCapture> layerConsumers = new LinkedHashMap<>();
        try {
            // Only the temporary entity gets the level and state set; a context entity already
            // belongs to its level.
            if (syntheticEntity) {
                entity.method_31662(minecraft.field_1687);
                entity.method_31664(state);
            }

            class_4587 poseStack = new class_4587();
            // Called by the renderer for each render type it draws into. Types whose texture
            // cannot be resolved get a sink that drops their vertices.
            class_4597 buffers = renderType -> {
                CapturedTexture texture = resolveTexture(renderType, blockAtlas);
                if (texture == null) {
                    return NoOpVertexConsumer.INSTANCE;
                }

                // LayerKey equality compares the CapturedTexture by record equality, and the
                // record's int[] is compared by reference. Two types share a layer only when they
                // resolve to the same cached or block-atlas instance and have the same
                // translucency.
                LayerKey key = new LayerKey(texture, isTranslucent(renderType));
                LayerCapture layer = layerConsumers.computeIfAbsent(key, ignored -> new LayerCapture(new ReuseVertexConsumer(1)));
                // A new sphere wrapper is made for each request, but it writes into the layer's
                // shared consumer, so sphere and flat geometry with the same key end up together.
                return isSphereRenderType(renderType)
                        ? new SphereVertexConsumer(layer.consumer)
                        : (class_4588) layer.consumer;
            };

            // Full-bright light, no overlay
            renderer.method_3569(entity, 0.0F, poseStack, buffers, 15728880, class_4608.field_21444);
            // Empty layers, and layers with incomplete quads, are freed inside create. A null
            // result means nothing usable was drawn.
            CapturedModel model = CapturedModel.create(layerConsumers);
            if (model != null && !loggedBlockEntityCapture) {
                loggedBlockEntityCapture = true;
                LOGGER.info("Captured block entity renderer quads for Voxy LOD compatibility.");
            }
            return model;
        } catch (Throwable throwable) {
            logOnce(state, throwable);
            release(layerConsumers.values());
            return null;
        }
    }

    /**
     * Returns the entity at the context position only if its block is the same object as the
     * expected state's block. Lookup errors give null, which makes capture() fall back to a
     * temporary entity.
     */
    @Nullable
    private static class_2586 getContextBlockEntity(@Nullable BakeContext context, class_2680 expectedState) {
        if (context == null) {
            return null;
        }
        try {
            class_2586 entity = context.level().method_8321(context.pos());
            if (entity == null || entity.method_11010().method_26204() != expectedState.method_26204()) {
                return null;
            }
            return entity;
        } catch (Throwable ignored) {
            return null;
        }
    }

    @Nullable
    private static class_827<class_2586> getRenderer(class_310 minecraft, class_2586 entity) {
        return minecraft.method_31975().method_3550(entity);
    }

    /**
     * The block-atlas types reuse the atlas pixels supplied by the caller. Every other type is
     * resolved to an id first and then loaded through the shared texture cache.
     */
    @Nullable
    private static CapturedTexture resolveTexture(class_1921 renderType, CapturedTexture blockAtlas) {
        if (isBlockAtlasRenderType(renderType)) {
            return blockAtlas;
        }

        class_2960 textureId = findTextureId(renderType);
        if (textureId == null) {
            return null;
        }
        return loadTexture(textureId);
    }

    /**
     * The check is by identity against five fixed render-type instances; equal but distinct
     * instances do not match.
     */
    private static boolean isBlockAtlasRenderType(class_1921 renderType) {
        return renderType == class_1921.method_23577()
                || renderType == class_1921.method_23581()
                || renderType == class_1921.method_23579()
                || renderType == class_1921.method_23583()
                || renderType == class_1921.method_29997();
    }

    /**
     * The name test uses toString(), so any type whose description mentions translucent or
     * transparent is blended too, not only the one fixed instance.
     */
    private static boolean isTranslucent(class_1921 renderType) {
        String name = renderType.toString().toLowerCase(Locale.ROOT);
        return renderType == class_1921.method_23583()
                || name.contains("translucent")
                || name.contains("transparent");
    }

    /**
     * Tries the direct state/textureState/cutoutTexture path first, and only when that yields
     * nothing does it walk the object graph. Both outcomes are cached per render type.
     */
    @Nullable
    private static class_2960 findTextureId(class_1921 renderType) {
        return TEXTURE_ID_CACHE.computeIfAbsent(renderType, type -> {
            class_2960 directTextureId = findCompositeTextureId(type);
            if (directTextureId != null) {
                return Optional.of(directTextureId);
            }
            return Optional.ofNullable(findTextureId(type, 0, new IdentityHashMap<>()));
        }).orElse(null);
    }

    /**
     * A depth-first search over fields, Optionals and Iterables for the first class_2960 that
     * resolves to a real texture. Depth runs from 0 to 7, so at most eight levels are searched.
     * The identity map stops cycles, but it also means an object reached first by another path is
     * never searched again.
     */
    @Nullable
    private static class_2960 findTextureId(Object object, int depth, IdentityHashMap<Object, Boolean> visited) {
        if (object == null || depth > 7 || visited.put(object, Boolean.TRUE) != null) {
            return null;
        }

        if (object instanceof class_2960 id) {
            // An id without texture-like shape is accepted only if it is registered or exists as a
            // resource exactly as written.
            return resolveExistingTextureId(id, looksLikeTexture(id));
        }

        if (object instanceof Optional<?> optional) {
            return optional
                    .map(value -> findTextureId(value, depth + 1, visited))
                    .orElse(null);
        }

        if (object instanceof Iterable<?> iterable) {
            for (Object value : iterable) {
                class_2960 id = findTextureId(value, depth + 1, visited);
                if (id != null) {
                    return id;
                }
            }
            return null;
        }

        Class<?> type = object.getClass();
        // Boxed values, strings and enums cannot hold a texture id, so they are skipped to keep
        // the walk short.
        if (type.isPrimitive() || type.isEnum() || type.getName().startsWith("java.lang.")) {
            return null;
        }

        // Fields are searched from the concrete class up through its superclasses, and the first
        // match in declared-field order wins. Fields whose access or read throws are silently
        // skipped.
        for (Class<?> cursor = type; cursor != null && cursor != Object.class; cursor = cursor.getSuperclass()) {
            for (var field : cursor.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || field.getType().isPrimitive()) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    class_2960 id = findTextureId(field.get(object), depth + 1, visited);
                    if (id != null) {
                        return id;
                    }
                } catch (Throwable ignored) {
                }
            }
        }

        return null;
    }

    /**
     * Any path with a slash counts, so for example "entity/chest/normal" qualifies even without a
     * prefix or suffix.
     */
    private static boolean looksLikeTexture(class_2960 id) {
        String path = id.method_12832();
        return path.startsWith("textures/") || path.endsWith(".png") || path.contains("/");
    }

    /**
     * Adds a "textures/" prefix and a ".png" suffix only where they are missing, so
     * "entity/chest/normal" becomes "textures/entity/chest/normal.png" in the same namespace.
     */
    private static class_2960 normalizeTextureId(class_2960 id) {
        String path = id.method_12832();
        if (!path.startsWith("textures/")) {
            path = "textures/" + path;
        }
        if (!path.endsWith(".png")) {
            path = path + ".png";
        }
        return class_2960.method_60655(id.method_12836(), path);
    }

    @Nullable
    private static class_2960 resolveExistingTextureId(class_2960 id) {
        return resolveExistingTextureId(id, true);
    }

    /**
     * A registered id is returned as is. When allowNormalizedResource is true, the normalized form
     * is preferred if it exists as a resource or is registered, and then the raw id is tried as a
     * resource. When it is false, only an id whose raw resource exists gets past the first checks.
     */
    @Nullable
    private static class_2960 resolveExistingTextureId(class_2960 id, boolean allowNormalizedResource) {
        if (getRegisteredTexture(id) != null) {
            return id;
        }
        if (!allowNormalizedResource && !resourceExists(id)) {
            return null;
        }

        class_2960 normalized = normalizeTextureId(id);
        if (allowNormalizedResource && (resourceExists(normalized) || getRegisteredTexture(normalized) != null)) {
            return normalized;
        }
        if (resourceExists(id)) {
            return id;
        }
        return null;
    }

    /**
     * Reads cutoutTexture from the render type's texture state by exact method and field names. If
     * any step is missing or throws, the result is null and findTextureId falls back to the
     * generic walk.
     */
    @Nullable
    private static class_2960 findCompositeTextureId(class_1921 renderType) {
        try {
            Object state = invokeNoArg(renderType, "state");
            if (state == null) {
                return null;
            }

            Object textureState = readField(state, "textureState");
            if (textureState == null) {
                return null;
            }

            Object value = invokeNoArg(textureState, "cutoutTexture");
            // Only an Optional that holds a class_2960 is accepted; an empty Optional or any other
            // return type gives null.
            if (!(value instanceof Optional<?> optional) || !(optional.orElse(null) instanceof class_2960 id)) {
                return null;
            }
            return resolveExistingTextureId(id, looksLikeTexture(id));
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Picks the first zero-argument method with this name, searching from the subclass upward. If
     * invoking it throws, null is returned at once and no other declaration is tried.
     */
    @Nullable
    private static Object invokeNoArg(Object object, String methodName) {
        for (Class<?> cursor = object.getClass(); cursor != null && cursor != Object.class; cursor = cursor.getSuperclass()) {
            for (var method : cursor.getDeclaredMethods()) {
                if (!method.getName().equals(methodName) || method.getParameterCount() != 0) {
                    continue;
                }
                try {
                    method.setAccessible(true);
                    return method.invoke(object);
                } catch (Throwable ignored) {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Each class in the hierarchy is tried in turn. A missing field or a failed access moves on to
     * the superclass, and null is returned if none succeeds.
     */
    @Nullable
    private static Object readField(Object object, String fieldName) {
        for (Class<?> cursor = object.getClass(); cursor != null && cursor != Object.class; cursor = cursor.getSuperclass()) {
            try {
                var field = cursor.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field.get(object);
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * Checks the resource manager only, so textures that exist only in the texture manager report
     * false here.
     */
    private static boolean resourceExists(class_2960 textureId) {
        return class_310.method_1551().method_1478().method_14486(textureId).isPresent();
    }

    /**
     * Matches on both the description and the runtime class name, so subclasses whose name
     * contains sphere are caught even when their toString() does not say so.
     */
    private static boolean isSphereRenderType(class_1921 renderType) {
        String name = renderType.toString().toLowerCase(Locale.ROOT);
        String className = renderType.getClass().getName().toLowerCase(Locale.ROOT);
        return name.contains("spherify")
                || name.contains("sphere")
                || className.contains("sphere");
    }

    /**
     * Replaces every incoming quad with a UV-mapped sphere fitted to the quad's corners.
     */
    private static final class SphereVertexConsumer implements class_4588 {
        /**
         * Each incoming quad becomes 6 × 12 = 72 quads, that is 288 vertices.
         */
        private static final int LONGITUDE_SEGMENTS = 12;
        private static final int LATITUDE_SEGMENTS = 6;
        /**
         * Corners of a square of side s lie s/√2 from its centre, so this factor makes the radius
         * s/2. For example, a unit quad gives a corner distance of 0.7071 and a radius of 0.5.
         */
        private static final float INV_SQRT_2 = 0.70710677F;

        private final ReuseVertexConsumer target;
        /**
         * Buffers the positions of the quad under construction; vertexCount is the index of the
         * next slot and is always 0 to 3 between calls.
         */
        private final float[] x = new float[4];
        private final float[] y = new float[4];
        private final float[] z = new float[4];
        private int vertexCount;

        private SphereVertexConsumer(ReuseVertexConsumer target) {
            this.target = target;
        }

        /**
         * Only positions are recorded. On the fourth, the sphere is emitted and the buffer resets,
         * and a trailing quad with fewer than four positions produces nothing.
         */
        public class_4588 method_22912(float x, float y, float z) {
            int index = this.vertexCount++;
            this.x[index] = x;
            this.y[index] = y;
            this.z[index] = z;

            if (this.vertexCount == 4) {
                this.emitSphere();
                this.vertexCount = 0;
            }

            return this;
        }

        /**
         * Colour, UV, light, overlay and normal calls are accepted for chaining and ignored,
         * because emitSphere writes its own UVs and nothing else.
         */
        public class_4588 method_1336(int red, int green, int blue, int alpha) {
            return this;
        }

        @Override
        public class_4588 method_39415(int color) {
            return this;
        }

        @Override
        public class_4588 method_22913(float u, float v) {
            return this;
        }

        public class_4588 method_60796(int u, int v) {
            return this;
        }

        public class_4588 method_22921(int u, int v) {
            return this;
        }

        public class_4588 method_22914(float x, float y, float z) {
            return this;
        }

        /**
         * Builds a frame from the quad: its centre, the edge from corner 0 to corner 1 as right,
         * the edge from corner 0 to corner 3 as up, and their cross product as forward. It then
         * sweeps latitude and longitude bands around that frame.
         */
        private void emitSphere() {
            float centerX = (this.x[0] + this.x[1] + this.x[2] + this.x[3]) * 0.25F;
            float centerY = (this.y[0] + this.y[1] + this.y[2] + this.y[3]) * 0.25F;
            float centerZ = (this.z[0] + this.z[1] + this.z[2] + this.z[3]) * 0.25F;

            float rightX = (this.x[0] - this.x[1]) * 0.5F;
            float rightY = (this.y[0] - this.y[1]) * 0.5F;
            float rightZ = (this.z[0] - this.z[1]) * 0.5F;
            float upX = (this.x[0] - this.x[3]) * 0.5F;
            float upY = (this.y[0] - this.y[3]) * 0.5F;
            float upZ = (this.z[0] - this.z[3]) * 0.5F;

            // A quad that collapses to a point gives a radius near zero, and the quad is dropped
            // without emitting anything.
            float radius = averageCornerDistance(centerX, centerY, centerZ, this.x, this.y, this.z) * INV_SQRT_2;
            if (radius <= 0.0001F) {
                return;
            }

            float rightLength = length(rightX, rightY, rightZ);
            float upLength = length(upX, upY, upZ);
            // If either edge is degenerate, the sphere falls back to world-axis orientation
            // instead of dividing by a near-zero length.
            if (rightLength <= 0.0001F || upLength <= 0.0001F) {
                rightX = 1.0F;
                rightY = 0.0F;
                rightZ = 0.0F;
                upX = 0.0F;
                upY = 1.0F;
                upZ = 0.0F;
            } else {
                rightX /= rightLength;
                rightY /= rightLength;
                rightZ /= rightLength;
                upX /= upLength;
                upY /= upLength;
                upZ /= upLength;
            }

            float forwardX = rightY * upZ - rightZ * upY;
            float forwardY = rightZ * upX - rightX * upZ;
            float forwardZ = rightX * upY - rightY * upX;
            float forwardLength = length(forwardX, forwardY, forwardZ);
            // Parallel edges give a zero cross product, so the world Z axis is used as forward
            // instead.
            if (forwardLength <= 0.0001F) {
                forwardX = 0.0F;
                forwardY = 0.0F;
                forwardZ = 1.0F;
            } else {
                forwardX /= forwardLength;
                forwardY /= forwardLength;
                forwardZ /= forwardLength;
            }

            for (int lat = 0; lat < LATITUDE_SEGMENTS; lat++) {
                float v0 = lat / (float) LATITUDE_SEGMENTS;
                float v1 = (lat + 1) / (float) LATITUDE_SEGMENTS;
                // phi runs from -π/2 at the first band to +π/2 at the last, from pole to pole.
                float phi0 = (v0 - 0.5F) * 3.1415927F;
                float phi1 = (v1 - 0.5F) * 3.1415927F;

                for (int lon = 0; lon < LONGITUDE_SEGMENTS; lon++) {
                    float u0 = lon / (float) LONGITUDE_SEGMENTS;
                    float u1 = (lon + 1) / (float) LONGITUDE_SEGMENTS;
                    // theta covers a full turn, so the last segment's u1 = 1 meets the first
                    // segment's u0 = 0 at the same angle, closing the seam.
                    float theta0 = u0 * 6.2831855F;
                    float theta1 = u1 * 6.2831855F;

                    // The four corners go around each patch in order, and v is flipped (1 - v) so
                    // that the band with the lowest phi gets the highest v.
                    this.emitSphereVertex(centerX, centerY, centerZ, rightX, rightY, rightZ, upX, upY, upZ, forwardX, forwardY, forwardZ, radius, theta0, phi0, u0, 1.0F - v0);
                    this.emitSphereVertex(centerX, centerY, centerZ, rightX, rightY, rightZ, upX, upY, upZ, forwardX, forwardY, forwardZ, radius, theta0, phi1, u0, 1.0F - v1);
                    this.emitSphereVertex(centerX, centerY, centerZ, rightX, rightY, rightZ, upX, upY, upZ, forwardX, forwardY, forwardZ, radius, theta1, phi1, u1, 1.0F - v1);
                    this.emitSphereVertex(centerX, centerY, centerZ, rightX, rightY, rightZ, upX, upY, upZ, forwardX, forwardY, forwardZ, radius, theta1, phi0, u1, 1.0F - v0);
                }
            }
        }

        private void emitSphereVertex(float centerX, float centerY, float centerZ,
                                      float rightX, float rightY, float rightZ,
                                      float upX, float upY, float upZ,
                                      float forwardX, float forwardY, float forwardZ,
                                      float radius,
                                      float theta,
                                      float phi,
                                      float u,
                                      float v) {
            // The unit-sphere point (cos θ cos φ, sin φ, sin θ cos φ) is mapped onto the
            // right/up/forward frame, then scaled by the radius and offset by the centre.
            float cosPhi = (float) Math.cos(phi);
            float px = (float) Math.cos(theta) * cosPhi;
            float py = (float) Math.sin(phi);
            float pz = (float) Math.sin(theta) * cosPhi;

            this.target.addVertex(
                    centerX + (rightX * px + upX * py + forwardX * pz) * radius,
                    centerY + (rightY * px + upY * py + forwardY * pz) * radius,
                    centerZ + (rightZ * px + upZ * py + forwardZ * pz) * radius
            );
            this.target.setUv(u, v);
        }

        /**
         * The mean distance from the centre to the four buffered corners.
         */
        private static float averageCornerDistance(float centerX, float centerY, float centerZ,
                                                   float[] x, float[] y, float[] z) {
            float distance = 0.0F;
            for (int i = 0; i < 4; i++) {
                distance += length(x[i] - centerX, y[i] - centerY, z[i] - centerZ);
            }
            return distance * 0.25F;
        }

        private static float length(float x, float y, float z) {
            return (float) Math.sqrt(x * x + y * y + z * z);
        }
    }

    /**
     * Misses are cached as empty, so a texture id that cannot be loaded is attempted only once per
     * run.
     */
    @Nullable
    private static CapturedTexture loadTexture(class_2960 textureId) {
        return TEXTURE_CACHE.computeIfAbsent(textureId, id -> Optional.ofNullable(loadTextureUncached(id))).orElse(null);
    }

    /**
     * The resource pack is tried first; if it does not have the id, a registered class_1043 with
     * non-null pixels from method_4525 is copied instead. Other registered texture kinds give
     * null.
     */
    @Nullable
    private static CapturedTexture loadTextureUncached(class_2960 textureId) {
        class_310 minecraft = class_310.method_1551();
        try {
            // The stream and the decoded image are both closed on exit, which is safe because
            // copyTexture copies all pixels into a new array first.
            Optional<class_3298> resource = minecraft.method_1478().method_14486(textureId);
            if (resource.isPresent()) {
                try (InputStream stream = resource.get().method_14482();
                     class_1011 image = class_1011.method_4309(stream)) {
                    return copyTexture(image);
                }
            }

            class_1044 texture = getRegisteredTexture(textureId);
            if (!((Object) texture instanceof class_1043 dynamicTexture)) {
                return null;
            }

            class_1011 pixels = dynamicTexture.method_4525();
            if (pixels == null) {
                return null;
            }
            return copyTexture(pixels);
        } catch (Throwable throwable) {
            // Load failures are logged once per id, and loadTexture caches the resulting null.
            if (LOGGED_FAILURES.add("texture:" + textureId)) {
                LOGGER.warn("Unable to load block entity render texture {} for Voxy LOD capture.", textureId, throwable);
            }
            return null;
        }
    }

    /**
     * Copies pixels row by row into a row-major array, keeping the values exactly as method_4315
     * returns them. For example, with a width of 16, pixel (3, 2) lands at index 2 * 16 + 3 = 35.
     */
    private static CapturedTexture copyTexture(class_1011 image) {
        int width = image.method_4307();
        int height = image.method_4323();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = image.method_4315(x, y);
            }
        }
        return new CapturedTexture(pixels, width, height);
    }

    /**
     * Reads the texture manager's map through the cached field on every call, so it sees textures
     * registered after class initialisation. A missing field, a non-map value or a failed cast all
     * give null.
     */
    @Nullable
    private static class_1044 getRegisteredTexture(class_2960 textureId) {
        if (TEXTURE_MANAGER_BY_PATH == null) {
            return null;
        }
        try {
            class_1060 textureManager = class_310.method_1551().method_1531();
            Object value = TEXTURE_MANAGER_BY_PATH.get(textureManager);
            if (!(value instanceof Map<?, ?> map)) {
                return null;
            }
            return (class_1044) map.get(textureId);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Takes the first Map-typed field that getDeclaredFields reports on class_1060 and can be made
     * accessible.
     */
    @Nullable
    private static Field findTextureManagerByPathField() {
        for (Field field : class_1060.class.getDeclaredFields()) {
            if (Map.class.isAssignableFrom(field.getType())) {
                try {
                    field.setAccessible(true);
                    return field;
                } catch (Throwable ignored) {
                }
            }
        }
        return null;
    }

    /**
     * Keys on the block rather than the full state, so all states of one block share a single
     * warning.
     */
    private static void logOnce(class_2680 state, Throwable throwable) {
        String key = "render:" + state.method_26204();
        if (LOGGED_FAILURES.add(key)) {
            LOGGER.warn("Unable to capture block entity renderer for {} in Voxy LOD compatibility addon.", state, throwable);
        }
    }

    private static void release(Iterable<LayerCapture> captures) {
        for (LayerCapture capture : captures) {
            capture.consumer.free();
        }
    }

    public record CapturedTexture(int[] pixels, int width, int height) {
    }

    /**
     * Owns the ReuseVertexConsumers of its layers from creation until close(). translucent and
     * discard are true if any layer is translucent or any consumer reported anyDiscard.
     */
    public static final class CapturedModel implements AutoCloseable {
        private final List<CapturedLayer> layers;
        private final boolean translucent;
        private final boolean discard;

        private CapturedModel(List<CapturedLayer> layers, boolean translucent, boolean discard) {
            this.layers = layers;
            this.translucent = translucent;
            this.discard = discard;
        }

        /**
         * Consumers that are empty, or whose quadCount() throws IllegalStateException, are freed
         * here and left out, so they never reach the model.
         */
        @Nullable
        private static CapturedModel create(Map<LayerKey, LayerCapture> consumers) {
            List<CapturedLayer> layers = new ArrayList<>();
            boolean translucent = false;
            boolean discard = false;
            for (var entry : consumers.entrySet()) {
                ReuseVertexConsumer consumer = entry.getValue().consumer;
                if (consumer.isEmpty() || !hasCompleteQuads(consumer)) {
                    consumer.free();
                    continue;
                }

                LayerKey key = entry.getKey();
                translucent |= key.translucent;
                discard |= consumer.anyDiscard;
                layers.add(new CapturedLayer(key.texture, key.translucent, consumer));
            }
            if (layers.isEmpty()) {
                return null;
            }
            return new CapturedModel(layers, translucent, discard);
        }

        private static boolean hasCompleteQuads(ReuseVertexConsumer consumer) {
            try {
                consumer.quadCount();
                return true;
            } catch (IllegalStateException ignored) {
                return false;
            }
        }

        public boolean translucent() {
            return this.translucent;
        }

        public boolean discard() {
            return this.discard;
        }

        /**
         * Draws the layers in capture order, switching the sampler texture and blending for each
         * one before rastering its consumer with the same view matrix.
         */
        public void rasterize(SoftwareRasterizer rasterizer, Matrix4f view) {
            for (CapturedLayer layer : this.layers) {
                rasterizer.setSamplerTexture(layer.texture.pixels, layer.texture.width, layer.texture.height);
                rasterizer.setBlending(layer.translucent);
                rasterizer.raster(view, layer.consumer);
            }
        }

        /**
         * Frees every layer's consumer; the model's buffers are not released any other way.
         */
        @Override
        public void close() {
            for (CapturedLayer layer : this.layers) {
                layer.consumer.free();
            }
        }
    }

    /**
     * Groups captured geometry. Equality relies on CapturedTexture instance identity through its
     * array field, together with the translucency flag.
     */
    private record LayerKey(CapturedTexture texture, boolean translucent) {
    }

    private record CapturedLayer(CapturedTexture texture, boolean translucent, ReuseVertexConsumer consumer) {
    }

    private record LayerCapture(ReuseVertexConsumer consumer) {
    }

    /**
     * Returned for render types without a resolvable texture, so the renderer can still chain
     * calls while the geometry is thrown away.
     */
    private enum NoOpVertexConsumer implements class_4588 {
        INSTANCE;

        public class_4588 method_22912(float x, float y, float z) {
            return this;
        }

        public class_4588 method_1336(int red, int green, int blue, int alpha) {
            return this;
        }

        @Override
        public class_4588 method_39415(int color) {
            return this;
        }

        @Override
        public class_4588 method_22913(float u, float v) {
            return this;
        }

        public class_4588 method_60796(int u, int v) {
            return this;
        }

        public class_4588 method_22921(int u, int v) {
            return this;
        }

        public class_4588 method_22914(float x, float y, float z) {
            return this;
        }
    }
}
