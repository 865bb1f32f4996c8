/*
 * Checks that constructing BG2Compat registers a copy handler only for the mods that ModList
 * reports as loaded. Each step sets a new mod list, builds a new BG2Compat on a fresh event bus
 * and then asks CopyHandlerRegistry which handler matches a botany pot and an AE2 cable bus. The
 * block entities are built once, before any handler exists, and are reused by every lookup.
 */
package com.talmelia.bg2compat;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import appeng.block.networking.CableBusBlock;
import appeng.blockentity.networking.CableBusBlockEntity;
import appeng.core.definitions.AEParts;

import com.talmelia.bg2compat.ae2.AE2CableBusHandler;
import com.talmelia.bg2compat.api.CopyHandlerRegistry;
import com.talmelia.bg2compat.botanypots.BotanyPotsHandler;

import net.darkhax.botanypots.common.impl.block.BotanyPotBlock;
import net.darkhax.botanypots.common.impl.block.entity.BotanyPotBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.fml.ModList;

import org.junit.jupiter.api.Test;

/** Runs in its own JVM, so the handler registry starts empty. */
class BG2CompatTest {

    @Test
    void registersEachHandlerOnlyWhenItsModIsLoaded() {
        // The pot and bus block entities are created directly, with no level, because the lookups
        // only need a state and a block entity to test against.
        BlockState potState = BotanyPotBlock.TERRACOTTA.defaultBlockState();
        BotanyPotBlockEntity pot = new BotanyPotBlockEntity(BlockPos.ZERO, potState);
        CableBusBlock busBlock = AEParts.CABLE_BUS;
        CableBusBlockEntity bus = new CableBusBlockEntity(BlockPos.ZERO, busBlock.defaultBlockState());

        // With only the compat mod and Building Gadgets loaded, neither handler is registered, so
        // both lookups come back empty.
        ModList.of("bg2compat", "buildinggadgets2");
        new BG2Compat(BusBuilder.builder().build());
        assertTrue(CopyHandlerRegistry.find(potState, pot).isEmpty());
        assertTrue(CopyHandlerRegistry.find(busBlock.defaultBlockState(), bus).isEmpty());

        // Adding botanypots registers the pot handler, while the cable bus still finds no handler.
        ModList.of("bg2compat", "buildinggadgets2", "botanypots");
        new BG2Compat(BusBuilder.builder().build());
        assertInstanceOf(BotanyPotsHandler.class, CopyHandlerRegistry.find(potState, pot).orElseThrow());
        assertTrue(CopyHandlerRegistry.find(busBlock.defaultBlockState(), bus).isEmpty());

        ModList.of("bg2compat", "buildinggadgets2", "ae2");
        new BG2Compat(BusBuilder.builder().build());
        // AE2CableBusHandler matches because a cable bus block entity is an IPartHost.
        assertInstanceOf(AE2CableBusHandler.class, CopyHandlerRegistry.find(busBlock.defaultBlockState(), bus).orElseThrow());
    }
}
