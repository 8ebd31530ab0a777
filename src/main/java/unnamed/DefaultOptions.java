/*
 * Holds one shared SerializationOptions built once at class load with strict parsing, serialized
 * nulls, the LONG_OR_DOUBLE number strategy and no HTML escaping. newList returns a new mutable
 * ArrayList on each call.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public abstract class DefaultOptions
{
    public static final SerializationOptions defaultOptions = new SerializationOptionsBuilder()
            .setStrictness(Strictness.STRICT)
            .serializeNulls()
            .setNumberStrategy(LongFormat.LONG_OR_DOUBLE)
            .disableHtmlEscaping()
            .create();

    public static List newList()
    {
        return new ArrayList();
    }
}
