package unnamed;

/**
 * Uploads the textures a frame needs that are not loaded yet, on the renderer's thread.
 */
public class TextureBatch {
    public void upload(Texture texture) {
        if (texture != null && texture.getTextureId() == 0) {
            texture.load();
        }
    }
}
