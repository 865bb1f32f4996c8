/* Stand-in for Minecraft's primitive NBT tags (int, long, string, UUID): one immutable value with its type id. */
package net.minecraft.nbt;

record ValueTag(byte getId, Object value) implements Tag {
    @Override
    public Tag copy() {
        return this;
    }

    @Override
    public String toString() {
        return value instanceof String s ? '"' + s + '"' : value instanceof Long ? value + "L" : String.valueOf(value);
    }
}
