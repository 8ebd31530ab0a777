/*
 * Single-method callback that maps a raw list to some result object.
 */
package unnamed;

import java.util.List;

public interface ListTransform {

    Object transform(List list);
}
