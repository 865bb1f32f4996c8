/* Stand-in for Voxy's BuiltSection: a meshed LOD section, the model drawn at each voxel (0 for none). */
package me.cortex.voxy.client.core.rendering.building;

import me.cortex.voxy.common.world.WorldSection;

public record BuiltSection(long position, int[] modelIds, int neighbourMask) {
    public int modelIdAt(int x, int y, int z) {
        return modelIds[WorldSection.getIndex(x, y, z)];
    }
}
