/*
 * Stand-in for Minecraft's ItemStack: an item, a count and its custom data tag; saved to and parsed
 * from NBT by item id.
 */
package net.minecraft.world.item;

import java.util.Objects;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ItemLike;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);
    private final Item item;
    private int count;
    /**
     * Custom data is a single tag here, whereas Minecraft keeps it among typed data components.
     */
    private CompoundTag tag;

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public boolean isEmpty() {
        return item == null || item == Items.AIR || count <= 0;
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /** The stack's custom data, created on first use. */
    public CompoundTag getOrCreateTag() {
        if (tag == null) {
            tag = new CompoundTag();
        }
        return tag;
    }

    public ItemStack copy() {
        if (isEmpty()) {
            return EMPTY;
        }
        ItemStack copy = new ItemStack(item, count);
        copy.tag = tag == null ? null : tag.copy();
        return copy;
    }

    public Component getHoverName() {
        return Component.translatable(getItem().getDescriptionId());
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        return a.getItem() == b.getItem() && Objects.equals(a.tag, b.tag);
    }

    /**
     * The registries argument is ignored here, whereas Minecraft encodes the stack through its
     * codec with them; the custom tag is written whole under components.
     */
    public Tag saveOptional(HolderLookup.Provider registries) {
        CompoundTag saved = new CompoundTag();
        if (!isEmpty()) {
            saved.putString("id", BuiltInRegistries.ITEM.getKey(item));
            saved.putInt("count", count);
            if (tag != null) {
                saved.put("components", tag.copy());
            }
        }
        return saved;
    }

    /** An empty tag or an unknown item id gives the empty stack. */
    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag saved) {
        return BuiltInRegistries.ITEM.get(saved.getString("id")).map(found -> {
            ItemStack stack = new ItemStack(found, saved.getInt("count"));
            if (saved.contains("components")) {
                stack.tag = saved.getCompound("components").copy();
            }
            return stack;
        }).orElse(EMPTY);
    }

    @Override
    public String toString() {
        return getCount() + " " + BuiltInRegistries.ITEM.getKey(getItem());
    }
}
