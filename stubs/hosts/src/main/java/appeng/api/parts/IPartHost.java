/* Stand-in for AE2's IPartHost API: a block holding parts in its centre (the cable) and on its six sides. */
package appeng.api.parts;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;

public interface IPartHost {
    /** The part on that side; a null side is the centre, where the cable sits. */
    IPart getPart(Direction side);

    <T extends IPart> T addPart(IPartItem<T> partItem, Direction side, Player player);

    IFacadeContainer getFacadeContainer();
}
