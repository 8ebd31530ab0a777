/*
 * Collects strings and renders them with ArrayList.toString. For example,
 * append("a").appendPair("k", 1) prints "[a, k=1]", and a null value prints as "null".
 */
package unnamed;

import java.util.ArrayList;

/**
 * Collects string/object pairs (as properties) and provides a human-readable string representation.
 */
public final class StringListBuilder
{

    public final ArrayList parts = new ArrayList();

    public StringListBuilder()
    {
    }

    public StringListBuilder append(Object obj)
    {
        parts.add(String.valueOf(obj));
        return this;
    }

    public StringListBuilder appendPair(String key, Object value)
    {
        parts.add(key + "=" + value);
        return this;
    }

    @Override
    public String toString()
    {
        return parts.toString();
    }
}
