/*
 * Sorts a location URI into one of six kinds and keeps the parsed data needed to jump there. The
 * constructor normalizes the URI with LocatorUtils, then tests the formats in a fixed order (CFI,
 * ACS position, char index, spine index, page rate) and falls back to a plain URI; the first test
 * that matches wins. Only the fields for the chosen kind are filled: position for char and spine
 * indexes, pageRate for page rates. toMarsPosition turns the result into a MarsView.PagePosition,
 * and every failure, of any kind, is reported as a ViewerError of type INVALID_CFI.
 */
package com.talbeza.bookreader;

import android.net.Uri;

import java.util.Objects;

import jp.welvimex.android.mars.core.MarsView;

import unnamed.CfiParser;
import unnamed.LocatorUtils;

/**
 * 位置情報を保持するオブジェクト
 */
public class ViewerLocation {
    
    public static enum LocationType {
        /** URI */
        URI,
        /** CFI */
        CFI,
        /** ACS Position Text */
        ACS_POSITION,
        /** Char Index */
        CHAR_INDEX,
        SPINE_INDEX,
        /** Page Rate */
        PAGE_RATE,
    }
    
    public final String                 source;
    public final LocationType           type;
    public final String                 value;
    public final MarsView.CharIndex     position;
    public final MarsView.ItemRate      pageRate;
    
    /**
     * Location情報を生成します。
     * @param location Locationを表すURI
     * @throws ViewerError 無効なURIである場合
     */
    public static ViewerLocation create(Uri location) throws ViewerError {
        return new ViewerLocation(location);
    }
    
    public ViewerLocation(Uri location) throws ViewerError {
        String sourceString = LocatorUtils.normalizeLocation(location);
        if (sourceString == null) {
            // A location that can't be normalized is rejected before any format is tested.
            throw new ViewerError(ViewerError.ErrorType.INVALID_CFI);
        }
        this.source = sourceString;
        
        // Kinds that never replace value (ACS_POSITION, the index kinds and PAGE_RATE) keep the
        // normalized source as their value.
        String              value           = sourceString;
        MarsView.CharIndex  position        = null;
        MarsView.ItemRate   pageRate        = null;
        LocationType        type            = null;
        
        if (CfiParser.isEpubCfi(this.source)) {
            type = LocationType.CFI;
            value = CfiParser.stripAssertion(this.source);
            value = CfiParser.getCommonRangeCfi(value);
            /* Now, value keeps the Range CFI without Document Assertion */
        }
        else if (LocatorUtils.hasAcsPosition(this.source)) {
            type = LocationType.ACS_POSITION;
        }
        else if (LocatorUtils.isCharIndex((this.source))) {
            // A string that passes the char index test but fails to parse throws here; no later
            // format is tried.
            position = LocatorUtils.parseCharIndex(this.source);
            if (position == null) {
                throw new ViewerError(ViewerError.ErrorType.INVALID_CFI);
            }
            type = LocationType.CHAR_INDEX;
        }
        else if (LocatorUtils.isSpineIndex(this.source)) {
            position = LocatorUtils.parseSpineLocation(this.source);
            if (position == null) {
                throw new ViewerError(ViewerError.ErrorType.INVALID_CFI);
            }
            type = LocationType.SPINE_INDEX;
        }
        else if (LocatorUtils.hasPageRate(this.source)) {
            pageRate = LocatorUtils.parsePageRate(this.source);
            if (pageRate == null) {
                throw new ViewerError(ViewerError.ErrorType.INVALID_CFI);
            }
            type = LocationType.PAGE_RATE;
        }
        else {
            // Unlike the other kinds, a URI value is decoded from the original location rather
            // than taken from the normalized source.
            value = Uri.decode(location.toString());
            type = LocationType.URI;
        }
        
        this.value      = value;
        this.position   = position;
        this.pageRate   = pageRate;
        this.type       = type;
    }
    
    /**
     * LocationType.CHAR_INDEXまたはLocationType.SPINE_INDEXでタイプが設定されている際に使用可能です。
     * @return 開始位置の文字インデックス
     */
    public int getCharOffset() {
        // position is null for every kind other than CHAR_INDEX and SPINE_INDEX, so this throws
        // NullPointerException for them; getSpineIndex behaves the same way.
        return this.position.charOffset;
    }
    
    /**
     * LocationType.PAGE_RATEでタイプが設定されている際に使用可能です。
     * @return アイテムID
     */
    public String getPageRateId() {
        // pageRate is null unless the kind is PAGE_RATE, so this method and getPageRate throw
        // NullPointerException for any other kind.
        return this.pageRate.itemId;
    }
    
    /**
     * LocationType.PAGE_RATEでタイプが設定されている際に使用可能です。
     * @return ページ内位置
     */
    public float getPageRate() {
        return this.pageRate.rate;
    }
    
    /**
     * 値を取得します。
     * @return 値
     */
    public String getValue() {
        // Throws NullPointerException rather than returning null; only the CFI branch stores a
        // value produced by helper calls, while every other branch keeps a non-null string.
        return Objects.requireNonNull(this.value);
    }
    
    /**
     * LocationType.CHAR_INDEXまたはLocationType.SPINE_INDEXでタイプが設定されている際に使用可能です。
     * @return 開始位置の文書Index
     */
    public int getSpineIndex() {
        return this.position.itemIndex;
    }
    
    /**
     * Locationの種類を取得します。
     * @return Locationの種類
     */
    public LocationType getType() {
        return this.type;
    }
    
    public MarsView.PagePosition toMarsPosition() throws ViewerError {
        MarsView.PagePosition position;
        switch (this.type) {
            case CFI: {
                position = MarsView.PagePosition.ofCfi(this.value);
                break;
            }
            case CHAR_INDEX: {
                // CHAR_INDEX and SPINE_INDEX both hold a MarsView.CharIndex, so both use
                // ofCharIndex.
                position = MarsView.PagePosition.ofCharIndex(this.position);
                break;
            }
            case PAGE_RATE: {
                position = MarsView.PagePosition.ofItemRate(this.pageRate);
                break;
            }
            case ACS_POSITION:
            case URI: {
                // ACS_POSITION and URI pass the normalized source, not value, so the decoded URI
                // value is not used here.
                position = MarsView.PagePosition.ofAcsPosition(this.source);
                break;
            }
            case SPINE_INDEX: {
                position = MarsView.PagePosition.ofCharIndex(this.position);
                break;
            }
            default: {
                throw new ViewerError(ViewerError.ErrorType.INVALID_CFI);
            }
        }
        return position;
    }
    
}
