/*
 * Computes a quality-of-experience score for one playback session. The constructor reads the
 * playback-start JSON and an optional custom coefficient JSON, and falls back to built-in defaults
 * when that JSON is null or rejected. Each processUpdate call records buffering events and turns
 * the update's audio and video fragment bitrates into per-second quality values, which are
 * combined and appended to qualityHistory. While doing so, selectCoefficients picks a coefficient
 * set for each video second by codec and resolution, and applyCoefficients copies it into the
 * fields the formulas read. computeScore then weights the history, applies buffering penalties and
 * returns O35, O46 and a label for the coefficients used.
 */
package ini.dcm.mediaplayer.ibis.qoe;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import ini.dcm.mediaplayer.ibis.MediaLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class QoeScore {

    // coefficients
    private static String defaultCoefficients = "{\n" +
            "    \"ignoreMultipleChunks\": true,\n" +
            "    \"coefficients\": [\n" +
            "        {\n" +
            "            \"name\": \"TV_H265\",\n" +
            "            \"a1\": 4.964967,\n" +
            "            \"a2\": 16.4606,\n" +
            "            \"a3\": 2.08184,\n" +
            "            \"av1\": 0.62,\n" +
            "            \"av2\": 0,\n" +
            "            \"av3\": 0.613691,\n" +
            "            \"av4\": 0.068487,\n" +
            "            \"t1\": 0.006666,\n" +
            "            \"t2\": 4.04E-05,\n" +
            "            \"t3\": 0.156498,\n" +
            "            \"t4\": 0.14318,\n" +
            "            \"t5\": 0.023864,\n" +
            "            \"v1\": 0.858438541,\n" +
            "            \"v2\": 354819.2048,\n" +
            "            \"v3\": 0.131578123,\n" +
            "            \"v4\": 7.42198E-05,\n" +
            "            \"v5\": 0.996968341,\n" +
            "            \"v6\": 392.8641586,\n" +
            "            \"v7\": 0.943014378,\n" +
            "            \"s1\": 11.3559,\n" +
            "            \"s2\": 6.140927,\n" +
            "            \"s3\": 3.93261\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"TV_H264\",\n" +
            "            \"a1\": 4.724164805,\n" +
            "            \"a2\": 61.37608151,\n" +
            "            \"a3\": 30.47440287,\n" +
            "            \"av1\": 0.620118656,\n" +
            "            \"av2\": 0,\n" +
            "            \"av3\": 0.613691245,\n" +
            "            \"av4\": 0.068487109,\n" +
            "            \"t1\": 0.0066662,\n" +
            "            \"t2\": 4.04E-05,\n" +
            "            \"t3\": 0.1564978,\n" +
            "            \"t4\": 0.143179745,\n" +
            "            \"t5\": 0.023864156,\n" +
            "            \"v1\": 1.812315483,\n" +
            "            \"v2\": 76116.65202,\n" +
            "            \"v3\": 0.11336997,\n" +
            "            \"v4\": 0.000153714,\n" +
            "            \"v5\": 0.996968341,\n" +
            "            \"v6\": 536.4631641,\n" +
            "            \"v7\": 0.146881062,\n" +
            "            \"s1\": 11.35587219,\n" +
            "            \"s2\": 6.140927145,\n" +
            "            \"s3\": 3.932604945\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"MOBILE_H265\",\n" +
            "            \"a1\": 4.964967208,\n" +
            "            \"a2\": 16.46062,\n" +
            "            \"a3\": 2.08184,\n" +
            "            \"av1\": 0,\n" +
            "            \"av2\": 0.116041212,\n" +
            "            \"av3\": 0.524354397,\n" +
            "            \"av4\": 0.092393128,\n" +
            "            \"t1\": 0.012981774,\n" +
            "            \"t2\": 4.54E-07,\n" +
            "            \"t3\": 0.100044202,\n" +
            "            \"t4\": 0.175197735,\n" +
            "            \"t5\": 0.022511979,\n" +
            "            \"v1\": 0.986848842,\n" +
            "            \"v2\": 115397.7115,\n" +
            "            \"v3\": 0.128419476,\n" +
            "            \"v4\": 5.79233E-05,\n" +
            "            \"v5\": 0.99697,\n" +
            "            \"v6\": 229.8988474,\n" +
            "            \"v7\": 1.490889043,\n" +
            "            \"s1\": 7.834389753,\n" +
            "            \"s2\": 2.33146759,\n" +
            "            \"s3\": 2.319135341\n" +
            "        },\n" +
            "        {\n" +
            "            \"name\": \"MOBILE_H264\",\n" +
            "            \"a1\": 4.964967208,\n" +
            "            \"a2\": 16.46062,\n" +
            "            \"a3\": 2.08184,\n" +
            "            \"av1\": 1.757568216,\n" +
            "            \"av2\": 0.00910769,\n" +
            "            \"av3\": 0.002708346,\n" +
            "            \"av4\": 0.133572238,\n" +
            "            \"t1\": 0.013031751,\n" +
            "            \"t2\": 2.18E-06,\n" +
            "            \"t3\": 0.10372705,\n" +
            "            \"t4\": 0.147889458,\n" +
            "            \"t5\": 0.024168639,\n" +
            "            \"v1\": 1.812315483,\n" +
            "            \"v2\": 76116.65202,\n" +
            "            \"v3\": 0.11336997,\n" +
            "            \"v4\": 0.000153714,\n" +
            "            \"v5\": 0.996968341,\n" +
            "            \"v6\": 536.4631641,\n" +
            "            \"v7\": 0.146881062,\n" +
            "            \"s1\": 9.963211795,\n" +
            "            \"s2\": 19.12417144,\n" +
            "            \"s3\": 7.850157023\n" +
            "        }\n" +
            "    ]\n" +
            "}";
    //compute values
    private Double a1 = 4.964967208;
    /**
     * Together with a1 above, these starting values equal the MOBILE_H264 entry of the defaults,
     * so the formulas use them until applyCoefficients replaces them.
     */
    private Double a2 = 16.46062;
    private Double a3 = 2.08184;
    private Double av1 = 1.757568216;
    private Double av2 = 0.00910769;
    private Double av3 = 0.002708346;
    private Double av4 = 0.133572238;
    private Double t1 = 0.013031751;
    private Double t2 = 0.00000218;
    private Double t3 = 0.10372705;
    private Double t4 = 0.147889458;
    private Double t5 = 0.024168639;
    private Double s1 = 9.963211795;
    private Double s2 = 19.12417144;
    private Double s3 = 7.850157023;
    private Double v1 = 1.812315483;
    private Double v2 = 76116.65202;
    private Double v3 = 0.11336997;
    private Double v4 = 0.000153714;
    private Double v5 = 0.996968341;
    private Double v6 = 536.4631641;
    private Double v7 = 0.146881062;

    /**
     * Lists all 22 coefficient names; parseCoefficients rejects a custom config unless every entry
     * has each of them as a JSON number, which lets applyCoefficients read them without null
     * checks.
     */
    private String coefficientKeys[] = {"a1", "a2", "a3", "v1", "v2", "v3", "v4", "v5", "v6", "v7",
            "av1", "av2", "av3", "av4", "t1", "t2", "t3", "t4", "t5", "s1", "s2", "s3"};

    /**
     * Parallel lists that grow across updates: index 0 holds the startup time at the start
     * timestamp, and each later index holds one reported buffering duration and its time.
     */
    private ArrayList bufferDurations = new ArrayList();
    private ArrayList bufferTimes = new ArrayList();

    /**
     * Filled from the start message's tracks on the first update; processUpdate routes each
     * fragment by comparing its trackId with these ids.
     */
    private long audioTrackId = 0;
    private long videoTrackId = 0;

    /**
     * Last computed scores; o35 keeps its earlier value when computeScore finds both weighted sums
     * zero.
     */
    private Double o35 = 0.0;
    private Double o46 = 0.0;
    private ArrayList reservedListA = new ArrayList();
    private ArrayList reservedListB = new ArrayList();

    /**
     * customValid is set only when parseCoefficients accepts the custom JSON, and
     * selectCoefficients clears it when no custom entry fits. coefficientsInvalid adds the
     * "INVALID " prefix to the label.
     */
    private boolean customValid = false;
    private boolean coefficientsInvalid = false;
    private boolean mixedCodecs = false;
    /**
     * Codec and resolution of the latest selection, compared to decide cache hits and whether
     * playback counts as mixed.
     */
    private String lastCodec;
    private String lastResolution;
    /**
     * Replaced in the constructor by the reported device type; used for default entry names such
     * as "TV_H265" and in the label.
     */
    private String deviceType = "MOBILE";

    /**
     * Stays true unless a valid custom JSON sets it; the "ignoreMultipleChunks" flag inside the
     * defaults is never read.
     */
    private boolean ignoreMultipleChunks = true;
    private JsonObject cachedCoefficients;

    private Gson gson = new Gson();
    private PlaybackStarted playbackStarted;

    /**
     * qualityHistory holds one combined score per second, capped at 36000 entries.
     * coefficientConfig holds the custom JSON when accepted, otherwise a parse of the defaults.
     */
    private List qualityHistory;
    private JsonObject coefficientConfig;

    /**
     * Recomputed from the buffering lists on each computeScore call. totalBytes holds the sum of
     * buffering durations.
     */
    private int totalBytes;
    private int chunkCount;
    private Double averageInterval;
    /**
     * True until the first successful pass through the track setup in processUpdate.
     */
    private boolean firstUpdate;

    /**
     * apply used coefficients for calculation.
     * @param coefficients coefficients to be used
     */
    private void applyCoefficients(JsonObject coefficients) {
        // A null selection leaves the previous coefficients in place. The fields belong to this
        // instance, so each call changes them only for this QoeScore.
        if (coefficients == null) return;

        // Each key is present as a number: custom entries were checked in parseCoefficients, and
        // each default entry has all 22 keys.
        a1 = coefficients.get("a1").getAsDouble();
        a2 = coefficients.get("a2").getAsDouble();
        a3 = coefficients.get("a3").getAsDouble();
        av1 = coefficients.get("av1").getAsDouble();
        av2 = coefficients.get("av2").getAsDouble();
        av3 = coefficients.get("av3").getAsDouble();
        av4 = coefficients.get("av4").getAsDouble();
        t1 = coefficients.get("t1").getAsDouble();
        t2 = coefficients.get("t2").getAsDouble();
        t3 = coefficients.get("t3").getAsDouble();
        t4 = coefficients.get("t4").getAsDouble();
        t5 = coefficients.get("t5").getAsDouble();
        s1 = coefficients.get("s1").getAsDouble();
        s2 = coefficients.get("s2").getAsDouble();
        s3 = coefficients.get("s3").getAsDouble();
        v1 = coefficients.get("v1").getAsDouble();
        v2 = coefficients.get("v2").getAsDouble();
        v3 = coefficients.get("v3").getAsDouble();
        v4 = coefficients.get("v4").getAsDouble();
        v5 = coefficients.get("v5").getAsDouble();
        v6 = coefficients.get("v6").getAsDouble();
        v7 = coefficients.get("v7").getAsDouble();
    }

    /**
     * adjust coefficients including its resolution and codec
     *
     * @param fragment fragment whose codec and resolution are used for the selection
     * @return selected coefficients
     */
    private JsonObject selectCoefficients(Fragment fragment) {
        // The fragment must carry a codec string, since startsWith is called on it directly.
        String codec = fragment.codec;
        String resolution = fragment.width + "x" + fragment.height;

        // "hvc…" or "hev…" maps to H265 and "avc…" to H264; with defaults any other codec is also
        // treated as H264, while with custom coefficients it stays as reported, e.g.
        // "hvc1.1.6.L93" becomes "H265".
        if (codec.startsWith("hvc") || codec.startsWith("hev") || codec.startsWith("hevc")) {
            codec = "H265";
        } else if (codec.startsWith("avc") || !customValid) {
            codec = "H264";
        }

        // 1. check if resolution and codec still equal to lastXXX
        if (customValid && codec.equals(lastCodec) && resolution.equals(lastResolution)) {
            return cachedCoefficients;
        }

        // 2. check if codec still equal to lastXXX
        if (!customValid && codec.equals(lastCodec) && cachedCoefficients != null) {
            return cachedCoefficients;
        }

        // a change after the first selection marks the playback as mixed
        if (lastCodec != null && cachedCoefficients != null) {
            mixedCodecs = true;
        }
        lastCodec = codec;

        // lastCodec and lastResolution follow the latest selection, and changes after the first
        // set mixedCodecs. A resolution change counts as mixed only with custom coefficients, since
        // the defaults do not depend on resolution.
        if (lastResolution != null) {
            if (customValid) mixedCodecs = true;
        }
        lastResolution = resolution;


        // Only the custom branch reads this array; the default branch reassigns it from a fresh
        // parse of the defaults.
        JsonArray coefficientArray = coefficientConfig.getAsJsonArray("coefficients");
        // 3. check more details according to resolution
        if (customValid) {
            // search through current coefficients to find one with matched codec
            List matchedCoefficients = new ArrayList();

            // The scan stops at the first entry without a "codec" key, so later entries are never
            // matched. The configured codec is uppercased, so "h265" matches "H265".
            for (JsonElement coeff: coefficientArray) {
                if (coeff.getAsJsonObject().get("codec") == null) break;

                if (codec.equals(coeff.getAsJsonObject().get("codec").getAsString().toUpperCase(Locale.ROOT))) {
                    matchedCoefficients.add(coeff.getAsJsonObject());
                }
            }

            // there should only one coefficient with matching codec, get coefficients and return
            if (matchedCoefficients.size() == 1) {
                cachedCoefficients = (JsonObject) matchedCoefficients.get(0);
                return (JsonObject) matchedCoefficients.get(0);
            }

            // otherwise, going to find the one with right resolution
            for (JsonObject coeff: (List<JsonObject>)matchedCoefficients) {
                if (coeff.getAsJsonObject().get("resolution") == null) break;

                if (coeff.get("resolution").getAsString().equals(resolution)) {
                    cachedCoefficients = coeff;
                    return coeff;
                }
            }

            // in case no proper coefficients found, go back searching in the default coefficients with name in format "deviceType_codec" e.g. "MOBILE_H264"
            String coefficientName = deviceType.toUpperCase(Locale.ROOT) + "_" + codec;
            JsonParser parser = new JsonParser();
            // Falling back here also clears customValid and sets coefficientsInvalid, so later
            // calls take the default branch and the label reads "INVALID …".
            JsonObject coefficientTempConfig = parser.parse(defaultCoefficients).getAsJsonObject();

            coefficientArray = coefficientTempConfig.getAsJsonArray("coefficients");
            this.coefficientsInvalid = true;
            customValid = false;
            for (JsonElement coeff: coefficientArray) {
                // The name is the uppercased device type plus the normalized codec, e.g. device
                // "tv" with H265 gives "TV_H265".
                if (coefficientName.equals(coeff.getAsJsonObject().get("name").getAsString())) {
                    cachedCoefficients = (JsonObject)coeff;
                    return (JsonObject)coeff;
                }
            }

            // No default entry matched, for example an unlisted device type; null makes
            // applyCoefficients keep the current values, and the cache is left as it was.
            return null;
        } else {
            // Default mode: only the device type and codec select among the four built-in entries.
            String coefficientName = deviceType.toUpperCase(Locale.ROOT) + "_" + codec;
            JsonParser parser = new JsonParser();
            JsonObject coefficientTempConfig = parser.parse(defaultCoefficients).getAsJsonObject();

            coefficientArray = coefficientTempConfig.getAsJsonArray("coefficients");
            for (JsonElement coeff: coefficientArray) {
                if (coefficientName.equals(coeff.getAsJsonObject().get("name").getAsString())) {
                    cachedCoefficients = (JsonObject)coeff;
                    return (JsonObject)coeff;
                }
            }

            return null;
        }
    }

    /**
     * parse predefined scoring coefficients
     * @param coefficients score coefficients in String type
     * @return the JsonObject of parsed coefficient; in case of error, return parsed default coefficients
     */
    private JsonObject parseCoefficients(String coefficients) {
        // use default coefficients
        if (coefficients == null) {
            // No custom JSON: both flags cleared and ignoreMultipleChunks keeps its field value of
            // true.
            this.coefficientsInvalid = false;
            customValid = false;
            JsonParser parser = new JsonParser();
            return parser.parse(defaultCoefficients).getAsJsonObject();
        }

        JsonParser parser = new JsonParser();
        JsonObject coeff;

        try {
            // getAsJsonObject throws IllegalStateException when the text is valid JSON but not an
            // object; the catch below handles it.
            coeff = parser.parse(coefficients).getAsJsonObject();
            JsonElement ignoreMultipleChunks = coeff.get("ignoreMultipleChunks");

            // The flag must be a JSON boolean, so the string "true" is rejected. A non-primitive
            // value makes getAsJsonPrimitive throw IllegalStateException, which is caught below.
            if (ignoreMultipleChunks == null || !ignoreMultipleChunks.getAsJsonPrimitive().isBoolean()) {
                MediaLog.error(this.getClass().getName(), "Parameter [ignore_multiple_chunks] in the customized Coefficient is wrong.");
                this.coefficientsInvalid = true;
                customValid = false;
                return parser.parse(defaultCoefficients).getAsJsonObject();
            }

            // Stored before the array checks, so the flag stays set even if the entries below are
            // rejected.
            this.ignoreMultipleChunks = ignoreMultipleChunks.getAsBoolean();
            JsonArray coefficients_array = coeff.getAsJsonArray("coefficients");
            if (coefficients_array == null || coefficients_array.size() == 0) {
                MediaLog.error(this.getClass().getName(), "Customized Coefficient is wrong.");
                this.coefficientsInvalid = true;
                customValid = false;
                return parser.parse(defaultCoefficients).getAsJsonObject();
            }


            // One missing or non-numeric key in any entry rejects the whole config. The "codec",
            // "resolution" and "name" keys are not checked here.
            for (JsonElement element: coefficients_array) {

                for (String key: coefficientKeys) {
                    JsonElement value = ((JsonObject)element).get(key);
                    if (value == null || !value.getAsJsonPrimitive().isNumber()) {
                        MediaLog.error(this.getClass().getName(), "Parameter " +  key + " in the customized Coefficient is wrong.");
                        this.coefficientsInvalid = true;
                        customValid = false;
                        return parser.parse(defaultCoefficients).getAsJsonObject();
                    }
                }

            }

        } catch (JsonParseException | IllegalStateException e) {
            MediaLog.error(this.getClass().getName(), "the format of customized coefficient is wrong.");
            e.printStackTrace();
            this.coefficientsInvalid = true;
            customValid = false;
            return parser.parse(defaultCoefficients).getAsJsonObject();
        }

        // Reached only when every check above passed.
        customValid = true;
        return coeff;

    }

    /**
     * calculate QoE score according to the customized/standard equations
     * @return score record.
     */
    public JSONObject computeScore() {

        // Reset so repeated calls do not add up; the buffering lists keep growing, so each call
        // recomputes over every recorded buffering.
        this.totalBytes = 0;
        this.chunkCount = 0;
        this.averageInterval = 0.0;
        // accumulate buffering count, total buffering duration and the intervals between bufferings
        for (int i = 0; i < bufferDurations.size(); i++) {
            ++chunkCount;
            totalBytes += (long)bufferDurations.get(i);

            if (bufferDurations.size() > 1 && i > 0) {
                averageInterval = averageInterval + ((int)bufferTimes.get(i) - (int)bufferTimes.get(i - 1));
                if ((int)bufferTimes.get(i) - (int)bufferTimes.get(i - 1) <= 1) {
                    --chunkCount;
                    averageInterval = averageInterval - ((int)bufferTimes.get(i) - (int)bufferTimes.get(i - 1));
                }
            }
        }

        // chunkCount minus one equals the number of gaps added, so the example averages 29 / 2 =
        // 14.5; with one counted entry the average stays 0.
        if (chunkCount > 1) averageInterval /= chunkCount - 1;

        int bufferSize = qualityHistory.size();

        Double formulaPart1 = 0.0;
        Double formulaPart2 = 0.0;

        for (int i = 0; i < bufferSize; i++) {
            // Per-second weight (t1 + t2·exp(((i+1)/N)/t3))·(t4 − t5·q) grows for later seconds
            // and, with the positive t5 of the defaults, for lower scores. The cast makes (i+1)/N
            // a floating division, e.g. 0.5 for i=0 and N=2.
            Double tempT = (t1 + t2 * Math.exp((double) (i + 1) / bufferSize / t3)) * (t4 - t5 * (Double) qualityHistory.get(i));
            formulaPart1 += (Double) qualityHistory.get(i) * tempT;
            formulaPart2 += tempT;
        }

        // Both sums are zero on an empty history, and o35 then keeps its earlier value.
        if (formulaPart1 != 0 && formulaPart2 != 0) {
            this.o35 = formulaPart1 / formulaPart2;
        }

        if (bufferSize > 0) {
            // Each exponential factor is at most 1 for non-negative inputs and positive s values,
            // so the product pulls o46 from o35 toward 1; a factor of 0.5 turns o35 = 4 into o46 =
            // 2.5.
            Double formulaPart3 = Math.exp(-(chunkCount / s1)) * Math.exp(-((totalBytes / 1000.0) / bufferSize) / s2) * Math.exp(-(averageInterval / bufferSize) / s3);
            this.o46 = 1 + (this.o35 - 1) * formulaPart3;
        } else {
            this.o35 = 0.0;
            this.o46 = 0.0;
            // With no history the label always names H264, e.g. "MOBILE_H264".
            lastCodec = "H264";
        }

        JSONObject record = new JSONObject();

        try {
            // coefficient used (config status)
            String coefficientUsed = "";
            // Label is "CUSTOM", or an optional "INVALID " prefix, the device type, then " MIXED"
            // or "_" plus the last codec, e.g. "INVALID TV_H265" or "MOBILE MIXED".
            if (customValid) {
                coefficientUsed = "CUSTOM";
            } else {
                coefficientUsed += this.coefficientsInvalid ? "INVALID " : "";
                coefficientUsed += deviceType;
                coefficientUsed += mixedCodecs ?  " MIXED" : "_" + lastCodec;
            }
            record.put("coefficientUsed", coefficientUsed);
            record.put("O35", this.o35);
            record.put("O46", this.o46);

        } catch (JSONException e) {
            // On a JSON error the record is still returned, holding only the keys put before the
            // failure.
            MediaLog.error("QoeScore json Object error: ", e.toString());
        }

        return record;
    }

    /**
     * Process updated network metrics to evaluate the per-second quality scores
     * @param update the update message from client
     * @return true if network metrics are updated successfully; otherwise return false
     */
    public boolean processUpdate(JSONObject update) {

        // These lists are local, so overlap dropping and per-second values apply only to fragments
        // in this one update; the index lists are filled but not read later.
        ArrayList indexA = new ArrayList();
        ArrayList startA = new ArrayList();
        ArrayList bitrateA = new ArrayList();
        ArrayList durationA = new ArrayList();

        ArrayList indexV = new ArrayList();
        ArrayList startV = new ArrayList();
        ArrayList bitrateV = new ArrayList();
        ArrayList durationV = new ArrayList();
        ArrayList heightV = new ArrayList();
        ArrayList frameRate = new ArrayList();

        ArrayList a_value = new ArrayList();
        ArrayList v_value = new ArrayList();

        // save fragment for codec and resolution check
        List receivedFragments = new ArrayList();

        // Without a parsed start message no update can be scored.
        if (playbackStarted == null) {
            return false;
        }

        // parse update
        PlaybackUpdated info = gson.fromJson(update.toString(), PlaybackUpdated.class);

        // parse and save information for first update
        if (firstUpdate) {
            // Missing tracks returns false before firstUpdate is cleared, so the next call retries
            // the setup. For several tracks of one type the last one wins.
            if (playbackStarted.getTracks() == null) {
                return false;
            }
            for (Track st: playbackStarted.getTracks()) {
                if ("audio".equals(st.type))
                    audioTrackId = st.id;
                else if ("video".equals(st.type)){
                    videoTrackId = st.id;
                }
            }

            playbackStarted.getStartupTime();

            // The startup time becomes the first buffering entry, stamped with the start
            // timestamp.
            this.bufferTimes.add(playbackStarted.getTimestamp());
            this.bufferDurations.add(Long.valueOf(playbackStarted.getStartupTime()));

            firstUpdate = false;
        }

        // Bufferings are appended before fragments are checked, so they stay recorded even if this
        // update is then rejected.
        for (BufferingInfo bufferInfo: info.getBufferings()) {
            this.bufferTimes.add(bufferInfo.currentTime);
            this.bufferDurations.add(Long.valueOf(bufferInfo.duration));
        }

        // Audio is tested first, so with both ids still 0 every fragment with trackId 0 counts as
        // audio.
        for (Fragment fragment: info.getFragments()) {

                /*
                 * It is recommended to drop the reported fragments that overlap with the most recent ones,
                 * if consecutive updates report several quality values for the same media time
                 */
            if(audioTrackId == fragment.trackId){
                // Pops earlier fragments starting at or after the new one, so a re-reported range
                // replaces them: starts [0, 4000, 8000] and a new start of 4000 leave [0, 4000]
                // before the append.
                if (ignoreMultipleChunks) {
                    while (startA.size() > 0) {
                        if ((long)startA.get(startA.size() -1) < fragment.startTime)
                            break;

                        indexA.remove(indexA.size()-1);
                        startA.remove(startA.size()-1);
                        bitrateA.remove(bitrateA.size()-1);
                        durationA.remove(durationA.size()-1);
                    }
                }
                indexA.add(Long.valueOf(fragment.index));
                startA.add(Long.valueOf(fragment.startTime));
                bitrateA.add(Integer.valueOf(fragment.bitrate));
                durationA.add(Long.valueOf(fragment.duration));
            }
            else if(videoTrackId == fragment.trackId){
                if (ignoreMultipleChunks) {
                    // receivedFragments is not popped, so findFragment still sees replaced video
                    // fragments and returns the first one listed that covers a second.
                    while (startV.size() > 0) {
                        if ((long)startV.get(startV.size() -1) < fragment.startTime)
                            break;
                        indexV.remove(indexV.size()-1);
                        startV.remove(startV.size()-1);
                        bitrateV.remove(bitrateV.size()-1);
                        durationV.remove(durationV.size()-1);
                        heightV.remove(heightV.size()-1);
                        frameRate.remove(frameRate.size()-1);


                    }
                }
                indexV.add(Long.valueOf(fragment.index));
                startV.add(Long.valueOf(fragment.startTime));
                bitrateV.add(Integer.valueOf(fragment.bitrate));
                durationV.add(Long.valueOf(fragment.duration));
                receivedFragments.add(fragment);

                // fall back to a 1920x1080 picture size when the height is not reported
                if (fragment.height >= 0) {
                    // heightV stores the pixel count width times height, e.g. 1280x720 gives
                    // 921600; a negative height gives 2073600.
                    heightV.add(fragment.height * fragment.width);
                } else {
                    heightV.add(1920*1080);
                }

                // a fixed frame rate of 30 is assumed
                frameRate.add(30);
            }
            else
            {
                System.out.println("xxx"+fragment.bitrate+","+fragment.startTime+","+fragment.duration+";");
                // A fragment on neither track rejects the whole update.
                return false;
            }
        }
        // Both tracks need at least one fragment in this update to produce scores.
        if(startA.size() == 0 || startV.size() == 0) return false;

        // for each report in update message
        for (int i = 0; i < startA.size(); i++){

            // Seconds run from floor(start/1000) up to but not including floor((start + duration +
            // 1.00000000001)/1000): start 4000 with duration 2000 gives seconds 4 and 5.
            int startAInSeconds = (int)((long)startA.get(i) / 1000); // from ms to seconds
            // for each second in each report
            int gStartAInSeconds = (int)(((long)startA.get(i) + (long)durationA.get(i) + 1.00000000001) / 1000.0);
            for (int k = startAInSeconds; k < gStartAInSeconds; k++){
                // QA = a1 + (1 − a1)/(1 + (kbps/a2)^a3) rises from 1 toward a1; with the
                // MOBILE_H264 values, 128000 bit/s gives about 4.91. Selection happens only in the
                // video loop below, so audio uses the coefficients left from earlier selections or
                // the initial fields.
                double tempCalculation = Math.pow(((Integer) bitrateA.get(i) / 1000.0) / a2, a3);
                Double QA = a1 + (1 - a1) / (1 + tempCalculation);
                a_value.add(QA);
            }
        }

        // for each report in update message
        for (int i = 0; i < startV.size(); i++){
            // Adding 1 before dividing shifts a start of 3999 ms to second 4 instead of 3.
            int startVInSeconds = (int)(((long)startV.get(i) + 1) / 1000); // from ms to seconds

            // for each second in each report
            int gStartVInSeconds = (int)(((long)startV.get(i) + (long)durationV.get(i) + 1.00000000001) / 1000.0);

            for (int k = startVInSeconds; k < gStartVInSeconds; k++){

                // Coefficients are chosen per second from the fragment covering it; when none
                // covers it, the previous coefficients stay in use.
                Fragment fragment = findFragment(receivedFragments, k);
                if (fragment != null) {
                    JsonObject coefficients = selectCoefficients(fragment);
                    applyCoefficients(coefficients);
                }

                double c = (Integer) heightV.get(i);
                double s = (Integer) frameRate.get(i);
                // c is the pixel count and s the frame rate. For c = 2073600 with MOBILE_H264
                // values, QVmax comes to about 4.73; QV then rises from 1 toward QVmax as bitrate
                // grows past R0, with steepness v1.
                double QVmax = 1 + (4 * c * (1 - Math.exp(-v3 * s))) / (v2 + c);
                double R0 = (v4 * c + v6 * Math.log10(v7 * s + 1)) / (1 - Math.exp(-v5 * c));
                double Q_max = QVmax;
                double tempCalculation = Math.pow(((Integer) bitrateV.get(i) / 1000.0) / R0, v1);
                Double QV = Q_max + (1 - Q_max) / (1 + tempCalculation);
                v_value.add(QV);
            }
        }

        int size;
        // Values are paired by list position, not by second number, and seconds beyond the shorter
        // list are dropped.
        if(a_value.size() > v_value.size())
            size = v_value.size();
        else
            size = a_value.size();

        // update
        for(int i = 0; i < size; i++){
            Double QA = (Double) a_value.get(i);
            Double QV = (Double) v_value.get(i);
            // Seconds where either value is not positive add nothing. The combined score is av1 +
            // av2·QA + av3·QV + av4·QA·QV.
            if(QA > 0 && QV > 0){
                Double O35;
                O35 = av1 + av2 * QA + av3 * QV + av4 * QA * QV;

                // History persists across updates; past 36000 entries the oldest is dropped before
                // each append.
                if (qualityHistory.size() < 36000) {
                    qualityHistory.add(O35);
                } else {
                    qualityHistory.remove(0);
                    qualityHistory.add(O35);
                }
            }
        }
        return true;

    }

    /**
     * find out the right fragment that containing the given timestamp
     * @param fragments all reported fragments
     * @param position time to search
     * @return selected fragment at the position; return null if nothing found
     */
    private Fragment findFragment (List fragments, int position) {
        // Linear scan over all video fragments of the update; coverage is inclusive at both ends
        // in whole seconds, so with fragments at 0–4000 and 4000–8000 ms second 4 matches the
        // first one listed.
        for (Object obj : fragments) {
            Fragment fragment = (Fragment) obj;
            long startTime = fragment.startTime;
            if (startTime / 1000 <= position && position <= (startTime + fragment.duration)/1000) {
                return fragment;
            }
        }
        return null;
    }

    public QoeScore(JSONObject start, String coefficients){

        // The start message is parsed before coefficients so the device type can be read right
        // after.
        playbackStarted = gson.fromJson(start.toString(), PlaybackStarted.class);
        qualityHistory = new ArrayList();
        // Sets customValid, coefficientsInvalid and possibly ignoreMultipleChunks, which later
        // calls read.
        coefficientConfig = parseCoefficients(coefficients);
        this.deviceType = playbackStarted.getDeviceInfo().getDeviceType();

        this.totalBytes = 0;
        this.chunkCount = 0;
        this.averageInterval = 0.0;

        // Makes the first processUpdate call read track ids and record the startup buffering.
        this.firstUpdate = true;
    }

}
