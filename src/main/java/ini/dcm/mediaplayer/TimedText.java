/*
 * Holds one caption or subtitle cue: its text, optional start and end times and MIME type in an
 * int-keyed map, and a list of Style objects. Cues are built either directly from a string and
 * times or by parsing a Parcel. When parsing, readFromParcel reads a leading record, then loops
 * over keyed records and hands each style-list record to readStyle. readStyle consumes style keys
 * until it meets one it does not know, which it pushes back for the outer loop. The time getters
 * return -1 and getMimeType returns null when a value is absent.
 */
package ini.dcm.mediaplayer;

import android.graphics.Rect;
import android.os.Parcel;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * {@link TimedText}는 타임 캡션 및 자막 정보를 포함한다. 
 */
public class TimedText {
    /**
     * Stays null for a parcel that opens with the explicit-style key, and becomes an empty string
     * when the text record has a zero flag or no bytes.
     */
    String text;
    Rect region;

    /**
     * Created on the first style read; each style-list record appends one Style, and
     * readFromParcel also stores this same list in values under its key.
     */
    private List styles = null;

    /**
     * Returns false on an empty parcel, an unknown leading key, an out-of-order local-setting
     * record or an out-of-range key, leaving whatever was read before the failure in place.
     */
    private boolean readFromParcel(Parcel parcel) {
        // read from the beginning of the parcel
        parcel.setDataPosition(0);

        // check parcel validity
        if (parcel.dataAvail() == 0) {
            // empty data, bail...
            return false;
        }

        int key = parcel.readInt();

        if (key == KEY_LOCAL_SETTING) {
            // A local-setting record must continue as key 7, an int stored as the start time, key
            // 16, a display flag and a byte array of text, in that order.
            if (parcel.readInt() != KEY_STRUCT_START_TIME) {
                return false;
            }

            int dispFlag = parcel.readInt();
            values.put(KEY_STRUCT_START_TIME, dispFlag);

            if (parcel.readInt() != KEY_STRUCT_TEXT) {
                return false;
            }

            dispFlag = parcel.readInt();
            byte[] textData = parcel.createByteArray();

            if (textData == null || dispFlag == 0) {
                text = new String(""); // set to empty string
            }
            else {
                // Decoded with the platform default charset.
                text = new String(textData);
            }
        }
        else if (key != KEY_STRUCT_EXPLICIT_STYLEFLAG) {
            // illegal structure
            MediaLog.w("TimedText", "Invalid timed text key found: " + key);
            return false;
        }

        // Each later record starts with an int key checked by isValidKey; only the style-list and
        // end-time keys read further data, and any other key in range is accepted with nothing
        // more read for it.
        while (parcel.dataAvail() > 0) {
            key = parcel.readInt();
            if (!isValidKey(key)) {
                MediaLog.w("TimedText", "Invalid timed text key found: " + key);
                return false;
            }

            Object obj = null;
            switch (key) {
            case KEY_STRUCT_STYLE_LIST:
                // readStyle may leave a non-style key unread for this loop to pick up on its next
                // pass.
                readStyle(parcel);
                obj = styles;
                break;

            case KEY_STRUCT_END_TIME:
                int endTimeMs = parcel.readInt();
                values.put(KEY_STRUCT_END_TIME, endTimeMs);
                break;

            default:
                break;
            }

            if (obj != null) {
                // Replaces the entry with the same list object, which already holds every style
                // read so far.
                if (values.containsKey(key)) {
                    values.remove(key);
                }
                values.put(key, obj);
            }
        }

        return true;
    }

    /**
     * Reads style records into one Style appended to styles, stopping at the end of the data, at
     * an unknown key or after a bad text-entry length.
     */
    private void readStyle(Parcel parcel) {
        boolean fBold, fItalic, fUnderlined;
        int fBackgroundColorRGBA, fForegroundColorRGBA;
        Style.Position verticalPosition, horizontalPosition;
        float verticalOffset, horizontalOffset;
        int fFontSize;
        int fFontID;
        int fEdgeType;
        byte[] fFontName = null;
        boolean forceDefault = false;

        boolean first = false;
        fBold = fItalic = fUnderlined = first;
        // -1 marks a colour, size, font id or edge type not given by the parcel.
        fBackgroundColorRGBA = fForegroundColorRGBA = -1;
        verticalPosition =
        horizontalPosition = Style.Position.center;
        fFontSize = fFontID = fEdgeType = -1;
        verticalOffset = horizontalOffset = 0;

        while (!forceDefault && parcel.dataAvail() > 0) {
            int key = parcel.readInt();

            switch (key) {
            case KEY_STRUCT_STYLE_FLAG:
                int flag = parcel.readInt();
                // Bit 0 gives bold, bit 1 gives italic, and underline is set only when flag / 4
                // equals 1; flag 5 is bold and underlined, and flag 6 is italic and underlined.
                fBold = (flag % 2 == 1) ? true : false;
                fItalic = (flag % 4 >= 2) ? true : false;
                fUnderlined = (flag / 4 == 1) ? true : false;
                break;

            case KEY_STRUCT_BACKGROUND_COLOR_RGBA:
                fBackgroundColorRGBA = parcel.readInt();
                break;

            case KEY_STRUCT_FONT_ID:
                fFontID = parcel.readInt();
                break;

            case KEY_STRUCT_FONT_SIZE:
                fFontSize = parcel.readInt();
                break;

            case KEY_STRUCT_FONT_COLOR_RGBA:
                fForegroundColorRGBA = parcel.readInt();
                break;

            case KEY_STRUCT_EDGE_TYPE:
                fEdgeType = parcel.readInt();
                break;

            case KEY_STRUCT_VERTICAL_POSITION:
            case KEY_STRUCT_HORIZONTAL_POSITION:
                // Codes 0 to 4 map to center, left, right, percentage and length, and any other
                // code gives center; only percentage and length are followed by a float offset, so
                // code 3 followed by 12.5 gives percentage at 12.5.
                int positionType = parcel.readInt();

                Style.Position position = Style.Position.center;
                if (positionType == 0) {
                    position = Style.Position.center;
                }
                else if (positionType == 1) {
                    position = Style.Position.left;
                }
                else if (positionType == 2) {
                    position = Style.Position.right;
                }
                else if (positionType == 3) {
                    position = Style.Position.percentage;
                }
                else if (positionType == 4) {
                    position = Style.Position.length;
                }

                float offset = 0;
                if (position == Style.Position.percentage ||
                    position == Style.Position.length) {
                    offset = parcel.readFloat();
                }

                if (key == KEY_STRUCT_VERTICAL_POSITION) {
                    verticalPosition = position;
                    verticalOffset = offset;
                }
                else if (key == KEY_STRUCT_HORIZONTAL_POSITION) {
                    horizontalPosition = position;
                    horizontalOffset = offset;
                }
                break;

            case KEY_STRUCT_TEXT_ENTRY:
                int length = parcel.readInt();
                // A negative length, or one longer than the remaining bytes, moves to the end of
                // the parcel, which also ends readFromParcel's loop, and stops this style.
                if (length < 0 || length > parcel.dataAvail()) {
                    MediaLog.w("TimedText", "Invalid timed text entry length: " + length);
                    parcel.setDataPosition(parcel.dataSize());
                    forceDefault = true;
                    break;
                }
                fFontName = new byte[length];
                parcel.readByteArray(fFontName);

                break;

            default:
                // not a style key: push it back and finish this style
                parcel.setDataPosition(parcel.dataPosition() - 4);
                forceDefault = true;
                continue;
            }
        }

        // No record carries a window colour, and Style keeps no font id.
        Style style = new Style(fForegroundColorRGBA, fBackgroundColorRGBA, -1, fBold, fItalic,
                fUnderlined, fFontSize, fEdgeType);

        // Positions are stored on the Style only when a text-entry record supplied bytes;
        // otherwise it keeps centred positions with zero offsets.
        if (fFontName != null) {
            style.setData(fFontName);
            style.setPositions(verticalPosition, verticalOffset, horizontalPosition, horizontalOffset);
        }

        if (styles == null) {
            styles = new ArrayList();
        }
        styles.add(style);
    }

    /**
     * 자막 Text로 생성한다.
     *
     * @param text
     */
    public TimedText(String text) {
        this.text = text;
        this.region = null;
    }

    /**
     * The result of readFromParcel is not kept, so a rejected parcel still yields an object
     * holding whatever was read.
     */
    public TimedText(Parcel parcel) {
        text = null;
        styles = null;
        readFromParcel(parcel);
    }

    /**
     * Negative times are not stored, so the matching getter returns -1; a null or empty MIME type
     * is not stored, so getMimeType returns null.
     */
    public TimedText(String text, int startTimeMs, int endTimeMs, String mineType) {
    	this.text = text;
        this.region = null;

    	if (startTimeMs >= 0) {
	    	values.put(KEY_STRUCT_START_TIME, startTimeMs);
    	}

    	if (endTimeMs >= 0) {
    		values.put(KEY_STRUCT_END_TIME, endTimeMs);
    	}

    	if (!TextUtils.isEmpty(mineType)) {
    		values.put(KEY_STRUCT_MIME_TYPE, mineType);
    	}
    }

    /**
     * 자막 스타일 정보
     */
    public static final class Style {
        /**
         * readStyle maps parcel codes 0 to 4 onto these constants in declaration order.
         */
        public enum Position {
            center,
            left,
            right,
            percentage,
            length
        }

        /**
         * Colour, size and edge values are -1 when the parcel did not supply them.
         */
        public final int foregroundColor;
        public final int backgroundColor;
        public final int windowColor;
        public final boolean bold;
        public final boolean italic;
        public final boolean underline;
        public final int fontSize;
        public final int edgeType;

        /**
         * Bytes from a text-entry record, or null if none was read.
         */
        byte[] data = null;

        Position verticalPosition = Position.center;
        float verticalOffset = 0;
        Position horizontalPosition = Position.center;
        float horizontalOffset = 0;

        public void setData(byte[] data) {
            this.data = data;
        }

        public void setPositions(Position verticalPosition, float verticalOffset,
                                 Position horizontalPosition, float horizontalOffset) {
            this.verticalPosition = verticalPosition;
            this.verticalOffset = verticalOffset;
            this.horizontalPosition = horizontalPosition;
            this.horizontalOffset = horizontalOffset;
        }

        public Style(int foregroundColor, int backgroundColor, int windowColor,
                     boolean bold, boolean italic, boolean underline,
                     int fontSize, int edgeType) {
            this.foregroundColor = foregroundColor;
            this.backgroundColor = backgroundColor;
            this.windowColor = windowColor;
            this.bold = bold;
            this.italic = italic;
            this.underline = underline;
            this.fontSize = fontSize;
            this.edgeType = edgeType;
            data = null;
        }
    }


    /**
     * Initialised before any constructor body runs, despite its place below, so the constructors
     * can write to it.
     */
    private final HashMap values = new HashMap();

    public String getText() {
        MediaLog.logEnter("");
        MediaLog.logExit(String.format(Locale.US, "%s", text));
        return text;
    }

    private boolean hasKey(int key) {
        return isValidKey(key) && values.containsKey(key);
    }

    /**
     * Throws IllegalArgumentException for a key that is out of range or absent; the getters below
     * call hasKey first to avoid it.
     */
    private Object getValue(int key) {
        if (!hasKey(key)) {
            // Not going to return a null string, an exception is needed here.
            throw new IllegalArgumentException("Invalid key: " + key);
        }
        return values.get(key);
    }

    private boolean isValidKey(int key) {
        // Accepts 1 to 16, 101 to 107 and 1001 to 10010; every key constant below falls in one of
        // these ranges.
        if ((key >= 1    && key <= 16   ) ||
        	(key >= 101  && key <= 107  ) ||
            (key >= 1001 && key <= 10010)) {
            return true;
        }

        return false;
    }

    public int getStartTime() {
        MediaLog.logEnter("");

        if (hasKey(KEY_STRUCT_START_TIME)) {
            MediaLog.logExit(String.format(Locale.US, "%s", (int)getValue(KEY_STRUCT_START_TIME)));
        	return (int)getValue(KEY_STRUCT_START_TIME);
        }
        else {
            MediaLog.logExit(String.format(Locale.US, "-1"));
        	return -1;
        }
    }

    public int getEndTime() {
        MediaLog.logEnter("");

        if (hasKey(KEY_STRUCT_END_TIME)) {
            MediaLog.logExit(String.format(Locale.US, "%s", (int)getValue(KEY_STRUCT_END_TIME)));
        	return (int)getValue(KEY_STRUCT_END_TIME);
        }
        else {
            MediaLog.logExit(String.format(Locale.US, "-1"));
        	return -1;
        }
    }

    /**
     * Only the four-argument constructor stores a MIME type; readFromParcel never does, so a
     * parsed cue returns null.
     */
    public String getMimeType() {
        MediaLog.logEnter("");

        String mimeType = null;
        if (hasKey(KEY_STRUCT_MIME_TYPE)) {
            mimeType = (String)getValue(KEY_STRUCT_MIME_TYPE);
        }
        MediaLog.logExit(String.format(Locale.US, "%s", mimeType));
        return mimeType;
    }

    // Keys of the parcel data
    private static final int KEY_STRUCT_STYLE_FLAG = 2;
    // Start time of text to display
    private static final int KEY_STRUCT_START_TIME = 7;
    private static final int KEY_STRUCT_STYLE_LIST = 13;
    private static final int KEY_STRUCT_TEXT = 16;
    private static final int KEY_STRUCT_EXPLICIT_STYLEFLAG = 101;
    private static final int KEY_LOCAL_SETTING = 102;

    // Style parameters
    private static final int KEY_STRUCT_FONT_COLOR_RGBA = 103;
    private static final int KEY_STRUCT_BACKGROUND_COLOR_RGBA = 104;
    private static final int KEY_STRUCT_FONT_SIZE = 105;
    private static final int KEY_STRUCT_FONT_ID = 106;
    private static final int KEY_STRUCT_EDGE_TYPE = 107;

    /**
     * Of these keys, only the end-time key is stored by readFromParcel's loop; the position and
     * text-entry keys are read inside readStyle.
     */
    private static final int KEY_STRUCT_END_TIME = 1001;
    private static final int KEY_STRUCT_TEXT_ENTRY = 1002;
    private static final int KEY_STRUCT_VERTICAL_POSITION = 1003;
    private static final int KEY_STRUCT_HORIZONTAL_POSITION = 1004;
    private static final int KEY_STRUCT_MIME_TYPE = 1005;
}
