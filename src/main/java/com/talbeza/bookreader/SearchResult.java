/*
 * Immutable result of a search: an outcome (found, not found or error) paired with an integer
 * index.
 */
package com.talbeza.bookreader;

public class SearchResult {
    public static enum SearchStatus {
        /** 見つかった */
        FOUND,
        /** 見つからなかった */
        NOT_FOUND,
        /** エラーが発生した */
        ERROR,
    }
    
    public final SearchStatus status;
    public final int index;
    
    public SearchResult(SearchStatus status, int index) {
        this.status = status;
        this.index = index;
    }
}
