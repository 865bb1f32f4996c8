/* Stand-in for Minecraft's client: the level it shows, its options, models and level renderer. */
package net.minecraft.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.resources.model.ModelManager;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    public final Options options = new Options();
    public final LevelRenderer levelRenderer = new LevelRenderer(this);
    private final ModelManager modelManager = new ModelManager();
    public ClientLevel level;

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public ModelManager getModelManager() {
        return modelManager;
    }
}
