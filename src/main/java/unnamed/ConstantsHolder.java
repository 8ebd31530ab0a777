/*
 * Class with no fields or methods beyond an empty public constructor.
 */
package unnamed;

public class ConstantsHolder {

    public ConstantsHolder() {
    }
}
