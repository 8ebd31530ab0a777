/*
 * Draws and hit-tests one end of a text selection, shown as a thin line along the selection edge
 * plus a grab handle image. The constructor looks up both images by resource name in the app
 * package. An image that can't be found stays null, and the part that needs it is skipped, so
 * hitTest returns false when there is no handle image. Both bounds methods build their rectangles
 * from orientationHelper.getBounds(), and draw paints the line before the handle so the handle
 * lies on top.
 */
package com.talbeza.bookreader;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import unnamed.CanvasItem;
import unnamed.OrientationHelper;
import unnamed.Orientation2;
import unnamed.SelectionOverlayView;

/**
 * 範囲選択操作時の、範囲を指定するためのカーソルの表示とタップ操作に反応を担当するアイテム
 */
public class SelectionHandle implements CanvasItem {
    
    public enum HandleSide {
        START,
        END,
    }
    
    /**
     * Used to reach the Context, both for resources in the constructor and for the display density
     * in getLineBounds.
     */
    public final SelectionOverlayView view;
    public final HandleSide     side;
    public final Drawable       handleDrawable;
    public final Drawable       lineDrawable;
    
    /**
     * コンストラクタ
     * 
     * @param side 左右どちらのハンドルか
     */
    public SelectionHandle(SelectionOverlayView view, HandleSide side) {
        this.view   = view;
        this.side   = side;
        
        Context     context             = view.getContext();
        Resources   resources           = context.getResources();
        String      packageName         = context.getPackageName();

        this.handleDrawable
                = loadDrawable(resources,
                        resources.getIdentifier(getHandleDrawableName(side), "drawable", packageName));
        this.lineDrawable
                = loadDrawable(resources,
                        resources.getIdentifier("publus_select_handle_line", "drawable", packageName));
    }
    
    public static String getHandleDrawableName(HandleSide side) {
        switch (side) {
        case START:
            return "publus_select_handle_start";
        case END:
            return "publus_select_handle_end";
        }
        
        // Both enum values return above; this throw satisfies the compiler's need for a return on
        // every path.
        throw new AssertionError();
    }
    
    public static Drawable loadDrawable(Resources resources, int id) {
        // getIdentifier returns 0 for an unknown name, and getDrawable then throws
        // NotFoundException, which this method turns into null.
        try {
            return resources.getDrawable(id);
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }
    
    /* CanvasItem implements */

    @Override
     public boolean hitTest(PointF positionInVirtual, OrientationHelper orientationHelper) {
        if (this.handleDrawable == null) {
            return false;
        }
        
        Rect bounds = this.getHandleBounds(orientationHelper);
        // The point is truncated to int, and Rect.contains includes the left and top edges but not
        // the right and bottom.
        return bounds.contains((int) positionInVirtual.x, (int) positionInVirtual.y);
    }

    @Override
    public void draw(Canvas canvas, OrientationHelper orientationHelper) {
        drawLine(canvas, orientationHelper);
        drawHandle(canvas, orientationHelper);
    }
    
    /**
     * Requires handleDrawable to be non-null. Example: left-to-right START, a 40x60 image, line left
     * 100.4 and bottom 200.6. offsetTo gives (100, 201, 140, 261), and the half-width shift gives
     * (80, 201, 120, 261).
     */
    public final Rect getHandleBounds(OrientationHelper orientationHelper) {
        RectF       lineBoundsF = orientationHelper.getBounds();
        Rect        bounds      = new Rect(0, 0,
                this.handleDrawable.getIntrinsicWidth(), this.handleDrawable.getIntrinsicHeight());
        
        if (orientationHelper.getOrientation() == Orientation2.LEFT_TO_RIGHT) {
            /* place handle below the line, centered horizontally */
            bounds.offsetTo(Math.round(this.side == HandleSide.END ? lineBoundsF.right : lineBoundsF.left),
                    Math.round(lineBoundsF.bottom));
            bounds.offset(-(bounds.width()/2), 0);
        } else if (this.side == HandleSide.START) {
            /* place handle at right of line */
            bounds.offsetTo(Math.round(lineBoundsF.right), Math.round(lineBoundsF.top));
            bounds.offset(0, -(bounds.height()/2));
        } else {
            /* place handle at left of line */
            bounds.offsetTo(Math.round(lineBoundsF.left), Math.round(lineBoundsF.bottom));
            bounds.offset(-(bounds.width()), -(bounds.height()/2));
        }
        
        return bounds;
    }
    
    public final Rect getLineBounds(OrientationHelper orientationHelper) {
        RectF       lineBoundsF     = orientationHelper.getBounds();
        Rect        bounds          = new Rect(Math.round(lineBoundsF.left), Math.round(lineBoundsF.top),
                Math.round(lineBoundsF.right), Math.round(lineBoundsF.bottom));
        Resources   resources       = this.view.getContext().getResources();
        
        DisplayMetrics  displayMetrics  = resources.getDisplayMetrics();
        // The density is truncated, so 2.75 becomes 2 and the line ends up 4 px thick around the
        // edge.
        int             density         = (int) displayMetrics.density;

        switch (orientationHelper.getOrientation()) {
        case LEFT_TO_RIGHT:
            // The rectangle collapses to a zero-width edge: the left edge for START, the right
            // edge for END.
            switch (this.side) {
            case START:
                bounds.right = bounds.left;
                break;
            case END:
                bounds.left = bounds.right;
                break;
            }
            
            bounds.inset(-density, 0);
            if (this.handleDrawable != null) {
                // Extends the line past the selection by an eighth of the handle height on each
                // side; integer division gives 7 px for a 60 px image.
                bounds.inset(0, -(this.handleDrawable.getIntrinsicHeight()/8));
            }
            
            break;
            
        case TOP_TO_BOTTOM:
            // Vertical text collapses to the top edge for START and the bottom edge for END. The
            // line is then thickened vertically and extended horizontally by an eighth of the
            // handle width.
            switch (this.side) {
            case START:
                bounds.bottom = bounds.top;
                break;
            case END:
                bounds.top = bounds.bottom;
                break;
            }
            
            bounds.inset(0, -density);
            if (this.handleDrawable != null) {
                bounds.inset(-(this.handleDrawable.getIntrinsicWidth()/8), 0);
            }
            
            break;
            
        default:
            // Only the two orientations above get a layout; any other makes getLineBounds, and so
            // draw, throw. getHandleBounds instead treats every orientation other than
            // left-to-right as vertical.
            throw new AssertionError();
        }
        
        return bounds;
    }
    
    public final void drawHandle(Canvas canvas, OrientationHelper orientationHelper) {
        if (this.handleDrawable == null) {
            return;
        }
        
        Rect bounds = this.getHandleBounds(orientationHelper);
        this.handleDrawable.setBounds(bounds);
        this.handleDrawable.draw(canvas);
    }

    public final void drawLine(Canvas canvas, OrientationHelper orientationHelper) {
        if (this.lineDrawable == null) {
            return;
        }
        
        Rect bounds = this.getLineBounds(orientationHelper);
        this.lineDrawable.setBounds(bounds);
        this.lineDrawable.draw(canvas);
    }
}
