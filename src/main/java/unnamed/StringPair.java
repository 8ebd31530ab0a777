/*
 * A serializable pair of two strings kept in a StringPairHolder, with the third holder argument
 * passed as null.
 */
package unnamed;

import java.io.Serializable;

public final class StringPair
        implements Serializable
{
    public StringPairHolder delegate;

    public StringPair(String primary, String secondary)
    {
        delegate = new StringPairHolder(primary, secondary, null);
    }

    public boolean isValid()
    {
        return delegate.hasSecondary();
    }

    public boolean isEnabled()
    {
        return delegate.hasPrimary();
    }

    /**
     * getFirst returns the holder's secondary value and getSecond its primary; in the same way,
     * isValid tests the secondary and isEnabled tests the primary.
     */
    public String getFirst()
    {
        return delegate.getSecondary();
    }

    public String getSecond()
    {
        return delegate.getPrimary();
    }
}
