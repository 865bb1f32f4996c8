/*
 * Mixin into Voxy's RenderDataFactory that replaces its per-section voxel preparation with one
 * that swaps in connected-texture model variants and leaves statically overlaid blocks out of the
 * mesh. Injections at the start and return of generateMesh record the section being built, and the
 * overwritten prepareSectionData reads that section's position and LOD level to compute world
 * coordinates and fetch neighbours. For each voxel it writes packed model data into sectionData,
 * builds per-64-voxel occupancy, opacity and fluid masks, and returns a bit mask of neighbour
 * sections and flags. Neighbour lookups read the stored raw array inside the section and acquire
 * adjacent same-level sections outside it.
 */
package me.cortex.voxy.compat.core.mixin;

import java.lang.reflect.Method;

import me.cortex.voxy.client.core.model.ModelFactory;
import me.cortex.voxy.client.core.model.ModelQueries;
import me.cortex.voxy.client.core.rendering.building.BuiltSection;
import me.cortex.voxy.client.core.rendering.building.RenderDataFactory;
import me.cortex.voxy.common.world.WorldEngine;
import me.cortex.voxy.common.world.WorldSection;
import me.cortex.voxy.common.world.other.Mapper;
import me.cortex.voxy.compat.core.impl.StaticBlockModelOverlay;
import me.cortex.voxy.compat.core.internal.ConnectedTextureModelFactoryAccess;

import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = RenderDataFactory.class, remap = false)
public abstract class RenderDataFactoryMixin {
    /**
     * Connected-texture variants are only used for sections whose LOD level is at or below this
     * value, read from the voxy.compat.ctm.maxLodLevel system property and defaulting to 4.
     */
    @Unique
    private static final int VOXY_COMPAT_MAX_CONNECTED_TEXTURE_LOD_LEVEL =
            Integer.getInteger("voxy.compat.ctm.maxLodLevel", 4);

    /**
     * Resolved once when the class loads; when it is null, no model is treated as complex and
     * every non-air, non-zero model is counted in the masks.
     */
    @Unique
    private static final Method VOXY_COMPAT_IS_COMPLEX_MODEL_METHOD = voxyCompat$findIsComplexModelMethod();

    @Shadow
    @Final
    private WorldEngine world;
    @Shadow
    @Final
    private ModelFactory modelMan;
    @Shadow
    @Final
    private long[] sectionData;
    @Shadow
    @Final
    private int[] opaqueMasks;
    @Shadow
    @Final
    private int[] nonOpaqueMasks;
    @Shadow
    @Final
    private int[] fluidMasks;


    /**
     * Non-null only while generateMesh runs; prepareSectionData dereferences it for every non-air
     * voxel, so it must only run inside generateMesh.
     */
    @Unique
    private WorldSection voxyCompat$currentSection;
    /**
     * Kept so neighbourhood lookups read the same raw array that prepareSectionData is walking.
     */
    @Unique
    private long[] voxyCompat$rawSectionData;

    /**
     * Shadowed private methods; the body never runs because Mixin links calls to the target
     * class's own method.
     */
    @Shadow
    private static long packPartialQuadData(int modelId, long state, long metadata) {
        throw new AssertionError();
    }

    @Shadow
    private static int getNeighborMsk(long notEmpty, int i) {
        throw new AssertionError();
    }

    @Inject(method = "generateMesh", at = @At("HEAD"))
    private void voxyCompat$beginSectionContext(WorldSection section, CallbackInfoReturnable<BuiltSection> cir) {
        this.voxyCompat$currentSection = section;
    }

    @Inject(method = "generateMesh", at = @At("RETURN"))
    private void voxyCompat$clearSectionContext(WorldSection section, CallbackInfoReturnable<BuiltSection> cir) {
        // Both fields are cleared so a later call cannot read a finished section's position or raw
        // data.
        this.voxyCompat$currentSection = null;
        this.voxyCompat$rawSectionData = null;
    }

    /**
     * Replaces section preparation so connected-texture blocks get their variant model ids
     * and statically overlaid blocks are left out of the mesh.
     */
    @Overwrite
    private int prepareSectionData(long[] rawSectionData) {
        this.voxyCompat$rawSectionData = rawSectionData;
        long[] sectionData = this.sectionData;
        // Indexed by block id: -1 stops preparation, 0 is handled like air, any other value is the
        // model id.
        final int[] rawModelIds = this.modelMan._unsafeRawAccess();
        final ConnectedTextureModelFactoryAccess compat = (ConnectedTextureModelFactoryAccess) this.modelMan;
        StaticBlockModelOverlay.rememberVoxyAccess(this.world, compat);

        long opaque = 0;
        long notEmpty = 0;
        long pureFluid = 0;
        long partialFluid = 0;

        int neighborAcquireMskAndFlags = 0;

        int i = 0;
        // The 32768 voxels are walked in 512 groups of 64, and bit j of each group mask stands for
        // voxel j of that group.
        for (int q = 0; q < (32 * 32 * 32) / 64; q++) {
            for (int j = 0; j < 64; j++) {
                long block = rawSectionData[i];
                if (Mapper.isAir(block)) {
                    // Air keeps only the top eight bits of the raw value, shifted down one place,
                    // and gets zero metadata.
                    sectionData[i * 2] = (block & ~(-1L >>> 8)) >>> 1;
                    sectionData[i * 2 + 1] = 0;
                } else {
                    int blockId = Mapper.getBlockId(block);
                    // Index layout is x in bits 0-4, z in bits 5-9, y in bits 10-14; for example i
                    // = 1057 gives x = 1, z = 1, y = 1.
                    int x = i & 31;
                    int z = (i >> 5) & 31;
                    int y = (i >> 10) & 31;
                    int globalX = voxyCompat$globalBlockCoord(this.voxyCompat$currentSection.x, x);
                    int globalY = voxyCompat$globalBlockCoord(this.voxyCompat$currentSection.y, y);
                    int globalZ = voxyCompat$globalBlockCoord(this.voxyCompat$currentSection.z, z);
                    BlockState blockState = compat.voxyCompat$getBlockState(blockId);
                    int modelId = rawModelIds[blockId];
                    if (modelId == -1) {
                        // Stops at this voxel and returns the block id with the sign bit set, so
                        // the result is negative; later voxels and masks are not written.
                        return (blockId) | Integer.MIN_VALUE;
                    } else if (modelId == 0) {
                        sectionData[i * 2] = (block & ~(-1L >>> 8)) >>> 1;
                        sectionData[i * 2 + 1] = 0;
                    } else {
                        boolean connectedVariant =
                                this.voxyCompat$currentSection.lvl <= VOXY_COMPAT_MAX_CONNECTED_TEXTURE_LOD_LEVEL
                                        && compat.voxyCompat$hasConnectedTextureRule(blockId);
                        // At level 0 a tracked voxel is written as air and skipped; at higher
                        // levels the overlay only scans, and the voxel is still meshed normally.
                        if (!connectedVariant && StaticBlockModelOverlay.shouldOverlay(blockState)) {
                            if (this.voxyCompat$currentSection.lvl == 0) {
                                if (StaticBlockModelOverlay.trackFromVoxySection(globalX, globalY, globalZ, 0, blockState)) {
                                    sectionData[i * 2] = (block & ~(-1L >>> 8)) >>> 1;
                                    sectionData[i * 2 + 1] = 0;
                                    // The continue bypasses the i++ at the loop end, so i must be
                                    // advanced here to keep it in step with j.
                                    ++i;
                                    continue;
                                }
                            } else {
                                StaticBlockModelOverlay.scanVoxyLeafCube(
                                        this.world,
                                        compat,
                                        globalX,
                                        globalY,
                                        globalZ,
                                        this.voxyCompat$currentSection.lvl
                                );
                            }
                        }
                        if (connectedVariant) {
                            int[] neighborhood = voxyCompat$captureConnectedTextureNeighborhood(i);
                            int mask = voxyCompat$computeConnectedTextureNeighborhoodMask(blockId, neighborhood);
                            modelId = compat.voxyCompat$getConnectedTextureBlockModelId(blockId, mask, globalX, globalY, globalZ, neighborhood);
                            // Connected voxels on a section face also request that neighbour
                            // section, because their neighbourhood reaches into it.
                            neighborAcquireMskAndFlags |= voxyCompat$getBoundaryNeighborMask(i);
                        }
                        long modelMetadata = this.modelMan.getModelMetadataFromClientId(modelId);
                        long packed = packPartialQuadData(modelId, block, modelMetadata);
                        sectionData[i * 2] = packed;
                        sectionData[i * 2 + 1] = modelMetadata;
                        // Complex models still get their sectionData entries but add no bits to
                        // any mask.
                        if (!voxyCompat$isComplexModel(modelMetadata)) {
                            notEmpty |= 1L << j;
                            opaque |= ((long) ModelQueries._isFullyOpaque(modelMetadata)) << j;
                            pureFluid |= ((long) ModelQueries._isFluid(modelMetadata)) << j;
                            partialFluid |= ((long) ModelQueries._containsFluid(modelMetadata)) << j;
                        }
                    }
                }
                i++;
            }

            // Groups with no counted voxel write nothing and leave their mask slots as they were;
            // their other masks are already zero, so no reset is needed.
            if (notEmpty != 0) {
                // Non-opaque means present but not fully opaque and not pure fluid; with notEmpty
                // = 0b111, opaque = 0b001 and pureFluid = 0b100, the result is 0b010.
                long nonOpaque = (notEmpty ^ opaque) & ~pureFluid;
                long fluid = pureFluid | partialFluid;
                // After group q, i equals 64 * (q + 1), so i >> 5 is 2q + 2 and the two slots are
                // 2q and 2q + 1, holding the low and high 32 bits.
                opaqueMasks[(i >> 5) - 2] = (int) (opaque);
                opaqueMasks[(i >> 5) - 1] = (int) (opaque >>> 32L);
                nonOpaqueMasks[(i >> 5) - 2] = (int) (nonOpaque);
                nonOpaqueMasks[(i >> 5) - 1] = (int) (nonOpaque >>> 32L);
                fluidMasks[(i >> 5) - 2] = (int) (fluid);
                fluidMasks[(i >> 5) - 1] = (int) (fluid >>> 32L);

                //Compute the neighbor mask
                neighborAcquireMskAndFlags |= getNeighborMsk(notEmpty, i);
                // Bit 6 is set when any group holds a fully opaque voxel.
                neighborAcquireMskAndFlags |= (opaque != 0) ? 1 << 6 : 0;
                opaque = 0;
                notEmpty = 0;
                pureFluid = 0;
                partialFluid = 0;
            }
        }
        return neighborAcquireMskAndFlags;
    }

    @Unique
    private int voxyCompat$globalBlockCoord(int sectionCoord, int local) {
        // Section coordinates are in 32-voxel units scaled by the LOD level; section x = 2, local
        // 3 at level 1 gives (64 + 3) << 1 = 134.
        return ((sectionCoord << 5) + local) << this.voxyCompat$currentSection.lvl;
    }

    @Unique
    private int[] voxyCompat$captureConnectedTextureNeighborhood(int sectionIndex) {
        int x = sectionIndex & 31;
        int z = (sectionIndex >> 5) & 31;
        int y = (sectionIndex >> 10) & 31;
        int[] blockIds = new int[27];
        int index = 0;
        for (int dy = -1; dy <= 1; dy++) {
            for (int dz = -1; dz <= 1; dz++) {
                for (int dx = -1; dx <= 1; dx++) {
                    blockIds[index++] = Mapper.getBlockId(voxyCompat$getRawStateAtLocal(x + dx, y + dy, z + dz));
                }
            }
        }
        return blockIds;
    }

    @Unique
    private int voxyCompat$computeConnectedTextureNeighborhoodMask(int blockId,
                                                                   int[] neighborhoodBlockIds) {
        ConnectedTextureModelFactoryAccess compat = (ConnectedTextureModelFactoryAccess) this.modelMan;
        int mask = 0;
        int maskBit = 0;
        for (int i = 0; i < neighborhoodBlockIds.length; i++) {
            if (i == 13) {
                continue;
            }
            if (compat.voxyCompat$connectedTextureMatches(blockId, neighborhoodBlockIds[i])) {
                mask |= 1 << maskBit;
            }
            maskBit++;
        }
        return mask;
    }

    @Unique
    private long voxyCompat$getRawStateAtLocal(int x, int y, int z) {
        // (x | y | z) >= 0 holds only when none of the three is negative.
        if ((x | y | z) >= 0 && x < 32 && y < 32 && z < 32) {
            return this.voxyCompat$rawSectionData[WorldSection.getIndex(x, y, z)];
        }
        return this.voxyCompat$getRawStateFromNeighborSection(x, y, z);
    }

    @Unique
    private long voxyCompat$getRawStateFromNeighborSection(int x, int y, int z) {
        if (this.voxyCompat$currentSection == null) {
            // Without a current section, or on any failure during acquire or lookup, the neighbour
            // reads as raw value 0.
            return 0;
        }
        int sectionX = Math.floorDiv(x, 32);
        int sectionY = Math.floorDiv(y, 32);
        int sectionZ = Math.floorDiv(z, 32);
        int localX = Math.floorMod(x, 32);
        int localY = Math.floorMod(y, 32);
        int localZ = Math.floorMod(z, 32);
        WorldSection section = null;
        try {
            section = this.world.acquire(
                    this.voxyCompat$currentSection.lvl,
                    this.voxyCompat$currentSection.x + sectionX,
                    this.voxyCompat$currentSection.y + sectionY,
                    this.voxyCompat$currentSection.z + sectionZ
            );
            return section._unsafeGetRawDataArray()[WorldSection.getIndex(localX, localY, localZ)];
        } catch (Throwable ignored) {
            return 0;
        } finally {
            // Each acquired section is released in finally, even when the lookup fails.
            if (section != null) {
                section.release(WorldSection.RELEASE_HINT_POSSIBLE_REUSE);
            }
        }
    }

    @Unique
    private int voxyCompat$getBoundaryNeighborMask(int sectionIndex) {
        int x = sectionIndex & 31;
        int z = (sectionIndex >> 5) & 31;
        int y = (sectionIndex >> 10) & 31;
        int neighborMsk = 0;
        if (x == 0) neighborMsk |= 1 << 0;
        if (x == 31) neighborMsk |= 1 << 1;
        if (y == 0) neighborMsk |= 1 << 2;
        if (y == 31) neighborMsk |= 1 << 3;
        if (z == 0) neighborMsk |= 1 << 4;
        if (z == 31) neighborMsk |= 1 << 5;
        return neighborMsk;
    }

    @Unique
    private static Method voxyCompat$findIsComplexModelMethod() {
        try {
            return ModelQueries.class.getMethod("isComplexModel", long.class);
        } catch (Throwable ignored) {
            return null;
        }
    }

    @Unique
    private static boolean voxyCompat$isComplexModel(long metadata) {
        if (VOXY_COMPAT_IS_COMPLEX_MODEL_METHOD == null) {
            return false;
        }
        try {
            // Only a Boolean TRUE result counts; null, other results and any thrown error all give
            // false.
            return Boolean.TRUE.equals(VOXY_COMPAT_IS_COMPLEX_MODEL_METHOD.invoke(null, metadata));
        } catch (Throwable ignored) {
            return false;
        }
    }
}
