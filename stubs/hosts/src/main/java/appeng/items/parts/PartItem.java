/* Stand-in for AE2's PartItem: the item of a cable or bus part. */
package appeng.items.parts;

import appeng.api.parts.IPartItem;
import appeng.parts.AEBasePart;

import net.minecraft.world.item.Item;

public class PartItem extends Item implements IPartItem<AEBasePart> {
    @Override
    public AEBasePart createPart() {
        return new AEBasePart(this);
    }
}
