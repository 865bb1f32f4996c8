/* Stand-in for AE2's IPart API: a part on a cable bus. */
package appeng.api.parts;

public interface IPart {
    IPartItem<?> getPartItem();
}
