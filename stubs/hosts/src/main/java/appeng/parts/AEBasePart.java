/* Stand-in for AE2's AEBasePart: a part that knows its item. */
package appeng.parts;

import appeng.api.parts.IPart;
import appeng.api.parts.IPartItem;

public class AEBasePart implements IPart {
    private final IPartItem<?> partItem;

    public AEBasePart(IPartItem<?> partItem) {
        this.partItem = partItem;
    }

    @Override
    public IPartItem<?> getPartItem() {
        return partItem;
    }
}
