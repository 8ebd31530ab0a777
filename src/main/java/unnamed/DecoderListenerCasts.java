/*
 * Unchecked cast helper: a null argument passes through, and any other non-listener argument
 * throws ClassCastException.
 */
package unnamed;

import android.graphics.ImageDecoder;

/** Casts objects to ImageDecoder interfaces. */
public abstract class DecoderListenerCasts
{
    public static ImageDecoder.OnHeaderDecodedListener asHeaderDecodedListener(
            Object listener)
    {
        return (ImageDecoder.OnHeaderDecodedListener) listener;
    }
}
