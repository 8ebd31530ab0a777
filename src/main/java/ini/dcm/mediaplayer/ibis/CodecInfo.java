/*
 * Collects descriptive properties of a media track into a sorted string map that callers read
 * through getInfo. setFormatInfo is the main entry point. It copies the set fields of an ExoPlayer
 * Format under fixed keys. For AVC, HEVC and Dolby Vision video it also parses the first
 * initialization-data buffer to add profile, level and an HDR label. HEVC parsing goes through
 * parseHevcNalUnits, which scans for four-byte start codes and hands the first SPS unit to
 * parseHevcSps, which uses skipRefPicSets and skipScalingList to step over variable-length fields.
 * Entries persist across calls until overwritten, removed or dropped by clear.
 */
package ini.dcm.mediaplayer.ibis;

import android.text.TextUtils;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.util.NalUnitUtil;
import com.google.android.exoplayer2.util.ParsableNalUnitBitArray;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class CodecInfo {

    /**
     * Maps the six-bit HEVC NAL unit type to named constants. fromInt returns HEVC_NAL_UNKNOWN for
     * any value without a constant, such as 10 to 15, 22 to 31 or anything above 40.
     */
    public enum HEVCNALUnitType {
        HEVC_NAL_UNKNOWN(-1),

        // And the trailing picture types
        HEVC_NAL_TRAIL_N(0),
        HEVC_NAL_TRAIL_R(1),
        HEVC_NAL_TSA_N(2),
        HEVC_NAL_TSA_R(3),
        HEVC_NAL_STSA_N(4),
        HEVC_NAL_STSA_R(5),
        HEVC_NAL_RADL_N(6),
        HEVC_NAL_RADL_R(7),
        HEVC_NAL_RASL_N(8),
        HEVC_NAL_RASL_R(9),

        //Intra Random Access Point (IRAP) picture types
        HEVC_NAL_BLA_W_LP(16),
        HEVC_NAL_BLA_W_RADL(17),
        HEVC_NAL_BLA_N_LP(18),
        HEVC_NAL_IDR_W_RADL(19),
        HEVC_NAL_IDR_N_LP(20),
        HEVC_NAL_CRA_NUT(21),

        HEVC_NAL_VPS(32),
        HEVC_NAL_SPS(33),
        HEVC_NAL_PPS(34),
        HEVC_NAL_AUD(35),
        HEVC_NAL_EOS_NUT(36),
        HEVC_NAL_EOB_NUT(37),
        HEVC_NAL_FD_NU(38),
        HEVC_NAL_SEI_PREFIX(39),
        HEVC_NAL_SEI_SUFFIX(40)
        ;
        /**
         * The raw NAL type number; it is -1 only for HEVC_NAL_UNKNOWN.
         */
        private int mVal;

        HEVCNALUnitType(int val) {
            mVal = val;
        }

        /**
         * Checks the raw value against 16 to 23 inclusive. Among the declared constants that makes
         * it true for the six types from BLA_W_LP (16) to CRA_NUT (21), and false for
         * HEVC_NAL_UNKNOWN because its value is -1.
         */
        public boolean isIRAP() {
            return (16 <= mVal && mVal <= 23);
        }

        /**
         * The result's toInt equals the input for every mapped value, and is -1 for any unmapped
         * input.
         */
        public static HEVCNALUnitType fromInt(int val) {
            switch (val) {
                case 0:
                    return HEVC_NAL_TRAIL_N;
                case 1:
                    return HEVC_NAL_TRAIL_R;
                case 2:
                    return HEVC_NAL_TSA_N;
                case 3:
                    return HEVC_NAL_TSA_R;
                case 4:
                    return HEVC_NAL_STSA_N;
                case 5:
                    return HEVC_NAL_STSA_R;
                case 6:
                    return HEVC_NAL_RADL_N;
                case 7:
                    return HEVC_NAL_RADL_R;
                case 8:
                    return HEVC_NAL_RASL_N;
                case 9:
                    return HEVC_NAL_RASL_R;
                case 16:
                    return HEVC_NAL_BLA_W_LP;
                case 17:
                    return HEVC_NAL_BLA_W_RADL;
                case 18:
                    return HEVC_NAL_BLA_N_LP;
                case 19:
                    return HEVC_NAL_IDR_W_RADL;
                case 20:
                    return HEVC_NAL_IDR_N_LP;
                case 21:
                    return HEVC_NAL_CRA_NUT;
                case 32:
                    return HEVC_NAL_VPS;
                case 33:
                    return HEVC_NAL_SPS;
                case 34:
                    return HEVC_NAL_PPS;
                case 35:
                    return HEVC_NAL_AUD;
                case 36:
                    return HEVC_NAL_EOS_NUT;
                case 37:
                    return HEVC_NAL_EOB_NUT;
                case 38:
                    return HEVC_NAL_FD_NU;
                case 39:
                    return HEVC_NAL_SEI_PREFIX;
                case 40:
                    return HEVC_NAL_SEI_SUFFIX;
                default:
                    return HEVC_NAL_UNKNOWN;
            }
        }

        public int toInt() {
            return mVal;
        }
    }

    /**
     * Raw TreeMap holding String keys and String values, so iteration runs in alphabetical key
     * order.
     */
    private Map infoMap;

    public CodecInfo() {
        infoMap = new TreeMap();
    }

    /**
     * A null or empty name is ignored, and any earlier CODEC_NAME stays in place.
     */
    public void setCodecName(String codecName) {
        if (!TextUtils.isEmpty(codecName)) {
            infoMap.put("CODEC_NAME", codecName);
        }
    }

    /**
     * Maps an AVC profile_idc to a display name. Unmapped values give "Undefined " plus the
     * number, for example 99 gives "Undefined 99".
     */
    private String avcProfileName(int profile) {
        switch (profile) {
            case 66:
                return "Baseline";
            case 77:
                return "Main";
            case 88:
                return "Extended";
            case 100:
                return "High";
            case 110:
                return "High 10 High";
            case 122:
                return "High 4:2:2";
            case 244:
                return "High 4:4:4";
            case 44:
                return "CAVLC 4:4:4 Intra";
        }
        return "Undefined "+profile;
    }

    /**
     * HEVC general_level_idc is 30 times the level, so the major part is level / 30 and the minor
     * part is the remainder divided by 3. For example 93 gives 3 and 3 / 3 = 1, so "3.1"; 120
     * gives "4.0".
     */
    private String formatHevcLevel(int level){
        return String.format(Locale.US, "%d.%d", level / 30, (level % 30) / 3);
    }

    /**
     * The caller starts just past the 3- or 4-byte start code. From there the SPS holds the
     * one-byte NAL header, profile_idc, a constraint-flag byte and level_idc, in that order.
     */
    private void parseAvcSps(byte[] buffer, int offset, int count) {
        // The third argument is an exclusive end index, not a length counted from offset; the
        // caller passes buffer.length. The reader drops emulation-prevention bytes as it reads.
        ParsableNalUnitBitArray reader = new ParsableNalUnitBitArray(buffer, offset, count);

        reader.skipBits(8);
        int profile = reader.readBits(8);
        reader.skipBits(8);
        int level = reader.readBits(8);

        infoMap.put("VIDEO_PROFILE", avcProfileName(profile));
        // AVC level_idc is ten times the level, so 31 becomes "3.1" and 40 becomes "4.0".
        infoMap.put("VIDEO_LEVEL", String.format(Locale.US, "%d.%d", level / 10, level % 10));
    }

    /**
     * Walks start codes between sOffset and eOffset and stops at the first SPS, so at most one SPS
     * is parsed per call. A parse exception is logged and swallowed; VIDEO_PROFILE and VIDEO_LEVEL
     * then stay as they were, because parseHevcSps writes them only at its end.
     */
    private void parseHevcNalUnits(String hdrScheme, byte[] buffer, int sOffset, int eOffset) {
        int offset = sOffset;
        while (offset < eOffset) {
            int start = findStartCode(buffer, offset, eOffset);
            // When the current unit begins exactly at offset, this search finds the next unit's
            // start code, or eOffset when there is none. That value is both the end bound given to
            // parseHevcSps and the next search position. Searching to eOffset - 1 makes the
            // not-found result eOffset rather than eOffset + 1.
            offset = findStartCode(buffer, offset + 1, eOffset - 1);
            // findStartCode signals "not found" with eOffset + 1, which ends the scan.
            if (start > eOffset) {
                return;
            }
            // The first header byte follows the four-byte start code. Masking drops the top bit
            // and the shift drops the lowest bit, leaving the six-bit type. For example 0x42 gives
            // 0x42 >> 1 = 33, which is HEVC_NAL_SPS.
            HEVCNALUnitType type = HEVCNALUnitType.fromInt((buffer[start + 4] & 0x7F) >> 1);
            switch (type) {
                case HEVC_NAL_SPS:
                    try{
                        parseHevcSps(hdrScheme, buffer, start, offset);
                    }catch (Exception e){
                        MediaLog.error("VideoFrameUtil", e);
                    }
                    return;
            }
        }
    }

    /**
     * Returns the index of the first 00 00 00 01 sequence at or after sOffset, or eOffset + 1 if
     * there is none. Only four-byte start codes match. Keeping i below eOffset - 4 means i + 3
     * never reaches eOffset; for example, with sOffset 0 and eOffset 10, positions 0 to 5 are
     * tested.
     */
    private int findStartCode(byte buffer[], int sOffset, int eOffset) {
        for (int i = sOffset; i < eOffset - 4; i++) {
            if (buffer[i] == 0
                    && buffer[i + 1] == 0
                    && buffer[i + 2] == 0
                    && buffer[i + 3] == 1) {
                return i;
            }
        }
        return eOffset + 1;
    }

    /**
     * Steps over the SPS short-term reference picture sets without keeping them; only the bit
     * position after this call matters to parseHevcSps.
     */
    private static void skipRefPicSets(ParsableNalUnitBitArray reader) {
        boolean interRefPicSetPredFlag = false;
        int numNegativePics = 0;
        int numPositivePics = 0;
        int numShortTerm = reader.readUnsignedExpGolombCodedInt();
        for (int id = 0; id < numShortTerm; id++) {
            // The first set has no inter-prediction flag, so it is always read as an explicitly
            // coded set.
            if (id != 0) {
                interRefPicSetPredFlag = reader.readBit();
            }

            if (interRefPicSetPredFlag) {
                reader.skipBit();
                reader.readUnsignedExpGolombCodedInt();
                // A predicted set has one used_by_curr_pic flag per picture of the reference set
                // plus one, each followed by a use_delta flag when it is 0. The counts come from
                // the most recent explicitly coded set, because predicted sets do not update them.
                for (int j = 0; j <= numNegativePics + numPositivePics; j++) {
                    boolean usedByCurrPicFlag = reader.readBit();
                    if (!usedByCurrPicFlag) {
                        reader.skipBit();
                    }
                }
            } else {
                numNegativePics = reader.readUnsignedExpGolombCodedInt();
                numPositivePics = reader.readUnsignedExpGolombCodedInt();
                // Each explicit entry is a delta POC code followed by its one-bit used flag.
                for (int i = 0; i < numNegativePics; i++) {
                    reader.readUnsignedExpGolombCodedInt();
                    reader.skipBit();
                }
                for (int i = 0; i < numPositivePics; i++) {
                    reader.readUnsignedExpGolombCodedInt();
                    reader.skipBit();
                }
            }
        }
    }

    /**
     * Steps over scaling_list_data. sizeId 3 uses only matrixId 0 and 3, so there are 6 + 6 + 6 +
     * 2 = 20 lists. Each list is coded either as a prediction delta or as explicit coefficients.
     */
    private static void skipScalingList(ParsableNalUnitBitArray reader) {
        for (int sizeId = 0; sizeId < 4; sizeId++) {
            for (int matrixId = 0; matrixId < 6; matrixId += (sizeId == 3) ? 3 : 1) {
                boolean scalingListPredModeFlag = reader.readBit();
                if (!scalingListPredModeFlag) {
                    reader.readUnsignedExpGolombCodedInt();
                } else {
                    // The coefficient count is 16 for sizeId 0 (1 << 4) and capped at 64 for the
                    // others; for example sizeId 2 gives min(64, 256) = 64.
                    int coefNum = Math.min(64, (1 << (4 + (sizeId << 1))));
                    // The two largest sizes carry an extra DC coefficient ahead of the list.
                    if (sizeId > 1) {
                        int scalingListDcCoefMinus8 = reader.readSignedExpGolombCodedInt();
                    }
                    for (int i = 0; i < coefNum; i++) {
                        int scalingListDeltaCoef = reader.readSignedExpGolombCodedInt();
                    }
                }
            }
        }
    }

    /**
     * Reads an HEVC SPS field by field to reach the VUI colour description, then records profile,
     * level and, when signalled, the HDR label. sOffset must point at the four-byte start code,
     * which the first skip consumes together with the two-byte NAL header. Fields that are read
     * but not stored still have to be read to advance the bit position.
     */
    private void parseHevcSps(String hdrScheme, byte[] buffer, int sOffset, int eOffset) {
        // Drops any HDR label from an earlier SPS, so the label is present only when this stream's
        // VUI sets it.
        infoMap.remove("VIDEO_HDR");

        ParsableNalUnitBitArray reader = new ParsableNalUnitBitArray(buffer, sOffset, eOffset);

        reader.skipBits(8 + 8 * 5);                // 00 00 00 01 [NALU Header]

        //Video Parameter Set (VPS) id.
        int vpsId = reader.readBits(4);
        // Three bits, so 0 to 7. This value sizes the sub-layer loops below.
        int maxSubLayersMinus1 = reader.readBits(3);
        reader.skipBits(1);                        // temporal_id_nesting_flag

        // ProfileTierLevel structure
        reader.skipBits(2 + 1);                    // general_profile_space, general_tier_flag
        int generalProfileIdc = reader.readBits(5);
        reader.skipBits(32 + 48);                  // general_profile_compatibility_flags, constraint flags
        int generalLevelIdc = reader.readBits(8);

        // sub-layer profile/level data is skipped as a whole after reading all presence flags
        int subLayerSkipBits = 0;
        // For each sub-layer above the first, a present profile adds 88 bits and a present level
        // adds 8 bits. In the stream, the two-bit reserved padding sits between the flags and that
        // data. Both are skipped unread, so skipping the data first and the padding second lands
        // at the same position.
        for (int i = 0; i < maxSubLayersMinus1; i++) {
            if (reader.readBit()) {               // sub_layer_profile_present_flag
                subLayerSkipBits += 88;
            }
            if (reader.readBit()) {               // sub_layer_level_present_flag
                subLayerSkipBits += 8;
            }
        }
        reader.skipBits(subLayerSkipBits);
        // The padding fills the flag pairs up to eight sub-layers. For example, with
        // maxSubLayersMinus1 = 2, 4 flag bits are read and (8 - 2) * 2 = 12 bits are skipped. With
        // no extra sub-layers there are no flags and no padding.
        if (maxSubLayersMinus1 > 0) {
            reader.skipBits((8 - maxSubLayersMinus1) * 2);
        }

        int spsId = reader.readUnsignedExpGolombCodedInt();
        int chromaFormatIdc = reader.readUnsignedExpGolombCodedInt();
        if (chromaFormatIdc == 3) {
            reader.skipBit();                     // separate_colour_plane_flag
        }
        int picWidthLumaSamples = reader.readUnsignedExpGolombCodedInt();
        int picHeightLumaSamples = reader.readUnsignedExpGolombCodedInt();

        boolean conformanceWindowFlag = reader.readBit();
        if (conformanceWindowFlag) {
            int confWinLeftOffset = reader.readUnsignedExpGolombCodedInt();
            int confWinRightOffset = reader.readUnsignedExpGolombCodedInt();
            int confWinTopOffset = reader.readUnsignedExpGolombCodedInt();
            int confWinBottomOffset = reader.readUnsignedExpGolombCodedInt();
        }
        int bitDepthLumaMinus8 = reader.readUnsignedExpGolombCodedInt();
        int bitDepthChromaMinus8 = reader.readUnsignedExpGolombCodedInt();
        int log2MaxPicOrderCntLsbMinus4 = reader.readUnsignedExpGolombCodedInt();

        int start_i = 0;
        // When the flag is clear, only the highest sub-layer's values are coded. For example,
        // maxSubLayersMinus1 = 2 gives three triples with the flag set and one triple (i = 2)
        // without it.
        int subLayerOrderingInfoPresentFlag = reader.readBit() ? 1 : 0;
        if (subLayerOrderingInfoPresentFlag != 0) {
            start_i = 0;
        } else {
            start_i = maxSubLayersMinus1;
        }

        for (int i = start_i; i <= maxSubLayersMinus1; i++) {
            int spsMaxDecPicBufferingMinus1 = reader.readUnsignedExpGolombCodedInt();
            int spsMaxNumReorderPics = reader.readUnsignedExpGolombCodedInt();
            int spsMaxLatencyIncreaseDltaPocMinus1 = reader.readUnsignedExpGolombCodedInt();
        }
        int log2MinLumaCodingBlockSizeMinus3 = reader.readUnsignedExpGolombCodedInt();
        int log2DiffMaxMinLumaCodingBlockSize = reader.readUnsignedExpGolombCodedInt();
        int log2MinLuamTransformBlockSizeMinus2 = reader.readUnsignedExpGolombCodedInt();
        int log2DiffMaxMinLuamTransformBlockSize = reader.readUnsignedExpGolombCodedInt();

        int maxTransHierarchyDepthInter = reader.readUnsignedExpGolombCodedInt();
        int maxTransHierarchyDepthIntra = reader.readUnsignedExpGolombCodedInt();
        boolean scalingListEnabledFlag = reader.readBit();
        if (scalingListEnabledFlag) {
            boolean spsScalingListDataPresentFlag = reader.readBit();
            if (spsScalingListDataPresentFlag) {
                skipScalingList(reader);
            }
        }
        reader.skipBits(2);                        // amp_enabled_flag, sample_adaptive_offset_enabled_flag
        boolean pcmEnabledFlag = reader.readBit();
        if (pcmEnabledFlag) {
            // PCM sample bit depths for luma and chroma, four bits each.
            reader.skipBits(8);
            int log2MinPcmLumaCodingBlockSizeMinus3 = reader.readUnsignedExpGolombCodedInt();
            int log2MaxPcmLumaCodingBlockSizeMinus3 = reader.readUnsignedExpGolombCodedInt();
            reader.skipBit();                     // pcm_loop_filter_disabled_flag
        }
        skipRefPicSets(reader);

        boolean longTermRefPicPresentFlag = reader.readBit();
        if (longTermRefPicPresentFlag) {
            int numLongTermRefPicSps = reader.readUnsignedExpGolombCodedInt();
            for (int i = 0; i < numLongTermRefPicSps; i++) {
                // Each entry is a POC LSB of log2MaxPicOrderCntLsbMinus4 + 4 bits plus a one-bit
                // used flag; for example, a value of 4 gives 9 bits per entry.
                reader.skipBits(log2MaxPicOrderCntLsbMinus4 + 4 + 1);
            }
        }

        reader.skipBits(2);                        // sps_temporal_mvp_enabled_flag, strong_intra_smoothing_enabled_flag
        boolean vuiParametersPresentFlag = reader.readBit();
        float aspect_ratio = 1.0f;

        if (vuiParametersPresentFlag) {
            boolean vui_aspect_ratio_info_present_flag = reader.readBit();
            if (vui_aspect_ratio_info_present_flag) {
                int vui_aspect_ratio_idc = reader.readBits(8);
                // Extended SAR carries explicit 16-bit width and height. Other indexes inside
                // ExoPlayer's table are looked up, and any index past the table only logs a
                // warning.
                if (vui_aspect_ratio_idc == 255 /*EXTENDED_SAR*/) {
                    int vui_sar_width = reader.readBits(16);
                    int vui_sar_height = reader.readBits(16);
                } else if (vui_aspect_ratio_idc < NalUnitUtil.ASPECT_RATIO_IDC_VALUES.length) {
                    aspect_ratio = NalUnitUtil.ASPECT_RATIO_IDC_VALUES[vui_aspect_ratio_idc];
                } else {
                    MediaLog.warn("CodecInfo", "Unexpected aspect_ratio_idc value: " + vui_aspect_ratio_idc);
                }
            }

            boolean vui_overscan_info_present_flag = reader.readBit();
            if (vui_overscan_info_present_flag) {
                boolean vui_overscan_appropriate_flag = reader.readBit();
            }
            boolean vui_video_signal_type_present_flag = reader.readBit();
            if (vui_video_signal_type_present_flag) {
                int vui_video_format = reader.readBits(3);
                boolean vui_video_full_range_flag = reader.readBit();
                boolean colour_description_present_flag = reader.readBit();
                if (colour_description_present_flag) {
                    int colour_primaries = reader.readBits(8);
                    int transfer_characteristics = reader.readBits(8);
                    int matrix_coeffs = reader.readBits(8);
                    // Only transfer_characteristics 16 stores the label the caller passed, "HDR10"
                    // or "Dolby-Vision". Any other value leaves VIDEO_HDR absent, since it was
                    // removed at the start.
                    if (transfer_characteristics == 16) {
                        infoMap.put("VIDEO_HDR", String.valueOf(hdrScheme));
                    }
                }
            }
        }

        // Profile and level are written only after the whole walk completes, so an exception
        // partway through leaves the previous values in place.
        infoMap.put("VIDEO_PROFILE", hevcProfileName(generalProfileIdc));
        infoMap.put("VIDEO_LEVEL", formatHevcLevel(generalLevelIdc));
    }

    /*0: No profile
    1: Main
    2: Main 10
    3: Main Still*/
    private String hevcProfileName(int profile){
        // Unmapped general_profile_idc values give "Undefined " plus the number, for example
        // "Undefined 4".
        switch (profile) {
            case 0:
                return "No profile";
            case 1:
                return "Main";
            case 2:
                return "Main 10";
            case 3:
                return "Main Still";
        }
        return "Undefined "+profile;
    }

    /**
     * Both flags are stored as the strings "true" or "false", overwriting any earlier values.
     */
    public void setAudioModes(boolean passThroughMode, boolean tunneledModes) {
        infoMap.put("AUDIO_PASSTHROUGH", String.valueOf(passThroughMode));
        infoMap.put("AUDIO_TUNNELED_MODE", String.valueOf(tunneledModes));
    }

    /**
     * Copies the set fields of format into the map. Numeric fields equal to -1, ExoPlayer's
     * NO_VALUE, are left out rather than written. A null format returns without change, and an
     * empty MIME type logs and returns before anything is written.
     */
    public void setFormatInfo(Format format) {
        if (format == null) {
            return;
        }
        if (TextUtils.isEmpty(format.sampleMimeType)) {
            MediaLog.debug("CodecInfo", "error mimeType empty");
            return;
        }

        infoMap.put("MIME_TYPE", format.sampleMimeType);

        if (!TextUtils.isEmpty(format.codecs)) {
            infoMap.put("CODEC_CONFIG", format.codecs);
        }

        if (format.bitrate != -1) {
            infoMap.put("BITRATE", String.valueOf(format.bitrate));
        }

        if (format.maxInputSize != -1) {
            infoMap.put("MAX_INPUT_SIZE", String.valueOf(format.maxInputSize));
        }

        // Only the branch matching the MIME prefix runs. Keys of the other kind left by an earlier
        // call therefore remain in the map.
        if (format.sampleMimeType.startsWith("video/")) {
            if (format.width != -1) {
                infoMap.put("VIDEO_WIDTH", String.valueOf(format.width));
            }
            if (format.height != -1) {
                infoMap.put("VIDEO_HEIGHT", String.valueOf(format.height));
            }

            if (format.frameRate != -1.0f) {
                infoMap.put("VIDEO_FRAMERATE", String.valueOf(format.frameRate));
            }
            if (format.rotationDegrees != -1) {
                infoMap.put("VIDEO_ROTATION_DEGREES", String.valueOf(format.rotationDegrees));
            }
            if (format.pixelWidthHeightRatio != -1.0f) {
                infoMap.put("VIDEO_ASPECTRATIO", String.valueOf(format.pixelWidthHeightRatio));
            }

            // Only the first initialization-data entry is parsed. AVC reads from just past its
            // 3- or 4-byte start code. HEVC
            // and Dolby Vision search for start codes from offset 0 and differ only in the HDR
            // label.
            if (format.initializationData.size() > 0) {
                if (format.sampleMimeType.equals("video/avc")) {
                    byte[] buffer = format.initializationData.get(0);
                    // The length check guards the index read; buffers of two bytes or fewer take
                    // offset 4.
                    parseAvcSps(buffer, (buffer.length > 2 && buffer[2] == 1) ? 3 : 4/*skip start code*/, buffer.length);
                } else if (format.sampleMimeType.equals("video/hevc")) {
                    byte[] buffer = format.initializationData.get(0);
                    parseHevcNalUnits("HDR10", buffer, 0, buffer.length);
                } else if (format.sampleMimeType.equals("video/dolby-vision")) {
                    byte[] buffer = format.initializationData.get(0);
                    parseHevcNalUnits("Dolby-Vision", buffer, 0, buffer.length);
                }
            }
        } else if (format.sampleMimeType.startsWith("audio/")) {
            if (format.channelCount != -1) {
                infoMap.put("AUDIO_CHANNEL_COUNT", String.valueOf(format.channelCount));
            }

            if (format.sampleRate != -1) {
                infoMap.put("AUDIO_SAMPLING_RATE", String.valueOf(format.sampleRate));
            }

            // The Atmos key is removed for any other audio MIME type, so a true left by a previous
            // track does not survive.
            if (format.sampleMimeType.equals("audio/eac3-joc")) {
                infoMap.put("AUDIO_DOLBY_ATMOS", String.valueOf(true));
            } else {
                infoMap.remove("AUDIO_DOLBY_ATMOS");
            }
        } else {
            MediaLog.debug("CodecInfo", "error unsupport track type " + format.sampleMimeType);
        }
    }

    /**
     * Empties the map that getInfo hands out, so holders of that map see it empty too.
     */
    public void clear(){
        infoMap.clear();
    }

    /**
     * Returns the internal map itself, not a copy, so later calls on this object change what the
     * caller holds.
     */
    public Map getInfo() {
        return infoMap;
    }
}
