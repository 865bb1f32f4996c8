/* Stand-in for Minecraft's LevelLightEngine: block and sky light data by section, as the server sent it. */
package net.minecraft.world.level.lighting;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.DataLayer;

public class LevelLightEngine {
    private final Map<LightLayer, Map<SectionPos, DataLayer>> layers = new EnumMap<>(LightLayer.class);

    public void queueSectionData(LightLayer layer, SectionPos pos, DataLayer data) {
        layers.computeIfAbsent(layer, key -> new HashMap<>()).put(pos, data);
    }

    public LayerLightEventListener getLayerListener(LightLayer layer) {
        return pos -> layers.getOrDefault(layer, Map.of()).get(pos);
    }

    /** The light of that layer at pos; a section without data is dark for block light and bright for sky light. */
    public int getRawBrightness(LightLayer layer, BlockPos pos) {
        DataLayer data = getLayerListener(layer).getDataLayerData(SectionPos.of(pos));
        return data == null ? (layer == LightLayer.SKY ? 15 : 0) : data.get(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15);
    }
}
