/*
 * Parses a location of the form "<prefix>#-span-format-/<start>/<end>" into an immutable range of
 * two span positions, each written as "name-index". It follows the same steps as DomRange.parse,
 * and any malformed part makes the parse return null instead of throwing.
 */
package com.talbeza.bookreader;

import unnamed.StringUtils;

public class SpanRange {
    /**
     * Holds the location text before '#'; parse rejects a location where this part is empty.
     */
    public final String            spanId;
    public final SpanPosition      start;
    public final SpanPosition      end;
    
    public SpanRange(String spanId, SpanPosition start, SpanPosition end) {
        this.spanId = spanId;
        this.start  = start;
        this.end    = end;
    }
    
    public static SpanRange parse(String location) {
        String  locationWithoutHash     = StringUtils.substringBefore(location, "#", "");
        String  locationAfterHashSymbol = StringUtils.substringAfter(location, "#", "");
        /* location must have '#' and "-span-format-/" */
        if (locationWithoutHash.isEmpty() || !locationAfterHashSymbol.startsWith("-span-format-/")) {
            return null;
        }
        
        /* ignore "-span-format-/" */
        String  rangeInfo   = locationAfterHashSymbol.substring(14);    /* "-span-format-/".length() == 14 */
        String  rangeStart  = StringUtils.substringBefore(rangeInfo, "/", "");
        String  rangeEnd    = StringUtils.substringAfter(rangeInfo, "/", "");
        if (rangeStart.isEmpty() || rangeEnd.isEmpty()) {
            return null;
        }
        
        SpanPosition    start   = SpanPosition.parse(rangeStart);
        SpanPosition    end     = SpanPosition.parse(rangeEnd);
        if ((start == null) || (end == null)) {
            return null;
        }
        
        return new SpanRange(locationWithoutHash, start, end);
    }
    
    public static class SpanPosition {
        public final String    name;
        public final int       index;
        
        public SpanPosition(String name, int index) {
            this.name   = name;
            this.index  = index;
        }
        
        public static SpanPosition parse(String text) {
            // The text before '-' is the name and the text after it is the index, so "s12-30"
            // gives name "s12" and index 30. An empty name, as in "-30", gives null.
            String  name    = StringUtils.substringBefore(text, "-", "");
            /* text must have "name-index" format */
            if (name.isEmpty()) {
                return null;
            }
            
            int     index;
            try {
                index = Integer.parseInt(StringUtils.substringAfter(text, "-", ""));
                // The index must be a non-negative int; text that is negative, not numeric or
                // beyond int range gives null.
                if (index < 0) {
                    return null;
                }
            } catch (NumberFormatException e) {
                return null;
            }
            
            return new SpanPosition(name, index);
        }
    }
}
