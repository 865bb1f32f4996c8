/* Stand-in for Minecraft's DataLayer: one 4-bit light value per block of a section. */
package net.minecraft.world.level.chunk;

public class DataLayer {
    private final byte[] data = new byte[4096];

    public int get(int x, int y, int z) {
        return data[y << 8 | z << 4 | x];
    }

    public void set(int x, int y, int z, int value) {
        data[y << 8 | z << 4 | x] = (byte) value;
    }

    public DataLayer copy() {
        DataLayer copy = new DataLayer();
        System.arraycopy(data, 0, copy.data, 0, data.length);
        return copy;
    }
}
