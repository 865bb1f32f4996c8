/*
 * Stand-in for AE2's CableBusBlockEntity: the parts of a cable bus (the cable in the centre, parts
 * on the sides) and its facades, saved to and loaded from NBT by item.
 */
package appeng.blockentity.networking;

import appeng.api.parts.IFacadeContainer;
import appeng.api.parts.IPart;
import appeng.api.parts.IPartHost;
import appeng.api.parts.IPartItem;
import appeng.facade.FacadeContainer;
import appeng.facade.FacadePart;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class CableBusBlockEntity extends BlockEntity implements IPartHost {
    /** The centre (null) and the six sides. */
    private static final Direction[] SIDES = {null, Direction.DOWN, Direction.UP, Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST};
    private final Map<Direction, IPart> parts = new HashMap<>();
    private FacadeContainer facades = new FacadeContainer();

    public CableBusBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    @Override
    public IPart getPart(Direction side) {
        return parts.get(side);
    }

    @Override
    public <T extends IPart> T addPart(IPartItem<T> partItem, Direction side, Player player) {
        T part = partItem.createPart();
        parts.put(side, part);
        return part;
    }

    @Override
    public IFacadeContainer getFacadeContainer() {
        return facades;
    }

    private static String key(Direction side) {
        return side == null ? "cable" : side.getName();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        for (Direction side : SIDES) {
            IPart part = parts.get(side);
            if (part != null) {
                // Only each part's item id is saved, unlike AE2, which also saves each part's own
                // data; after loading, a part is a new one made from its item.
                tag.putString(key(side), BuiltInRegistries.ITEM.getKey(part.getPartItem().asItem()));
            }
            if (side != null && facades.getFacade(side) != null) {
                tag.put("facade_" + key(side), facades.getFacade(side).getItemStack().saveOptional(registries));
            }
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        parts.clear();
        facades = new FacadeContainer();
        for (Direction side : SIDES) {
            BuiltInRegistries.ITEM.get(tag.getString(key(side))).ifPresent(item -> addPart((IPartItem<?>) item, side, null));
            ItemStack facade = ItemStack.parseOptional(registries, tag.getCompound("facade_" + key(side)));
            if (side != null && !facade.isEmpty()) {
                facades.addFacade(new FacadePart(facade, side));
            }
        }
    }
}
