/* Stand-in for AE2's FacadePart. */
package appeng.facade;

import appeng.api.parts.IFacadePart;

import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;

public record FacadePart(ItemStack getItemStack, Direction getSide) implements IFacadePart {
}
