/*
 * Keeps copied block captures in one saved-data object attached to the overworld, keyed first by
 * gadget UUID and then by position relative to the copy start. The copy side clears a gadget and
 * then calls put; the paste side uses hasGadget and entriesFor. Every real change marks the data
 * dirty so the world save calls save, and load rebuilds the same nested maps from the
 * gadgets/entries/items list layout.
 */
package com.talmelia.bg2compat.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.Nullable;

/**
 * Per-level capture storage: maps gadget UUID + gadget-relative position to a CaptureEntry.
 *
 * <p>Stored in the overworld's data storage so it survives world reloads and is shared across
 * dimensions for a given gadget. UUID-keyed so multiple gadgets can have independent captures.
 *
 * <p>This is the bridge between {@code GadgetCopyPaste.buildAndStore} (writer) and
 * {@code BuildingUtils.build} (reader).
 */
public class BG2CompatCaptureData extends SavedData {
    private static final String NAME = "bg2compat_capture";

    /**
     * The outer key is the gadget UUID and the inner key is the copy-relative position. Inner maps
     * are created lazily by put, and a gadget missing here has no capture.
     */
    private final Map<UUID, Map<BlockPos, CaptureEntry>> byGadget = new HashMap<>();

    public static BG2CompatCaptureData get(ServerLevel level) {
        // Always resolves to the overworld storage, whichever dimension the caller is in, so one
        // instance serves every level. computeIfAbsent loads the saved instance under NAME or
        // creates an empty one.
        ServerLevel overworld = level.getServer().overworld();
        return overworld.getDataStorage().computeIfAbsent(
            new Factory<>(BG2CompatCaptureData::new, BG2CompatCaptureData::load),
            NAME
        );
    }

    public void put(UUID gadgetUuid, BlockPos relativePos, CaptureEntry entry) {
        byGadget.computeIfAbsent(gadgetUuid, k -> new HashMap<>()).put(relativePos, entry);
        // Marks dirty on every put, even when it replaces an existing entry, so the change is
        // written on the next save.
        setDirty();
    }

    @Nullable
    public CaptureEntry get(UUID gadgetUuid, BlockPos relativePos) {
        Map<BlockPos, CaptureEntry> forGadget = byGadget.get(gadgetUuid);
        return forGadget == null ? null : forGadget.get(relativePos);
    }

    public boolean hasGadget(UUID gadgetUuid) {
        Map<BlockPos, CaptureEntry> forGadget = byGadget.get(gadgetUuid);
        // An inner map that exists but is empty also counts as having no capture.
        return forGadget != null && !forGadget.isEmpty();
    }

    public Set<Map.Entry<BlockPos, CaptureEntry>> entriesFor(UUID gadgetUuid) {
        Map<BlockPos, CaptureEntry> forGadget = byGadget.get(gadgetUuid);
        // Returns the map's live entry-set view rather than a snapshot, so the store must not
        // change while a caller iterates it.
        return forGadget == null ? Collections.emptySet() : forGadget.entrySet();
    }

    public void clear(UUID gadgetUuid) {
        // Marks dirty only when something was actually removed, so clearing an unknown gadget
        // triggers no save.
        if (byGadget.remove(gadgetUuid) != null) {
            setDirty();
        }
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag gadgets = new ListTag();
        for (Map.Entry<UUID, Map<BlockPos, CaptureEntry>> gadgetEntry : byGadget.entrySet()) {
            CompoundTag gadgetTag = new CompoundTag();
            gadgetTag.putUUID("uuid", gadgetEntry.getKey());

            ListTag entries = new ListTag();
            for (Map.Entry<BlockPos, CaptureEntry> posEntry : gadgetEntry.getValue().entrySet()) {
                BlockPos pos = posEntry.getKey();
                CaptureEntry entry = posEntry.getValue();

                CompoundTag entryTag = new CompoundTag();
                entryTag.putInt("x", pos.getX());
                entryTag.putInt("y", pos.getY());
                entryTag.putInt("z", pos.getZ());
                // Stored as the block's registry name plus its properties, and read back on load
                // against the built-in block registry.
                entryTag.put("state", NbtUtils.writeBlockState(entry.blockState()));
                entryTag.put("nbt", entry.restoreNbt());

                ListTag items = new ListTag();
                for (ItemStack stack : entry.items()) {
                    // Empty stacks are dropped here and again on load, so a saved item list never
                    // holds an empty stack.
                    if (!stack.isEmpty()) {
                        items.add(stack.saveOptional(registries));
                    }
                }
                entryTag.put("items", items);
                entries.add(entryTag);
            }
            gadgetTag.put("entries", entries);
            gadgets.add(gadgetTag);
        }
        tag.put("gadgets", gadgets);
        return tag;
    }

    public static BG2CompatCaptureData load(CompoundTag tag, HolderLookup.Provider registries) {
        BG2CompatCaptureData data = new BG2CompatCaptureData();
        // Missing keys give empty lists or zero values instead of errors, so a tag without these
        // keys loads as an empty store.
        ListTag gadgets = tag.getList("gadgets", Tag.TAG_COMPOUND);
        for (int i = 0; i < gadgets.size(); i++) {
            CompoundTag gadgetTag = gadgets.getCompound(i);
            UUID uuid = gadgetTag.getUUID("uuid");
            Map<BlockPos, CaptureEntry> forGadget = new HashMap<>();

            ListTag entries = gadgetTag.getList("entries", Tag.TAG_COMPOUND);
            for (int j = 0; j < entries.size(); j++) {
                CompoundTag entryTag = entries.getCompound(j);
                BlockPos pos = new BlockPos(entryTag.getInt("x"), entryTag.getInt("y"), entryTag.getInt("z"));
                BlockState state = NbtUtils.readBlockState(BuiltInRegistries.BLOCK.asLookup(), entryTag.getCompound("state"));
                CompoundTag nbt = entryTag.getCompound("nbt");

                List<ItemStack> items = new ArrayList<>();
                ListTag itemList = entryTag.getList("items", Tag.TAG_COMPOUND);
                for (int k = 0; k < itemList.size(); k++) {
                    ItemStack stack = ItemStack.parseOptional(registries, itemList.getCompound(k));
                    if (!stack.isEmpty()) {
                        items.add(stack);
                    }
                }

                forGadget.put(pos, new CaptureEntry(state, nbt, items));
            }
            // A gadget with no entries still gets an empty inner map, which hasGadget treats as
            // having no capture.
            data.byGadget.put(uuid, forGadget);
        }
        return data;
    }
}
