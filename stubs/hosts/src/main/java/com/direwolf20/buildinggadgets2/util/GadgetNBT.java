/* Stand-in for Building Gadgets 2's GadgetNBT: a gadget's UUID, copy corners and render type, kept on its stack. */
package com.direwolf20.buildinggadgets2.util;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public final class GadgetNBT {
    /** The value of an unset position. */
    public static final BlockPos nullPos = new BlockPos(-999, -999, -999);

    private GadgetNBT() {
    }

    public static UUID getUUID(ItemStack gadget) {
        CompoundTag tag = gadget.getOrCreateTag();
        if (!tag.contains("uuid")) {
            tag.putUUID("uuid", UUID.randomUUID());
        }
        return tag.getUUID("uuid");
    }

    public static void setCopyStartPos(ItemStack gadget, BlockPos pos) {
        gadget.getOrCreateTag().putLong("copy_start", pos.asLong());
    }

    public static void setCopyEndPos(ItemStack gadget, BlockPos pos) {
        gadget.getOrCreateTag().putLong("copy_end", pos.asLong());
    }

    public static BlockPos getCopyStartPos(ItemStack gadget) {
        return getPos(gadget, "copy_start");
    }

    public static BlockPos getCopyEndPos(ItemStack gadget) {
        return getPos(gadget, "copy_end");
    }

    public static byte getRenderTypeByte(ItemStack gadget) {
        return (byte) gadget.getOrCreateTag().getInt("render_type");
    }

    private static BlockPos getPos(ItemStack gadget, String key) {
        CompoundTag tag = gadget.getOrCreateTag();
        return tag.contains(key) ? BlockPos.of(tag.getLong(key)) : nullPos;
    }
}
