/*
 * Stand-in for Cobblemon's ElementalTypes: a registry of the elemental types, filled by its static
 * initialiser, which records the thread and the moment it ran.
 */
package com.cobblemon.mod.common.api.types;

import java.util.List;

import org.slf4j.LoggerFactory;

public final class ElementalTypes {
    public static final Thread INITIALISED_ON = Thread.currentThread();
    public static final long INITIALISED_AT = System.nanoTime();
    private static final List<String> TYPES = List.of("normal", "fire", "water", "grass", "electric", "ice", "fighting",
            "poison", "ground", "flying", "psychic", "bug", "rock", "ghost", "dragon", "dark", "steel", "fairy");

    static {
        LoggerFactory.getLogger(ElementalTypes.class).info("ElementalTypes initialised on thread {}", INITIALISED_ON.getName());
    }

    private ElementalTypes() {
    }

    public static List<String> all() {
        return TYPES;
    }
}
