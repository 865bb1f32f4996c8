/* Stand-in for Minecraft's LayerLightEventListener: one light layer's data by section. */
package net.minecraft.world.level.lighting;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.chunk.DataLayer;

public interface LayerLightEventListener {
    /** Null when the section has no data. */
    DataLayer getDataLayerData(SectionPos pos);
}
