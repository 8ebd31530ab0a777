package unnamed;

import android.graphics.PointF;
import android.graphics.RectF;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * A four-cornered area on a page (one line of a text selection), with a tag.
 */
public final class Quad {
    private final PointF first;
    private final PointF second;
    private final PointF third;
    private final PointF fourth;
    private final int tag;

    public Quad(PointF first, PointF second, PointF third, PointF fourth, int tag) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.tag = tag;
    }

    /** Reads one quad as native code writes it: eight floats (four points) and an int tag, 36 bytes. */
    public static Quad read(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        PointF[] points = new PointF[4];
        for (int i = 0; i < 4; i++) {
            points[i] = new PointF(in.readFloat(), in.readFloat());
        }
        return new Quad(points[0], points[1], points[2], points[3], in.readInt());
    }

    /** The smallest rectangle that holds every corner of the quads, or null for none. */
    public static RectF unionBounds(List quads) {
        RectF bounds = null;
        for (Quad quad : (List<Quad>) quads) {
            for (PointF p : new PointF[] {quad.first, quad.second, quad.third, quad.fourth}) {
                if (bounds == null) {
                    bounds = new RectF(p.x, p.y, p.x, p.y);
                } else {
                    bounds.union(p.x, p.y);
                }
            }
        }
        return bounds;
    }

    public PointF getFirstPoint() {
        return first;
    }

    public PointF getSecondPoint() {
        return second;
    }

    public PointF getThirdPoint() {
        return third;
    }

    public PointF getFourthPoint() {
        return fourth;
    }

    public int getTag() {
        return tag;
    }
}
