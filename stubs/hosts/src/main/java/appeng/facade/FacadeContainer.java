/* Stand-in for AE2's FacadeContainer: at most one facade per side. */
package appeng.facade;

import appeng.api.parts.IFacadeContainer;
import appeng.api.parts.IFacadePart;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.Direction;

public class FacadeContainer implements IFacadeContainer {
    private final Map<Direction, IFacadePart> facades = new EnumMap<>(Direction.class);

    @Override
    public IFacadePart getFacade(Direction side) {
        return facades.get(side);
    }

    @Override
    public boolean addFacade(IFacadePart facade) {
        return facades.putIfAbsent(facade.getSide(), facade) == null;
    }
}
