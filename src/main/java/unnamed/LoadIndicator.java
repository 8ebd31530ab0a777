/*
 * Packs 1 to 16 frame bitmaps into one square sprite-sheet texture and plays them as an animation.
 * createSpriteSheet picks the sheet size, and the constructor then copies each frame into a grid
 * cell and records its rectangle. nextFrame advances a tick counter and getCurrentRect maps it to
 * a frame, so each frame lasts speed ticks. draw centres the current frame in the given box and
 * returns false while the texture has no id.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class LoadIndicator extends Texture {
    public final Rect[] frameRects;
    public final int speed;
    public int tick;

    public LoadIndicator(Bitmap[] bitmaps, int speed) {
        super(createSpriteSheet(bitmaps));

        if (speed < 1 || speed > 10)
            throw new IllegalArgumentException("speed="+speed);

        this.speed = speed;

        this.frameRects = new Rect[bitmaps.length];

        // Cell width follows the grid createSpriteSheet chose: 4 columns for 5+ frames, 2 for 2–4,
        // else 1. For example, six 100 px frames give a 512 px sheet and 128 px cells.
        int w = getBitmap().getWidth();
        int frameW;
        if (bitmaps.length >= 5)
            frameW = w / 4;
        else if (bitmaps.length >= 2)
            frameW = w / 2;
        else
            frameW = w;

        Canvas canvas = getCanvas();
        Paint paint = new Paint();

        int index = 0;
        int textureY = 0;

        while (index < bitmaps.length) {
            int textureX = 0;

            while (index < bitmaps.length && textureX < w) {
                int bitmapW = bitmaps[index].getWidth();
                int bitmapH = bitmaps[index].getHeight();
                Rect src = new Rect(0, 0, bitmapW, bitmapH);
                Rect dst = new Rect(
                    textureX,
                    textureY,
                    textureX + bitmapW,
                    textureY + bitmapH
                );

                canvas.drawBitmap(bitmaps[index], src, dst, paint);

                frameRects[index] = dst;

                index++;
                textureX += frameW;
            }

            // Rows advance by frameW as well because cells are square; each frame sits at its
            // cell's top-left corner.
            textureY += frameW;
        }
    }

    public static Bitmap createSpriteSheet(Bitmap[] bitmaps) {
        if (bitmaps.length < 1 || bitmaps.length > 16)
            throw new IllegalArgumentException("bitmaps.length="+bitmaps.length);

        // Starting at 64 gives frames smaller than 64 pixels the 64-pixel cell anyway.
        int maxWH = 64;

        for (Bitmap bitmap : bitmaps) {
            if (bitmap == null)
                throw new IllegalArgumentException("bitmap=null");

            int wh = Math.max(bitmap.getWidth(), bitmap.getHeight());

            if (wh > maxWH)
                maxWH = wh;
        }

        // Frame cell size: 64, 128 or 256 pixels
        int textureWH = 64;
        if (maxWH > 64) {
            textureWH = 128;
            if (maxWH > 128) {
                textureWH = 256;
                if (maxWH > 256) throw new IllegalArgumentException();
            }
        }

        return (bitmaps.length < 2)
            ? Bitmap.createBitmap(textureWH, textureWH, Bitmap.Config.ARGB_8888)
            : ( (bitmaps.length < 5)
            ? Bitmap.createBitmap(textureWH * 2, textureWH * 2, Bitmap.Config.ARGB_8888)
            : Bitmap.createBitmap(textureWH * 4, textureWH * 4, Bitmap.Config.ARGB_8888) );
    }

    public boolean draw(Canvas2 canvas, float x, float y, float width, float height) {
        int textureId = getTextureId();
        if (textureId == 0) return false;

        Rect currentRect = getCurrentRect();

        // Half the current frame's size is subtracted so the frame is centred in the box rather
        // than placed at its corner.
        float textureX = x + width / 2f - currentRect.width() / 2f;
        float textureY = y + height / 2f - currentRect.height() / 2f;
        int textureW = getBitmap().getWidth();
        int textureH = getBitmap().getHeight();
        canvas.setMode(0);
        return canvas.drawTexture(
            textureId,
            textureW, textureH,
            currentRect,
            textureX, textureY,
            1f
        );
    }

    public final Rect getCurrentRect() {
        // tick runs from 0 to frameRects.length*speed-1, so dividing by speed gives the frame
        // index; with speed 3, frame 0 shows for ticks 0–2.
        return frameRects[tick / speed];
    }

    public void nextFrame() {
        this.tick = (this.tick + 1) % (frameRects.length * speed);
    }
}
