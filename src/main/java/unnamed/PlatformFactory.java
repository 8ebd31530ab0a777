/*
 * Returns an AndroidPlatform when it reports itself available, and a LongCounter otherwise.
 */
package unnamed;

public abstract class PlatformFactory {

    public static Platform create() {

        final Platform result;

        if (AndroidPlatform.isAvailable()) {

            result = new AndroidPlatform();

        } else {

            result = new LongCounter();
        }

        return result;
    }
}
