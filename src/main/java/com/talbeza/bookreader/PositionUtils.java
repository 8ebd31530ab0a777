/*
 * Static helpers for reader locations. resolve walks a CfiIndex tree along a DomPath, and the
 * other methods test URI text for the "#-dom-position-/" and "#-span-format-/" markers that
 * DomRange and SpanRange parse.
 */
package com.talbeza.bookreader;

import android.net.Uri;

import java.util.List;
import java.util.regex.Pattern;

import unnamed.TextAnnotation;

public abstract class PositionUtils {
    /**
     * Group 1 captures the text inside the square brackets, for example "kobo.3.12" from
     * "[kobo.3.12]".
     */
    public static final Pattern KOBO_PATTERN = Pattern.compile("\\[(kobo\\.\\d+\\.\\d+)\\]");
    
    public static CfiIndex.CfiNode resolve(CfiIndex index, DomRange.DomPath path) {
        CfiIndex.CfiNode employedNode = index.getRoot();
        for (int iter = 0, nSteps = path.steps.length; iter < nSteps; iter++) {
            DomRange.DomStep    domStep = path.steps[iter];
            employedNode = employedNode.findChild(domStep.name, domStep.index);
            if (employedNode == null) {
                return null;
            }
            
            // The method returns the text node at position 0 of the last matched node, not the
            // node itself. It ignores the path offset, and a path with no steps returns null.
            if (iter == nSteps - 1) {
                return employedNode.textNodeAt(0);
            }
        }
        return null;
    }
    
    public static boolean anyContainsSpanFormat(List<TextAnnotation> anns) {
        for (TextAnnotation ann : anns) {
            if (PositionUtils.containsSpanFormat(ann.location)) {
                return true;
            }
        }
        return false;
    }
    
    public static boolean isDomPosition(Uri uri) {
        return containsDomPosition(uri.toString());
    }
    
    public static boolean containsDomPosition(String uriStr) {
        // The index must be above 0, so the marker has to come after something: a string that
        // starts with "#-dom-position-/" gives 0 and false, in line with parse rejecting an empty
        // prefix.
        return 0 < uriStr.indexOf("#-dom-position-/");
    }
    
    public static boolean isSpanFormat(Uri uri) {
        return containsSpanFormat(uri.toString());
    }
    
    public static boolean containsSpanFormat(String uriStr) {
        return 0 < uriStr.indexOf("#-span-format-/");
    }
}
