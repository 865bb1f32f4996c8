/* Stand-in for Minecraft's NBT Tag: a tag with its type id. */
package net.minecraft.nbt;

public interface Tag {
    byte TAG_COMPOUND = 10;

    byte getId();

    Tag copy();
}
