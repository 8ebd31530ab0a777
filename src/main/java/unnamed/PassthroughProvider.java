/*
 * Supplies a single shared Decoder through a DecoderFactory whose create ignores both its source
 * and its video flag and returns that same instance every time.
 */
package unnamed;

public class PassthroughProvider implements Decoder {

    public static final DecoderFactory FACTORY = new PassthroughProvider.PassthroughFactory();
    public static final PassthroughProvider instance = new PassthroughProvider();

    public static DecoderFactory getFactory() {
        return FACTORY;
    }

    public static class PassthroughFactory implements DecoderFactory {
        @Override
        public Decoder create(DecodeSource source, boolean isVideoActive) {
            return PassthroughProvider.instance;
        }
    }
}
