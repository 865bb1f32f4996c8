/* Stand-in for Voxy's ModelStore: the GPU-side store of baked model textures, by model id. */
package me.cortex.voxy.client.core.model;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ModelStore {
    private final Map<Integer, ColourDepthTextureData[]> textures = new ConcurrentHashMap<>();

    public void upload(int modelId, ColourDepthTextureData[] faces) {
        textures.put(modelId, faces);
    }

    public ColourDepthTextureData[] get(int modelId) {
        return textures.get(modelId);
    }
}
