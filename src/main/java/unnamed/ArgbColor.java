/*
 * Wraps a packed Android ARGB int with a flag that tells a real colour apart from the shared UNSET
 * instance, and exposes its channels and an RGBA repacking.
 */
package unnamed;

import android.graphics.Color;

public class ArgbColor {
    public final int argb;
    public final boolean isSet;
    public static final ArgbColor UNSET = new ArgbColor();
    public static final ArgbColor BLACK = fromRgb(0, 0, 0);

    public ArgbColor(int color) {
        this.argb = color;
        isSet = true;
    }

    public ArgbColor() {
        // -1 is also opaque white, so only isSet or hasColor tells an unset colour apart.
        this.argb = -1;
        isSet = false;
    }

    public static ArgbColor fromArgb(int a, int r, int g, int b) {
        return new ArgbColor(Color.argb(a, r, g, b));
    }

    public static ArgbColor fromRgb(int r, int g, int b) {
        return fromArgb(255, r, g, b);
    }

    public int getAlpha() {
        return Color.alpha(argb);
    }
    public int getBlue() {
        return Color.blue(argb);
    }

    public int toRgba() {
        // Moves alpha from the top byte to the bottom: opaque red 0xFFFF0000 gives 0xFF0000FF.
        return getRed() << 24 | getGreen() << 16 | getBlue() << 8 | getAlpha();
    }

    public int getGreen() {
        return Color.green(argb);
    }

    public boolean hasColor() {
        return isSet;
    }

    public int getRed() {
        return Color.red(argb);
    }
}
