/*
 * Defines callbacks for a tap, a long press and a double tap. Each receives a TapEvent with the
 * screen point, the kind of target that was hit and, when there is one, a URI and an id.
 */
package com.talbeza.bookreader;

import android.net.Uri;

import java.util.EventListener;

public interface TapListener extends EventListener {
    public enum TapTargetType {
        NONE,
        HIGHLIGHT,
        IMAGE,
        VIDEO,
        INTERNAL_LINK,
        EXTERNAL_LINK,
    }

    public class TapEvent {
        public final float screenX;
        public final float screenY;
        public final TapTargetType targetType;
        public final boolean hasUri;
        public final Uri uri;
        public final String id;

        /**
         * For taps with no link target: hasUri is false, and uri and id are null.
         */
        public TapEvent(float screenX, float screenY, TapTargetType targetType) {
            this(screenX, screenY, targetType, false, null, null);
        }

        public TapEvent(float screenX, float screenY, TapTargetType targetType, boolean hasUri, Uri uri, String id) {
            this.screenX = screenX;
            this.screenY = screenY;
            this.targetType = targetType;
            // hasUri is stored as given and is never checked against uri.
            this.hasUri = hasUri;
            this.uri = uri;
            this.id = id;
        }

        public TapTargetType getTargetType() {
            return this.targetType;
        }
        
        public Uri getUri() {
            return this.uri;
        }

        public float getScreenX() {
            return this.screenX;
        }

        public float getScreenY() {
            return this.screenY;
        }

        @Override
        public String toString() {
            // The text leaves out hasUri.
            return "TapEvent(x=" + screenX + ", y=" + screenY + ", targetType=" + targetType + ", uri=" + uri + ", id=" + id + ")";
        }
    }
    
    void onTapped(TapEvent e);

    void onLongPressed(TapEvent e);

    void onDoubleTapped(TapEvent e);
}
