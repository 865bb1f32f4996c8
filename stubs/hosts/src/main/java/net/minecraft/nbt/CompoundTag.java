/* Stand-in for Minecraft's CompoundTag: named tags in insertion order; missing keys read as empty values. */
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

public class CompoundTag implements Tag {
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    @Override
    public byte getId() {
        return TAG_COMPOUND;
    }

    public Tag put(String key, Tag tag) {
        return tags.put(key, tag);
    }

    public Tag get(String key) {
        return tags.get(key);
    }

    public boolean contains(String key) {
        return tags.containsKey(key);
    }

    public void remove(String key) {
        tags.remove(key);
    }

    public void putInt(String key, int value) {
        tags.put(key, new ValueTag((byte) 3, value));
    }

    public void putLong(String key, long value) {
        tags.put(key, new ValueTag((byte) 4, value));
    }

    public void putString(String key, String value) {
        tags.put(key, new ValueTag((byte) 8, value));
    }

    public void putUUID(String key, UUID value) {
        // Stores the UUID object itself under type id 11, whereas Minecraft stores a UUID as an
        // int array of four ints.
        tags.put(key, new ValueTag((byte) 11, value));
    }

    public int getInt(String key) {
        // Only a tag written by putInt is read, whereas Minecraft's getInt also accepts other
        // numeric tags, such as bytes or longs, and converts them.
        return tags.get(key) instanceof ValueTag(byte id, Integer value) ? value : 0;
    }

    public long getLong(String key) {
        return tags.get(key) instanceof ValueTag(byte id, Long value) ? value : 0L;
    }

    public String getString(String key) {
        return tags.get(key) instanceof ValueTag(byte id, String value) ? value : "";
    }

    public UUID getUUID(String key) {
        return (UUID) ((ValueTag) tags.get(key)).value();
    }

    public CompoundTag getCompound(String key) {
        return tags.get(key) instanceof CompoundTag tag ? tag : new CompoundTag();
    }

    /** The list under key when its elements have the given type id, else an empty list. */
    public ListTag getList(String key, int type) {
        return tags.get(key) instanceof ListTag list && (list.isEmpty() || list.getElementType() == type) ? list : new ListTag();
    }

    @Override
    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((key, tag) -> copy.put(key, tag.copy()));
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CompoundTag other && tags.equals(other.tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    @Override
    public String toString() {
        return tags.entrySet().stream().map(e -> e.getKey() + ":" + e.getValue()).collect(Collectors.joining(",", "{", "}"));
    }
}
