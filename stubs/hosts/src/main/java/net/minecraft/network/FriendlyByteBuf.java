/* Stand-in for Minecraft's FriendlyByteBuf: a packet's data, written then read in order. */
package net.minecraft.network;

import java.util.ArrayList;
import java.util.List;

public class FriendlyByteBuf {
    private final List<Integer> values = new ArrayList<>();
    private int readIndex;

    public void writeVarInt(int value) {
        values.add(value);
    }

    public int readVarInt() {
        return values.get(readIndex++);
    }
}
