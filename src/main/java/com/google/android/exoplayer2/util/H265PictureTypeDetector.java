package com.google.android.exoplayer2.util;

import com.google.android.exoplayer2.Format;

import ini.dcm.mediaplayer.ibis.MediaLog;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import unnamed.CryptoInfoHolder;

class H265PictureTypeDetector {
    /**
     * Count of extra slice-header bits taken from the PPS's 3-bit field, so 0 to 7; these bits are
     * skipped just before slice_type.
     */
    private int extraSliceHeaderBits;
    /**
     * From the PPS; when true, a non-first slice carries a dependent-slice flag before its
     * address.
     */
    private boolean dependentSliceEnabled;
    /**
     * Set once parseSps or parsePps finishes without throwing, even when it returned false early;
     * never reset afterwards.
     */
    private boolean spsParsed = false;
    private boolean ppsParsed = false;

    private byte[] spareBuffer = new byte[16];
    /**
     * Holds a copy of the clear sample; it grows to the largest sample length seen and is reused
     * across calls.
     */
    private byte[] scratchBuffer = new byte[16];
    /**
     * Picture size in coding tree blocks, rounded up; both stay 0 until an SPS gets past
     * parseSps's checks.
     */
    private int heightInCtbs;
    private int widthInCtbs;
    /**
     * Kept as a field; it is reset for each slice and stays false when the slice is first or
     * dependent slices are disabled.
     */
    private boolean dependentSlice;
    private int pendingCount = 0;
    private boolean pendingFlag = false;
    private int pendingOffset = 0;

    /**
     * Only the first initialization data entry is parsed; without one, the parameter sets are
     * taken from the first samples passed to getPictureType.
     */
    public H265PictureTypeDetector(Format format) {
        if (format.initializationData.size() > 0) {
            byte[] csd0 = format.initializationData.get(0);
            parseParameterSets(csd0, 0, csd0.length);
        }
    }

    /**
     * Reads the slice header of the first slice NAL unit found from offset and maps its slice_type
     * to B, P or I. Parameter-set, SEI-prefix and AUD units are stepped over by recursing at the
     * next 4-byte start code. Any other type, or a header too short to hold the needed Exp-Golomb
     * codes, gives I.
     */
    private PictureType parseNalPictureType(byte[] byteBuffer,
                                            int offset, int limit) {
        PictureType type = PictureType.I;
        // A 00 00 01 prefix puts the NAL header at offset + 3 and a 00 00 00 01 prefix puts it at
        // offset + 4. The type is bits 1 to 6 of its first byte: for 0x26, (0x26 & 0x7F) >> 1 =
        // 19, which is IDR_W_RADL.
        int nalHeaderByte = byteBuffer[offset + (byteBuffer[offset + 2] == 1 ? 3 : 4)];
        HEVCNALUnitType nalType =
                HEVCNALUnitType.fromInt((nalHeaderByte & 0x7F) >> 1);
        switch (nalType) {
            case HEVC_NAL_TRAIL_N:
            case HEVC_NAL_TRAIL_R:
            case HEVC_NAL_TSA_N:
            case HEVC_NAL_TSA_R:
            case HEVC_NAL_STSA_N:
            case HEVC_NAL_STSA_R:
            case HEVC_NAL_BLA_W_LP:
            case HEVC_NAL_BLA_W_RADL:
            case HEVC_NAL_BLA_N_LP:
            case HEVC_NAL_IDR_W_RADL:
            case HEVC_NAL_IDR_N_LP:
            case HEVC_NAL_CRA_NUT:
            case HEVC_NAL_RADL_N:
            case HEVC_NAL_RADL_R:
            case HEVC_NAL_RASL_N:
            case HEVC_NAL_RASL_R:

                // Moves past the start code; the reader then begins 2 bytes later, past the
                // two-byte NAL header.
                offset +=  byteBuffer[offset + 2] != 0x1 ? 4 : 3;
                ParsableNalUnitBitArray reader =
                        new ParsableNalUnitBitArray(byteBuffer, offset + 2, limit);
                boolean firstSlice = reader.readBit();
                // fromInt never yields 22 or 23, so only BLA, IDR and CRA units read this extra
                // flag.
                if (nalType.isIRAP()) {
                    reader.readBit(); // no_output_of_prior_pics_flag
                }

                if (!reader.canReadExpGolombCodedNum()) {
                    return type;
                }
                // skip slice_pic_parameter_set_id
                reader.readUnsignedExpGolombCodedInt();
                // slice_segment_address exists only for non-first slices, and
                // dependent_slice_segment_flag only when the PPS also enables dependent slices.
                dependentSlice = false;
                if (!firstSlice) {
                    if (dependentSliceEnabled) {
                        dependentSlice = reader.readBit();
                    }
                    // CTB counts stay 0 when the SPS was not fully read; the address width is
                    // unknown then, so the picture counts as I.
                    if (widthInCtbs == 0) {
                        return type;
                    }
                    // skip slice_segment_address
                    reader.skipBits(log2((widthInCtbs * heightInCtbs - 1) * 2.0F));
                }
                if (!dependentSlice) {
                    reader.skipBits(extraSliceHeaderBits);
                    if (!reader.canReadExpGolombCodedNum()) {
                        return type;
                    }
                    int val = reader.readUnsignedExpGolombCodedInt();
                    // slice_type codes: 0 is B, 1 is P, 2 is I.
                    switch (val) {
                        case 0: type = PictureType.B; break;
                        case 1: type = PictureType.P; break;
                        default: type = PictureType.I; break;
                    }
                }

                return type;
            case HEVC_NAL_SPS:
            case HEVC_NAL_PPS:
            case HEVC_NAL_VPS:
            case HEVC_NAL_SEI_PREFIX:
            case HEVC_NAL_AUD:
                // Searches from one byte on so the current start code is not found again.
                int next = findNextStartCode(byteBuffer, offset + 1, limit - 1);
                if (next == limit) {
                    return type;
                }
                // Recursion depth grows by one call for each non-slice unit that comes before the
                // slice.
                return parseNalPictureType(byteBuffer, next, limit);
            default:
                return type;
        }
    }

    /**
     * Returns the index of the first 00 00 00 01 pattern starting between offset and length - 5,
     * or length + 1 when there is none; 3-byte 00 00 01 codes are not matched.
     */
    private int findNextStartCode(byte[] byteBuffer,
                                  int offset,
                                  int length) {
        int start = offset;
        int limit = length;
        int next = limit;

        while (start < limit - 4) {
            if (byteBuffer[start] == 0 &&
                    byteBuffer[start + 1] == 0 &&
                    byteBuffer[start + 2] == 0 &&
                    byteBuffer[start + 3] == 1) {
                next = start;
                break;
            }
            ++start;
        }

        if (next == limit) {
            next = limit + 1;
        }

        return next;
    }

    /**
     * Walks the 4-byte start codes in the range and parses each SPS and PPS found, which sets the
     * picture grid, the slice-header fields and the parsed flags. A later SPS or PPS overwrites
     * values from an earlier one. A parse exception is logged and leaves the matching flag unset.
     */
    private void parseParameterSets(byte[] byteBuffer,
                                    int offset,
                                    int length) {
        int start = offset;
        int limit = length;
        while (start < limit) {
            int nalStart = findNextStartCode(byteBuffer, start, limit);
            if (nalStart > limit) {
                break;
            }
            // End of the current unit: the next start code searched from one byte past start.
            int next = findNextStartCode(byteBuffer,
                    start + 1,
                    limit - 1);
            HEVCNALUnitType nalType =
                    HEVCNALUnitType.fromInt(
                            (byteBuffer[nalStart + 4] & 0x7F) >> 1);
            switch (nalType) {
                case HEVC_NAL_SPS:
                    try {
                        parseSps(byteBuffer, nalStart, next);
                        spsParsed = true;
                    } catch (Exception ex) {
                        MediaLog.error("VideoFrameUtil", ex);
                    }
                    break;

                case HEVC_NAL_PPS:
                    try {
                        parsePps(byteBuffer, nalStart, next);
                        ppsParsed = true;
                    } catch (Exception ex) {
                        MediaLog.error("VideoFrameUtil", ex);
                    }
                    break;
            }
            // When no further start code exists, next equals limit, which ends the loop.
            start = next;
        }
    }

    /**
     * Reads PPS fields up to num_extra_slice_header_bits; returns false, leaving the fields
     * unchanged, if either leading ID cannot be read.
     */
    private boolean parsePps(byte[] byteBuffer,
                             int offset,
                             int length) {
        ParsableNalUnitBitArray reader = new ParsableNalUnitBitArray(byteBuffer, offset, length);
        //skip NAL magic bytes, and NAL type
        reader.skipBits(48);

        if (!reader.canReadExpGolombCodedNum()) {
            return false;
        }
        // pps_pic_parameter_set_id
        reader.readUnsignedExpGolombCodedInt();

        if (!reader.canReadExpGolombCodedNum()) {
            return false;
        }
        // pps_seq_parameter_set_id
        reader.readUnsignedExpGolombCodedInt();

        // dependent_slice_segments_enabled_flag.
        dependentSliceEnabled = reader.readBit();
        // output_flag_present_flag
        reader.skipBits(1);
        extraSliceHeaderBits = reader.readBits(3);
        return true;
    }

    /**
     * Reads the SPS only as far as the CTB size and stores the picture size in CTBs. Streams with
     * sub-layers, a chroma_format_idc other than 1 (4:2:0) or a nonzero SPS ID return false before
     * the size is read, so earlier CTB counts remain.
     */
    private boolean parseSps(byte[] byteBuffer,
                             int offset,
                             int length) {
        ParsableNalUnitBitArray reader = new ParsableNalUnitBitArray(byteBuffer, offset, length);

        //skip NAL magic bytes, and NAL type
        reader.skipBits(48);

        // sps_video_parameter_set_id
        reader.readBits(4);

        // sps_max_sub_layers_minus1, from 0 to 7.
        int spsMaxSublayersMinus1 = reader.readBits(3);
        reader.skipBits(1);
        // skip general profile data
        reader.skipBits(88);
        //skip level_idc
        reader.skipBits(8);
        //skip parse_sublayer_data

        int subLayerDataSize = 0;
        // Each lower sub-layer has a profile-present flag and a level-present flag; the data they
        // announce is skipped after all the flags have been read.
        for (int i = 0; i < spsMaxSublayersMinus1; ++i) {
            if (reader.readBit()) {
                subLayerDataSize += 89;
            }
            if (reader.readBit()) {
                subLayerDataSize += 8;
            }
        }
        reader.skipBits(subLayerDataSize);
        // Two reserved bits are skipped for each of the 8 - n remaining slots when n is at least
        // 1.
        if (spsMaxSublayersMinus1 > 0) {
            reader.skipBits((8 - spsMaxSublayersMinus1) * 2);
        }

        long spsSeqParameterSetId = reader.readUnsignedExpGolombCodedInt();

        int chromaFormatIdc = reader.readUnsignedExpGolombCodedInt();
        if (chromaFormatIdc == 3) {
            reader.skipBits(1);
        }
        if (spsMaxSublayersMinus1 != 0 || chromaFormatIdc != 1 || spsSeqParameterSetId != 0L) {
            return false;
        }

        int picWidth = reader.readUnsignedExpGolombCodedInt();
        int picHeight = reader.readUnsignedExpGolombCodedInt();
        if (reader.readBit()) {
            // conformance window left, right, top and bottom offsets
            reader.readUnsignedExpGolombCodedInt();
            reader.readUnsignedExpGolombCodedInt();
            reader.readUnsignedExpGolombCodedInt();
            reader.readUnsignedExpGolombCodedInt();
        }

        // bit depth luma and chroma
        reader.readUnsignedExpGolombCodedInt();
        reader.readUnsignedExpGolombCodedInt();

        // log2_max_pic_order_cnt_lsb_minus4
        reader.readUnsignedExpGolombCodedInt();
        boolean subLayerOrderingInfoPresent = reader.readBit();
        // Only the last sub-layer's entry is coded when the ordering-info flag is clear.
        for (int i = (subLayerOrderingInfoPresent ? 0 : spsMaxSublayersMinus1);
             i <= spsMaxSublayersMinus1; ++i) {

            // max dec pic buffering, max num reorder pics, max latency increase
            reader.readUnsignedExpGolombCodedInt();
            reader.readUnsignedExpGolombCodedInt();
            reader.readUnsignedExpGolombCodedInt();
        }
        int log2MinCbSize = reader.readUnsignedExpGolombCodedInt();
        int log2MinCbSizeY = log2MinCbSize + 3;
        int log2DiffMaxMinCodingBlockSize = reader.readUnsignedExpGolombCodedInt();

        // Worked case: a minimum-size code of 0 and a difference of 3 give ctbLog2SizeY 6, which
        // is a 64-pixel CTB; a 1920-wide picture then spans (1920 + 63) >> 6 = 30 CTBs.
        int ctbLog2SizeY = log2MinCbSizeY + log2DiffMaxMinCodingBlockSize;
        int ctbSizeY = 1 << ctbLog2SizeY;
        widthInCtbs = (picWidth + ctbSizeY - 1) >> ctbLog2SizeY;
        heightInCtbs = (picHeight + ctbSizeY - 1) >> ctbLog2SizeY;

        return true;
    }

    public PictureType getPictureType(ByteBuffer buffer,
                                      CryptoInfoHolder cryptoInfo,
                                      int offset) {
        if (spsParsed && ppsParsed && cryptoInfo != null && cryptoInfo.subSampleCount > 0) {
            return getPictureTypeFromBuffer(buffer, cryptoInfo, offset);
        }
        byte[] byteBuffer;
        int position = buffer.position();
        // The caller must leave the position just past the sample for this length to be right.
        int length = (position - offset);
        ((Buffer) buffer).position(offset);
        if (scratchBuffer.length < length) {
            scratchBuffer = new byte[length];
        }
        // Copies the sample out, then restores the position the caller left.
        buffer.get(scratchBuffer, 0, length);
        ((Buffer) buffer).position(position);
        byteBuffer = scratchBuffer;
        if (!(spsParsed && ppsParsed)) {
            parseParameterSets(byteBuffer, 0, length);
            return PictureType.I;
        }
        if (cryptoInfo != null && cryptoInfo.subSampleCount > 0) {
            return getPictureTypeFromBytes(byteBuffer, cryptoInfo);
        }
        PictureType type = PictureType.I;
        try {
            // A malformed header that throws is logged and counted as I.
            type = parseNalPictureType(byteBuffer, 0, length);
        } catch (Exception ex) {
            MediaLog.error("VideoFrameUtil", ex);
        }
        return type;
    }
    /**
     * Floor of the base-2 logarithm, computed in floating point; 1018 gives 9.
     */
    private static int log2(float x) {
        return (int) (Math.log(x)/Math.log(2));
    }

    /**
     * Classifies by the NAL unit type at the start of each subsample, taking each subsample to
     * begin with a 4-byte start code. Any type from 2 to 32 makes the picture I. Otherwise a
     * TRAIL_R anywhere gives P and TRAIL_N alone gives B, while types above 32, such as SPS or
     * AUD, do not count. For example, types {1, 0} give P and {19, 1} give I.
     */
    public PictureType getPictureTypeFromBytes(byte[] byteBuffer, CryptoInfoHolder cryptoInfo){
        int offset = 0;
        int hasTrailingR = 0,
                hasTrailingN = 0,
                hasLeading = 0;
        PictureType pictureType = PictureType.I;
        for (int i = 0; i < cryptoInfo.subSampleCount; ++i) {
            int nalHeaderByte = byteBuffer[offset + 4];
            int nalType = (nalHeaderByte & 0x7F) >> 1;
            HEVCNALUnitType type = HEVCNALUnitType.fromInt(nalType);
            if (nalType == HEVCNALUnitType.HEVC_NAL_TRAIL_N.toInt()) {
                hasTrailingN = 1;
            } else if (nalType == HEVCNALUnitType.HEVC_NAL_TRAIL_R.toInt()) {
                hasTrailingR = 1;
            } else if (nalType <= HEVCNALUnitType.HEVC_NAL_VPS.toInt()) {
                hasLeading = 1;
            }
            // The next subsample starts after this one's clear and encrypted byte counts.
            offset += cryptoInfo.clearBytes[i];
            offset += cryptoInfo.encryptedBytes[i];
        }
        if (hasLeading == 0) {
            if (hasTrailingR != 0) {
                pictureType = PictureType.P;
            } else if (hasTrailingN != 0) {
                pictureType = PictureType.B;
            }
        }
        return pictureType;
    }

    /**
     * Same classification as getPictureTypeFromBytes, read from the buffer at absolute positions
     * starting at offset; the buffer position is restored afterwards.
     */
    public PictureType getPictureTypeFromBuffer(ByteBuffer buffer,
                                                CryptoInfoHolder cryptoInfo, int
                                                            offset) {
        int hasTrailingR = 0,
            hasTrailingN = 0,
            hasLeading = 0;
        int position = buffer.position();
        PictureType pictureType = PictureType.I;
        for (int i = 0; i < cryptoInfo.subSampleCount; ++i) {
            ((Buffer) buffer).position((offset + 4));
            int nalType = (buffer.get() & 0x7F) >> 1;
            HEVCNALUnitType type = HEVCNALUnitType.fromInt(nalType);
            if (nalType == HEVCNALUnitType.HEVC_NAL_TRAIL_N.toInt()) {
                hasTrailingN = 1;
            } else if (nalType == HEVCNALUnitType.HEVC_NAL_TRAIL_R.toInt()) {
                hasTrailingR = 1;
            } else if (nalType <= HEVCNALUnitType.HEVC_NAL_VPS.toInt()) {
                hasLeading = 1;
            }
            offset += cryptoInfo.clearBytes[i];
            offset += cryptoInfo.encryptedBytes[i];
        }
        ((Buffer) buffer).position(position);
        if (hasLeading == 0) {
            if (hasTrailingR != 0) {
                pictureType = PictureType.P;
            } else if (hasTrailingN != 0) {
                pictureType = PictureType.B;
            }
        }
        return pictureType;
    }

    // Returns whether the sample is neither an I, an SI nor an unknown picture.
    public boolean a(ByteBuffer buffer,
                     CryptoInfoHolder cryptoInfo,
                     int offset) {
        // Unknown remains when getPictureType throws, so a failing sample yields false.
        PictureType type = PictureType.Unknown;
        try {
            type = getPictureType(buffer, cryptoInfo, offset);
        } catch (Exception ex) {
            MediaLog.error("VideoFrameUtil", ex);
        }
        // True only for P, B or SP.
        return !(type == PictureType.I ||
                 type == PictureType.SI ||
                 type == PictureType.Unknown);
    }

    /**
     * NAL unit types keyed by their 6-bit code in mVal; HEVC_NAL_UNKNOWN uses -1.
     */
    public enum HEVCNALUnitType {
        HEVC_NAL_UNKNOWN(-1),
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
        HEVC_NAL_SEI_SUFFIX(40);

        private int mVal;

        HEVCNALUnitType(int value) {
            mVal = value;
        }

        /**
         * Codes with no constant, such as 10 to 15, 22 to 31 or anything above 40, map to
         * HEVC_NAL_UNKNOWN.
         */
        public static HEVCNALUnitType fromInt(int value) {
            switch (value) {
                case 0: return HEVC_NAL_TRAIL_N;
                case 1: return HEVC_NAL_TRAIL_R;
                case 2: return HEVC_NAL_TSA_N;
                case 3: return HEVC_NAL_TSA_R;
                case 4: return HEVC_NAL_STSA_N;
                case 5: return HEVC_NAL_STSA_R;
                case 6: return HEVC_NAL_RADL_N;
                case 7: return HEVC_NAL_RADL_R;
                case 8: return HEVC_NAL_RASL_N;
                case 9: return HEVC_NAL_RASL_R;
                case 16: return HEVC_NAL_BLA_W_LP;
                case 17: return HEVC_NAL_BLA_W_RADL;
                case 18: return HEVC_NAL_BLA_N_LP;
                case 19: return HEVC_NAL_IDR_W_RADL;
                case 20: return HEVC_NAL_IDR_N_LP;
                case 21: return HEVC_NAL_CRA_NUT;
                case 32: return HEVC_NAL_VPS;
                case 33: return HEVC_NAL_SPS;
                case 34: return HEVC_NAL_PPS;
                case 35: return HEVC_NAL_AUD;
                case 36: return HEVC_NAL_EOS_NUT;
                case 37: return HEVC_NAL_EOB_NUT;
                case 38: return HEVC_NAL_FD_NU;
                case 39: return HEVC_NAL_SEI_PREFIX;
                case 40: return HEVC_NAL_SEI_SUFFIX;
            }
            return HEVC_NAL_UNKNOWN;
        }

        /**
         * The IRAP range is 16 to 23; of the constants, BLA, IDR and CRA fall in it.
         */
        public boolean isIRAP() {
            return (mVal >= 16
                    && mVal <= 23);
        }

        public int toInt() {
            return mVal;
        }
    }
}
