/*
 * Drives the copy-paste gadget end to end. copy() sets the gadget's two corners and calls
 * buildAndStore, which stores one CaptureEntry per handled block entity in BG2CompatCaptureData,
 * keyed by the gadget's UUID and by position relative to the copy start. paste() queues a build at
 * TARGET in ServerTickHandler.buildMap and returns its UUID, and tick() advances that queue and
 * then the level's block entities. The static setup loads all four mods once and adds a handler
 * for TestBlock, so a test can copy a block that throws or one that cannot survive.
 */
package com.talmelia.bg2compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import appeng.blockentity.networking.CableBusBlockEntity;
import appeng.core.definitions.AEParts;
import appeng.facade.FacadePart;

import com.direwolf20.buildinggadgets2.common.events.ServerBuildList;
import com.direwolf20.buildinggadgets2.common.events.ServerTickHandler;
import com.direwolf20.buildinggadgets2.common.items.GadgetCopyPaste;
import com.direwolf20.buildinggadgets2.setup.Registration;
import com.direwolf20.buildinggadgets2.util.BuildingUtils;
import com.direwolf20.buildinggadgets2.util.GadgetNBT;
import com.direwolf20.buildinggadgets2.util.context.ItemActionContext;
import com.direwolf20.buildinggadgets2.util.datatypes.StatePos;
import com.talmelia.bg2compat.api.BlockCopyHandler;
import com.talmelia.bg2compat.api.CaptureResult;
import com.talmelia.bg2compat.api.CopyHandlerRegistry;
import com.talmelia.bg2compat.data.BG2CompatCaptureData;
import com.talmelia.bg2compat.data.CaptureEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.darkhax.botanypots.common.impl.block.BotanyPotBlock;
import net.darkhax.botanypots.common.impl.block.entity.AbstractBotanyPotBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.fml.ModList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Copy and paste through the gadget, BuildingUtils and the tick handler, with the mixins woven. */
class CopyPasteTest {
    /**
     * The copy origin; captured positions are stored relative to it, so a block placed here is
     * stored at BlockPos.ZERO.
     */
    private static final BlockPos START = new BlockPos(10, 64, 10);
    /**
     * Paste origin, far from START so pasted blocks never overlap the copied ones.
     */
    private static final BlockPos TARGET = new BlockPos(0, 64, 40);
    /** A block entity that needs a block below it. */
    private static final Block FRAGILE = Blocks.register("test:fragile", new TestBlock());
    /** A block entity whose handler throws. */
    private static final Block BROKEN = Blocks.register("test:broken", new TestBlock());

    /**
     * A new server, and so new level and capture store, is built for each test instance.
     */
    private final MinecraftServer server = new MinecraftServer(new HashMap<>());
    private final ServerLevel level = server.overworld();
    private final GadgetCopyPaste gadgetItem = Registration.CopyPaste_Gadget.get();
    private final ItemStack gadget = new ItemStack(gadgetItem);
    /**
     * The false flag makes Steve a survival player who pays for pasted items, unlike the creative
     * player built with true further down.
     */
    private final Player steve = new Player("Steve", false);

    @BeforeAll
    static void loadMods() {
        ModList.of("bg2compat", "buildinggadgets2", "botanypots", "ae2");
        new BG2Compat(BusBuilder.builder().build());
        // Registered after BG2Compat, so the registry holds the pot and bus handlers as well as
        // this one for TestBlock blocks.
        CopyHandlerRegistry.register(new BlockCopyHandler() {
            @Override
            public boolean matches(BlockState state, BlockEntity blockEntity) {
                return state.getBlock() instanceof TestBlock;
            }

            @Override
            public CaptureResult capture(ServerLevel level, BlockPos pos, BlockState state, BlockEntity blockEntity, HolderLookup.Provider registries) {
                // Throwing here lets a test check that one failing capture leaves that block out
                // without stopping the copy.
                if (state.is(BROKEN)) {
                    throw new IllegalStateException("broken block");
                }
                // Keeps the full NBT and charges no items, so a TestBlock paste costs nothing.
                return new CaptureResult(state, blockEntity.saveWithFullMetadata(registries), List.of());
            }
        });
    }

    @BeforeEach
    void noBuildsRunning() {
        // buildMap is static, so a build queued in an earlier test would otherwise still run on
        // the next tick.
        ServerTickHandler.buildMap.clear();
    }

    @Test
    void copyCapturesHandledBlockEntitiesByRelativePositionReplacingTheEarlierCapture() {
        pot(START);
        // Stone has no block entity, so it is copied but never captured.
        level.setBlockAndUpdate(START.offset(1, 0, 0), Blocks.STONE.defaultBlockState());
        bus(START.offset(2, 1, -1));

        // The pot is at offset (0,0,0) and the bus at (2,1,-1) from START, and those offsets are
        // the keys expected.
        copy(START, START.offset(2, 1, -1));
        assertEquals(Set.of(BlockPos.ZERO, new BlockPos(2, 1, -1)), capturedPositions());

        // Copying again from the bus's position makes the bus the origin, so its key becomes ZERO,
        // and the earlier pot entry is gone rather than merged in.
        copy(START.offset(2, 1, -1), START.offset(2, 1, -1));
        assertEquals(Set.of(BlockPos.ZERO), capturedPositions());
    }

    @Test
    void botanyPotCaptureDropsGrowthProgressAndListsThePotAndItsSlots() {
        // The harvest item is set only here, so it appears as the fourth item charged.
        pot(START).setHarvestItem(new ItemStack(Items.WHEAT));
        copy(START, START);

        CaptureEntry entry = store().get(GadgetNBT.getUUID(gadget), BlockPos.ZERO);
        // pot() set growth values of 420 and 7, and the stored NBT must not carry them.
        assertFalse(entry.restoreNbt().contains("growth_time"));
        assertFalse(entry.restoreNbt().contains("grow_cooldown"));
        assertEquals("1 minecraft:dirt", ItemStack.parseOptional(level.registryAccess(), entry.restoreNbt().getCompound("soil")).toString());
        assertEquals("botanypots:terracotta_botany_pot", entry.restoreNbt().getString("id"));
        // Item order is the pot block, then its soil, then its seed, then its harvest item.
        assertEquals("[1 botanypots:terracotta_botany_pot, 1 minecraft:dirt, 1 minecraft:wheat_seeds, 1 minecraft:wheat]", entry.items().toString());
    }

    @Test
    void cableBusCaptureKeepsItsNbtAndListsItsPartsAndFacades() {
        CableBusBlockEntity bus = bus(START);
        copy(START, START);

        CaptureEntry entry = store().get(GadgetNBT.getUUID(gadget), BlockPos.ZERO);
        // The restore NBT is exactly the bus's full save.
        assertEquals(bus.saveWithFullMetadata(level.registryAccess()), entry.restoreNbt());
        // The handler lists the centre part first and then, side by side in Direction order (DOWN,
        // UP, NORTH, ...), each part followed by its facade. So the UP facade comes before the
        // NORTH import bus.
        assertEquals("[1 ae2:fluix_glass_cable, 1 ae2:facade, 1 ae2:import_bus]", entry.items().toString());
    }

    @Test
    void capturesComeBackAfterSavingAndLoading() {
        pot(START);
        bus(START.offset(1, 0, 0));
        copy(START, START.offset(1, 0, 0));

        // Saving and starting a second server from the same world data checks that the capture
        // store survives a round trip.
        server.saveEverything();
        BG2CompatCaptureData loaded = BG2CompatCaptureData.get(new MinecraftServer(server.worldData).overworld());

        UUID id = GadgetNBT.getUUID(gadget);
        assertEquals(2, loaded.entriesFor(id).size());
        for (Map.Entry<BlockPos, CaptureEntry> saved : store().entriesFor(id)) {
            CaptureEntry back = loaded.get(id, saved.getKey());
            assertEquals(saved.getValue().blockState(), back.blockState());
            assertEquals(saved.getValue().restoreNbt(), back.restoreNbt());
            // Stacks are compared by their text form, which covers item and count.
            assertEquals(saved.getValue().items().toString(), back.items().toString());
        }
    }

    @Test
    void pasteQueuesTheCapturedPositionsIntoTheSameBuild() {
        pot(START);
        level.setBlockAndUpdate(START.offset(1, 0, 0), Blocks.STONE.defaultBlockState());
        copy(START, START.offset(1, 0, 0));

        // The build UUID from paste keys the queued list in buildMap.
        UUID build = paste(steve);
        // A direct BuildingUtils.build call with one pot position gives a separate build, and
        // nothing from the capture store is added to it.
        UUID again = BuildingUtils.build(level, steve, new ArrayList<>(List.of(new StatePos(BotanyPotBlock.TERRACOTTA.defaultBlockState(), BlockPos.ZERO))),
                TARGET, gadget, true);

        // The stone at (1,0,0) and the captured pot at ZERO are queued in that order within one
        // build.
        assertEquals(List.of(new BlockPos(1, 0, 0), BlockPos.ZERO), queuedPositions(build));
        assertEquals(List.of(BlockPos.ZERO), queuedPositions(again));
    }

    @Test
    void pastePlacesCapturedBlocksWithTheirDataAndTakesTheirItems() {
        pot(START);
        bus(START.offset(1, 0, 0));
        copy(START, START.offset(1, 0, 0));
        // Gives one of each of the eight items that the pot, bus, stone and a harvest would need.
        giveEverything(steve);

        paste(steve);
        tick(10);

        AbstractBotanyPotBlockEntity pot = (AbstractBotanyPotBlockEntity) level.getBlockEntity(TARGET);
        assertEquals("1 minecraft:wheat_seeds", pot.getSeedItem().toString());
        // The seed is restored, but growth starts again from zero.
        assertEquals(0, pot.getGrowthTime());
        CableBusBlockEntity bus = (CableBusBlockEntity) level.getBlockEntity(TARGET.offset(1, 0, 0));
        assertEquals(AEParts.IMPORT_BUS, bus.getPart(Direction.NORTH).getPartItem());
        assertEquals(AEParts.FACADE, bus.getFacadeContainer().getFacade(Direction.UP).getItemStack().getItem());
        // The pot charges pot, dirt and seeds and the bus charges cable, import bus and facade.
        // Stone was never copied and wheat was never asked for, so those two remain.
        assertEquals("[1 minecraft:stone, 1 minecraft:wheat]", steve.getInventory().items.stream().filter(stack -> !stack.isEmpty()).toList().toString());
        // A paste with every item present sends no shortage message.
        assertTrue(steve.chat.isEmpty());
    }

    @Test
    void unhandledAndThrowingBlocksAreLeftOutWhileTheRestIsCaptured() {
        // The gadget's render block has no handler, so it is not captured.
        level.setBlockAndUpdate(START, Registration.RenderBlock.get().defaultBlockState());
        level.setBlockAndUpdate(START.offset(1, 0, 0), BROKEN.defaultBlockState());
        pot(START.offset(2, 0, 0));

        copy(START, START.offset(2, 0, 0));

        // Of the three positions, only the pot at offset (2,0,0) is stored.
        assertEquals(Set.of(new BlockPos(2, 0, 0)), capturedPositions());
    }

    @Test
    void aBlockThatCannotSurviveIsRetriedOnceThenDropped() {
        // Stone below START lets FRAGILE survive at the source. At TARGET nothing is placed below
        // it, so canSurvive fails there.
        level.setBlockAndUpdate(START.below(), Blocks.STONE.defaultBlockState());
        level.setBlockAndUpdate(START, FRAGILE.defaultBlockState());
        copy(START, START);
        ServerBuildList build = ServerTickHandler.buildMap.get(paste(steve));

        // After the first failed tick, the position stays queued and is recorded for a retry.
        tick(1);
        assertEquals(1, build.statePosList.size());
        assertTrue(build.retryList.contains(TARGET));
        // The second failure drops it from the queue.
        tick(1);
        assertTrue(build.statePosList.isEmpty());
        tick(5);
        // Five more ticks show the block is never placed.
        assertTrue(level.getBlockState(TARGET).isAir());
    }

    @Test
    void aNonReplaceableTargetIsSkippedAndCostsNothing() {
        pot(START);
        copy(START, START);
        // Stone placed at the target after the copy makes that spot non-replaceable for the paste.
        level.setBlockAndUpdate(TARGET, Blocks.STONE.defaultBlockState());
        giveEverything(steve);

        paste(steve);
        tick(10);

        assertTrue(level.getBlockState(TARGET).is(Blocks.STONE));
        // All eight items given remain, so a skipped target takes nothing.
        assertEquals(8, steve.getInventory().items.stream().filter(stack -> !stack.isEmpty()).count());
    }

    @Test
    void aCreativePlayerIsNotChargedOnExchange() {
        pot(START);
        copy(START, START);
        Player creative = new Player("Alex", true);

        // exchange is called on the queued build directly, with a creative player who holds no
        // items.
        ServerTickHandler.exchange(ServerTickHandler.buildMap.get(paste(creative)), creative);
        tick(5);

        // The pot is still placed with its soil, although no items were charged.
        assertEquals("1 minecraft:dirt", ((AbstractBotanyPotBlockEntity) level.getBlockEntity(TARGET)).getSoilItem().toString());
        assertTrue(creative.chat.isEmpty());
    }

    @Test
    void aShortageIsReportedOncePerBuild() {
        pot(START);
        pot(START.offset(1, 0, 0));
        // Two pots are copied, and the player holds none of the items they need.
        copy(START, START.offset(1, 0, 0));

        paste(steve);
        tick(10);
        // One message is sent, naming the first pot and the full list of items it lacks, not one
        // message per block.
        assertEquals(List.of("Missing items to paste Terracotta Botany Pot: 1x Terracotta Botany Pot, 1x Dirt, 1x Wheat Seeds"), steve.chat);
        // A shortage places nothing.
        assertTrue(level.getBlockState(TARGET).isAir());

        paste(steve);
        tick(10);
        // A second paste is a new build, so it sends its own message.
        assertEquals(2, steve.chat.size());
    }

    /**
     * Places a terracotta pot with dirt soil, wheat seeds and growth values of 420 and 7.
     */
    private AbstractBotanyPotBlockEntity pot(BlockPos pos) {
        level.setBlockAndUpdate(pos, BotanyPotBlock.TERRACOTTA.defaultBlockState());
        AbstractBotanyPotBlockEntity pot = (AbstractBotanyPotBlockEntity) level.getBlockEntity(pos);
        pot.setSoilItem(new ItemStack(Items.DIRT));
        pot.setSeedItem(new ItemStack(Items.WHEAT_SEEDS));
        pot.setGrowth(420, 7);
        return pot;
    }

    /**
     * Places a cable bus with a glass cable in the centre (null side), an import bus facing NORTH
     * and a facade on UP.
     */
    private CableBusBlockEntity bus(BlockPos pos) {
        level.setBlockAndUpdate(pos, AEParts.CABLE_BUS.defaultBlockState());
        CableBusBlockEntity bus = (CableBusBlockEntity) level.getBlockEntity(pos);
        bus.addPart(AEParts.GLASS_CABLE, null, null);
        bus.addPart(AEParts.IMPORT_BUS, Direction.NORTH, null);
        bus.getFacadeContainer().addFacade(new FacadePart(new ItemStack(AEParts.FACADE), Direction.UP));
        return bus;
    }

    private static void giveEverything(Player player) {
        // Each item is added as a single stack of one, giving eight stacks in all.
        for (var item : List.of(BotanyPotBlock.TERRACOTTA, Items.DIRT, Items.WHEAT_SEEDS, AEParts.GLASS_CABLE,
                AEParts.IMPORT_BUS, AEParts.FACADE, Items.STONE, Items.WHEAT)) {
            player.getInventory().add(new ItemStack(item));
        }
    }

    private void copy(BlockPos start, BlockPos end) {
        GadgetNBT.setCopyStartPos(gadget, start);
        GadgetNBT.setCopyEndPos(gadget, end);
        // The copy start is also the position passed in the action context.
        gadgetItem.buildAndStore(new ItemActionContext(start, steve, level), gadget);
    }

    private UUID paste(Player player) {
        return gadgetItem.paste(new ItemActionContext(TARGET, player, level), gadget);
    }

    private void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            // The build queue is processed before block entities tick, as a server tick end would
            // do.
            ServerTickHandler.handleTickEndEvent();
            level.tickBlockEntities();
        }
    }

    private static List<BlockPos> queuedPositions(UUID build) {
        return ServerTickHandler.buildMap.get(build).statePosList.stream().map(statePos -> statePos.pos).toList();
    }

    private BG2CompatCaptureData store() {
        return BG2CompatCaptureData.get(level);
    }

    private Set<BlockPos> capturedPositions() {
        return store().entriesFor(GadgetNBT.getUUID(gadget)).stream().map(Map.Entry::getKey).collect(Collectors.toSet());
    }

    /**
     * A block with a block entity that can survive only if the block below is not air, used by the
     * FRAGILE and BROKEN test blocks.
     */
    private static final class TestBlock extends Block implements EntityBlock {
        TestBlock() {
            super(Properties.of());
        }

        @Override
        public boolean canSurvive(BlockState state, Level level, BlockPos pos) {
            return !level.getBlockState(pos.below()).isAir();
        }

        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            return new BlockEntity(pos, state);
        }
    }
}
