/* Stand-in for AE2's IFacadeContainer API: a cable bus's facades by side. */
package appeng.api.parts;

import net.minecraft.core.Direction;

public interface IFacadeContainer {
    IFacadePart getFacade(Direction side);

    boolean addFacade(IFacadePart facade);
}
