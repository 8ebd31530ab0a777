/*
 * Parses a location of the form "<prefix>#-dom-position-/<start>/<end>" into an immutable range of
 * two DOM paths. DomRange.parse splits off the prefix and the two path texts. DomPath.parse splits
 * each path on '-' into steps and a trailing integer offset, and DomStep.parse reads each step as
 * "body" or "name(index)". Any malformed piece makes its parser return null, and that null travels
 * upward, so the whole range parse returns null instead of throwing.
 */
package com.talbeza.bookreader;

import unnamed.StringUtils;

public class DomRange {
    /**
     * Holds the location text before '#'; parse rejects a location where this part is empty.
     */
    public final String   rangeId;
    public final DomPath  start;
    public final DomPath  end;
    
    public DomRange(String rangeId, DomPath start, DomPath end) {
        this.rangeId    = rangeId;
        this.start      = start;
        this.end        = end;
    }
    
    public static DomRange parse(String location) {
        String  locationWithoutHash     = StringUtils.substringBefore(location, "#", "");
        String  locationAfterHashSymbol = StringUtils.substringAfter(location, "#", "");
        /* location must have '#' and "-dom-position-/" */
        if (locationWithoutHash.isEmpty() || !locationAfterHashSymbol.startsWith("-dom-position-/")) {
            return null;
        }
        
        /* ignore "-dom-position-/" */
        String  rangeInfo   = locationAfterHashSymbol.substring(15);    /* "-dom-position-/".length() == 15 */
        String  rangeStart  = StringUtils.substringBefore(rangeInfo, "/", "");
        String  rangeEnd    = StringUtils.substringAfter(rangeInfo, "/", "");
        if (rangeStart.isEmpty() || rangeEnd.isEmpty()) {
            return null;
        }
        
        DomPath start   = DomPath.parse(rangeStart);
        DomPath end     = DomPath.parse(rangeEnd);
        // A failure in either endpoint rejects the whole range, so no half-built range is ever
        // returned.
        if ((start == null) || (end == null)) {
            return null;
        }
        
        
        return new DomRange(locationWithoutHash, start, end);
    }
    
    public static class DomPath {
        
        /**
         * Steps are kept in path order and start with the body step; the offset is the last '-'
         * separated field and is not one of the steps.
         */
        public final DomStep[] steps;
        public final int       offset;
        
        public DomPath(DomStep[] steps, int offset) {
            this.steps  = steps;
            this.offset = offset;
        }
        
        public static DomPath parse(String text) {
            // For "body-p(2)-5" the fields are body, p(2) and 5: all but the last become steps
            // (body, then p with index 2), and 5 becomes the offset.
            String[]  domSteps  = StringUtils.split(text, "-");
            /**
             *  text must have "body" path at position [0]
             *  and must have at least domSteps[0] and offset
             */
            if ((domSteps.length < 2) || !"body".equals(domSteps[0])) {
                return null;
            }
            
            int     offset;
            int     stepsLength = domSteps.length - 1;
            DomStep[]  steps       = new DomStep[stepsLength];
            // domSteps[0] has already been checked to be "body", so the first step always parses
            // as body with index 0.
            for (int iter = 0; iter < stepsLength; iter++) {
                steps[iter] = DomStep.parse(domSteps[iter]);
                if (steps[iter] == null) {
                    return null;
                }
            }
            
            // A last field that is not an int, such as the x in "body-p(2)-x", rejects the whole
            // path even when every step parsed.
            try {
                offset = Integer.parseInt(domSteps[domSteps.length - 1]);
            } catch (NumberFormatException e) {
                return null;
            }
            
            return new DomPath(steps, offset);
        }
    }
    
    public static class DomStep {
        
        public final String    name;
        public final int       index;
        
        public DomStep(String name, int index) {
            this.name   = name;
            this.index  = index;
        }
        
        public static DomStep parse(String domStep) {
            /* case "body" (no index) */
            if ("body".equals(domStep)) {
                return new DomStep(domStep, 0);
            }
            
            /* other cases */
            String  name    = StringUtils.substringBefore(domStep, "(", "");
            /* domStep must have "name(index)" format */
            if (name.isEmpty() || !domStep.endsWith(")")) {
                return null;
            }
            
            int     index;
            try {
                // The index text runs from just past '(' to just before the final ')': for "p(2)"
                // the name is "p", so substring(2, 3) gives "2". Text that is not an int, as in
                // "p()" or "p(a)", makes parseInt throw, and the step becomes null.
                index = Integer.parseInt(domStep.substring(name.length()+1, domStep.length()-1));
            } catch (NumberFormatException e) {
                return null;
            }
            
            return new DomStep(name, index);
        }
    }
}
