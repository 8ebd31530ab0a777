package unnamed;

import java.util.Collections;
import java.util.Set;

/**
 * A {@link SetProvider} that always provides an empty set.
 */
public final class EmptySetProvider implements SetProvider {

	@Override
	public Set getEmptySet() {
		// The returned empty set is shared and immutable, so callers cannot add to it.
		return Collections.emptySet();
	}

}
