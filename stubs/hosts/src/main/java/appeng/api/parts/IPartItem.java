/* Stand-in for AE2's IPartItem API: the item form of a part, which creates the part. */
package appeng.api.parts;

import net.minecraft.world.level.ItemLike;

public interface IPartItem<P extends IPart> extends ItemLike {
    P createPart();
}
