/* Stand-in for AE2's definitions: the cable bus block, a cable, a bus and the facade item. */
package appeng.core.definitions;

import appeng.block.networking.CableBusBlock;
import appeng.items.parts.PartItem;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

public final class AEParts {
    public static final CableBusBlock CABLE_BUS = Blocks.register("ae2:cable_bus", new CableBusBlock());
    public static final PartItem GLASS_CABLE = Items.registerItem("ae2:fluix_glass_cable", new PartItem());
    public static final PartItem IMPORT_BUS = Items.registerItem("ae2:import_bus", new PartItem());
    public static final Item FACADE = Items.registerItem("ae2:facade", new Item());

    private AEParts() {
    }
}
