/*
 * Adapts a ChunkProvider to BodySource by wrapping each freshly opened provider stream in a
 * ChunkStream. body() is the unchecked variant: it turns an IOException into an
 * IllegalStateException that carries only the message.
 */
package unnamed;

import java.io.IOException;

public class BodyAdapter implements BodySource {
    public ChunkProvider source;

    public BodyAdapter(ChunkProvider provider) {
        this.source = provider;
    }

    @Override
    public ASN1Primitive openBody() throws IOException {
        ChunkStream body = new ChunkStream(this.source.open());
        return body;
    }

    @Override
    public ASN1Primitive body() {
        try {
            return openBody();
        } catch (IOException e) {
            throw new IllegalStateException(e.getMessage());
        }
    }
}
