/*
 * Sets up a server overworld with a row of three blocks at y 64, x 0 to 2. The row holds a
 * terracotta Botany Pot with dirt and wheat seeds, an AE2 cable bus and plain stone; the bus
 * carries a glass cable, a north import bus and an upward stone facade. The copy-paste gadget
 * copies that row and pastes it ten blocks along z, once with an empty inventory and once after
 * filling it, and tickUntilBuilt drives each paste to its end. The pasted blocks with their
 * block-entity NBT and the leftover inventory are printed. Then the world is saved, a second
 * server is built over the saved world data, and the capture entries stored under the gadget's
 * UUID are read back from it.
 */
package examples;

import appeng.blockentity.networking.CableBusBlockEntity;
import appeng.core.definitions.AEParts;
import appeng.facade.FacadePart;

import com.direwolf20.buildinggadgets2.common.events.ServerTickHandler;
import com.direwolf20.buildinggadgets2.common.items.GadgetCopyPaste;
import com.direwolf20.buildinggadgets2.setup.Registration;
import com.direwolf20.buildinggadgets2.util.GadgetNBT;
import com.direwolf20.buildinggadgets2.util.context.ItemActionContext;
import com.talmelia.bg2compat.BG2Compat;
import com.talmelia.bg2compat.data.BG2CompatCaptureData;

import java.util.HashMap;

import net.darkhax.botanypots.common.impl.block.BotanyPotBlock;
import net.darkhax.botanypots.common.impl.block.entity.AbstractBotanyPotBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.fml.ModList;

/**
 * The host's part for bg2compat: NeoForge loads the mod beside Building Gadgets 2, Botany Pots and
 * AE2; a survival player copies a pot, a cable bus and a stone block with the gadget and pastes
 * them, first without the items, then with them.
 */
public final class Bg2CompatExample {
    public static void main(String[] args) {
        // The mod ids are listed before BG2Compat is constructed, as the loader fills its mod list
        // before constructing mods.
        ModList.of("bg2compat", "buildinggadgets2", "botanypots", "ae2");
        new BG2Compat(BusBuilder.builder().build());

        MinecraftServer server = new MinecraftServer(new HashMap<>());
        ServerLevel level = server.overworld();
        BlockPos potPos = new BlockPos(0, 64, 0);
        BlockPos busPos = new BlockPos(1, 64, 0);
        BlockPos stonePos = new BlockPos(2, 64, 0);
        level.setBlockAndUpdate(potPos, BotanyPotBlock.TERRACOTTA.defaultBlockState());
        AbstractBotanyPotBlockEntity pot = (AbstractBotanyPotBlockEntity) level.getBlockEntity(potPos);
        pot.setSoilItem(new ItemStack(Items.DIRT));
        pot.setSeedItem(new ItemStack(Items.WHEAT_SEEDS));
        pot.setGrowth(420, 7);
        level.setBlockAndUpdate(busPos, AEParts.CABLE_BUS.defaultBlockState());
        CableBusBlockEntity bus = (CableBusBlockEntity) level.getBlockEntity(busPos);
        bus.addPart(AEParts.GLASS_CABLE, null, null);
        bus.addPart(AEParts.IMPORT_BUS, Direction.NORTH, null);
        ItemStack facade = new ItemStack(AEParts.FACADE);
        // The facade item names its texture through this tag; the copy put in the inventory later
        // carries the same tag.
        facade.getOrCreateTag().putString("texture", "minecraft:stone");
        bus.getFacadeContainer().addFacade(new FacadePart(facade, Direction.UP));
        level.setBlockAndUpdate(stonePos, Blocks.STONE.defaultBlockState());

        Player player = new Player("Steve", false);
        GadgetCopyPaste gadgetItem = Registration.CopyPaste_Gadget.get();
        ItemStack gadget = new ItemStack(gadgetItem);
        // Start and end span x = 0 to 2 on one row, so the copy holds the pot, the bus and the
        // stone.
        GadgetNBT.setCopyStartPos(gadget, potPos);
        GadgetNBT.setCopyEndPos(gadget, stonePos);
        gadgetItem.buildAndStore(new ItemActionContext(potPos, player, level), gadget);

        BlockPos target = new BlockPos(0, 64, 10);
        System.out.println("-- paste at " + target + " without the items");
        // No items have been given to the player before this paste.
        gadgetItem.paste(new ItemActionContext(target, player, level), gadget);
        tickUntilBuilt(level);

        System.out.println("-- paste at " + target + " with the items");
        for (ItemStack stack : new ItemStack[] {new ItemStack(BotanyPotBlock.TERRACOTTA), new ItemStack(Items.DIRT),
                new ItemStack(Items.WHEAT_SEEDS), new ItemStack(AEParts.GLASS_CABLE), new ItemStack(AEParts.IMPORT_BUS),
                facade.copy(), new ItemStack(Items.STONE), new ItemStack(Items.WHEAT)}) {
            player.getInventory().add(stack);
        }
        gadgetItem.paste(new ItemActionContext(target, player, level), gadget);
        tickUntilBuilt(level);
        for (int x = 0; x < 3; x++) {
            BlockPos pos = target.offset(x, 0, 0);
            BlockEntity placed = level.getBlockEntity(pos);
            // Stone has no block entity, so its line shows only the state; the pot and bus lines
            // add their saved NBT.
            System.out.println(pos + " " + level.getBlockState(pos) + (placed == null ? "" : " " + placed.saveWithFullMetadata(level.registryAccess())));
        }
        System.out.println("inventory left: " + player.getInventory().items.stream().filter(s -> !s.isEmpty()).toList());

        System.out.println("-- save, restart, load");
        server.saveEverything();
        // The second server is built over server.worldData after saveEverything, so the capture
        // entries printed are the ones that went through the save.
        BG2CompatCaptureData reloaded = BG2CompatCaptureData.get(new MinecraftServer(server.worldData).overworld());
        reloaded.entriesFor(GadgetNBT.getUUID(gadget)).forEach(e -> System.out.println("capture at " + e.getKey() + ": "
                + e.getValue().blockState() + " " + e.getValue().restoreNbt() + " items " + e.getValue().items()));
    }

    /**
     * Server ticks (Building Gadgets' tick handler, then block entities) until every build has
     * ended, and a few more for the last render blocks to finish.
     */
    private static void tickUntilBuilt(ServerLevel level) {
        // The do-while runs one round even when no build is pending, and ticks counts the handler
        // call that emptied buildMap: a map emptied on the fifth call prints 5.
        int ticks = 0;
        do {
            ServerTickHandler.handleTickEndEvent();
            // Block entities tick after the handler in each round, so whatever the handler set up
            // that round is ticked in the same round.
            level.tickBlockEntities();
            ticks++;
        } while (!ServerTickHandler.buildMap.isEmpty());
        for (int i = 0; i < 3; i++) {
            level.tickBlockEntities();
        }
        System.out.println("build ended after " + ticks + " ticks");
    }
}
