/* Stand-in for Voxy's ModelQueries: reads the flags of a model's metadata (bit 0 fully opaque, bit 1 fluid, bit 2 holds fluid). */
package me.cortex.voxy.client.core.model;

public final class ModelQueries {
    private ModelQueries() {
    }

    public static int _isFullyOpaque(long metadata) {
        return (int) (metadata & 1);
    }

    public static int _isFluid(long metadata) {
        return (int) (metadata >>> 1 & 1);
    }

    public static int _containsFluid(long metadata) {
        return (int) (metadata >>> 2 & 1);
    }
}
