/*
 * Defines the callback for page changes: each change reaches onPageChanged as one immutable
 * PageChangeEvent. The event holds the old and new page numbers, a stay time, whether the first
 * and last pages are included, and whether the user caused the change.
 */
package com.talbeza.bookreader;

import java.util.EventListener;

public interface PageChangeListener extends EventListener {

    public class PageChangeEvent {
        public final int oldPageNumber;
        public final int newPageNumber;
        public final int stayTime;
        public final boolean containsFirstPage;
        public final boolean containsLastPage;
        public final boolean isFromUser;

        public PageChangeEvent(int oldPageNumber, int newPageNumber, int stayTime, boolean containsFirstPage, boolean containsLastPage, boolean isFromUser) {
            this.oldPageNumber = oldPageNumber;
            this.newPageNumber = newPageNumber;
            this.stayTime = stayTime;
            this.containsFirstPage = containsFirstPage;
            this.containsLastPage = containsLastPage;
            this.isFromUser = isFromUser;
        }

        @Override
        public String toString() {
            return "PageChangeEvent(oldPageNumber=" + oldPageNumber + ", newPageNumber=" + newPageNumber + ", stayTime=" + stayTime + ", containsFirstPage=" + containsFirstPage + ", containsLastPage=" + containsLastPage + ", isFromUser=" + isFromUser + ")";
        }
        
        /**
         * Only newPageNumber has a getter; every other value is read through its public final
         * field.
         */
        public int getNewPageNumber() {
            return newPageNumber;
        }
    }
    
    void onPageChanged(PageChangeEvent e);
}
