/*
 * Describes one downloaded media segment, with its position in the stream, timing, size, bitrate,
 * download time and outcome, and writes it as a JSON object. The numeric fields and the result
 * flag are always written, while codec, width and height are optional.
 */
package ini.dcm.mediaplayer.ibis.qoe;

import org.json.JSONException;
import org.json.JSONObject;

public class Fragment implements JsonConvertible {
    final long index;
    final int trackId;
    final int representationId;
    final long startTime;
    final long duration;
    final int size;
    final int bitrate;
    final int timestamp;
    final long downloadTime;
    final boolean result;
    final String codec;
    final int width;
    final int height;

    public Fragment(long index, int trackId, int representationId, long startTime, long duration, int size, int bitrate, int timestamp, long downloadTime, boolean result, String codec, int width, int height) {
        this.index = index;
        this.trackId = trackId;
        this.representationId = representationId;
        this.startTime = startTime;
        this.duration = duration;
        this.size = size;
        this.bitrate = bitrate;
        this.timestamp = timestamp;
        this.downloadTime = downloadTime;
        this.result = result;
        this.codec = codec;
        this.width = width;
        this.height = height;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject out = new JSONObject();

        out.put("index", index);
        out.put("trackId", trackId);
        out.put("representationId", representationId);
        out.put("startTime", startTime);
        out.put("duration", duration);
        out.put("size", size);
        out.put("bitrate", bitrate);
        out.put("timestamp", timestamp);
        out.put("downloadTime", downloadTime);
        out.put("result", result);

        // A null codec leaves the key out.
        if (codec != null) {
            out.put("codec", codec);
        }

        // -1 stands for an unknown dimension and is omitted; width and height are checked
        // separately, so one can appear without the other.
        if (width != -1) {
            out.put("width", width);
        }

        if (height != -1) {
            out.put("height", height);
        }

        return out;
    }
}
