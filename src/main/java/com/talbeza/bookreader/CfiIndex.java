/*
 * Builds a light tree from one XHTML document and uses it to map between EPUB CFI step paths and
 * nodes. parse streams the file with a pull parser, makes element CfiNodes and separate text
 * CfiNodes that hold only a character count, and indexes marked spans by id. resolve walks a
 * parsed CFI down from the html root, toPath walks back up to print one, and buildRangeCfi joins
 * two node paths after isOrdered checks them. Element and text children live in two separate
 * lists, and every index, depth and path computation depends on that split.
 */
package com.talbeza.bookreader;

import android.util.Xml;

import com.talbeza.bookreader.container.cfi.CfiSyntaxException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.welvimex.android.mars.core.FileProvider;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import unnamed.CfiParser;
import unnamed.CfiStep;
import unnamed.IntArrayComparator;

public class CfiIndex {

    /**
     * Span id to span element; after construction only spans with a first text run remain, and a
     * repeated id keeps the last span parsed because put overwrites.
     */
    public final HashMap<String, CfiNode> nodesById;

    public final List<String> sortedIds;

    public final CfiNode root;

    public CfiIndex(CfiNode rootNode, HashMap<String, CfiNode> nodesById) {
        root = rootNode;
        this.nodesById = removeEmptyNodes(nodesById);
        sortedIds = new ArrayList<>(this.nodesById.keySet());
        Collections.sort(sortedIds, new IdVersionComparator());
    }

    /**
     * Edits the given map in place through its entry iterator, the only removal allowed during the
     * walk, and returns the same instance; a span is dropped when it directly holds no text run.
     */
    public final HashMap<String, CfiNode> removeEmptyNodes(HashMap<String, CfiNode> rootNode) {
        Iterator<Map.Entry<String, CfiNode>> iterator = rootNode.entrySet().iterator();
        while (iterator.hasNext()) {
            CfiNode value = iterator.next().getValue();
            if (value.textNodeAt(0) == null) {
                iterator.remove();
            }
        }
        return rootNode;
    }

    /**
     * Orders ids by the two numbers after their first and last dot; ids not fitting that pattern
     * all map to an empty array, and how those rank is left to IntArrayComparator.
     */
    public static class IdVersionComparator implements Comparator<String> {
        public int compare(String a, String b) {
            return IntArrayComparator.compare(parseVersion(a), parseVersion(b));
        }

        /**
         * Example: "kobo.12.3" has first dot 4 and last dot 7, so "12" and "3" give {12, 3}. No
         * dot makes both indexes -1 and one dot makes them equal, so both give the empty array, as
         * do zero, negative or non-numeric parts.
         */
        public final int[] parseVersion(String id) {
            int firstDot = id.indexOf(".");
            int lastDot = id.lastIndexOf(".");
            if (firstDot >= lastDot) {
                return new int[0];
            }
            String major = id.substring(firstDot + 1, lastDot);
            String minor = id.substring(lastDot + 1);
            int majorValue;
            int minorValue;
            try {
                majorValue = Integer.parseInt(major);
                minorValue = Integer.parseInt(minor);
            } catch (NumberFormatException e) {
                return new int[0];
            }
            if (majorValue < 1 || minorValue < 1) {
                return new int[0];
            }
            return new int[] {
                majorValue,
                minorValue
            };
        }
    }

    /**
     * Either an element, with tag, optional id and two child lists, or a text run, with null lists
     * and only a length; the null lists are how every method tells the kinds apart.
     */
    public static class CfiNode {

        public final CfiNode parent;

        public final String tagName;

        public final String id;

        public final List<CfiNode> childElements;

        public final List<CfiNode> textChildren;

        /**
         * Character count of a text run; always 0 for elements, so isOrdered rejects any positive
         * offset on an element.
         */
        public final int textLength;

        public CfiNode(CfiNode parentNode, String tagName, String id) {
            parent = parentNode;
            this.tagName = tagName;
            this.id = id;
            childElements = new ArrayList<>();
            textChildren = new ArrayList<>();
            textLength = 0;
        }

        public CfiNode(CfiNode parentNode, int textLength) {
            parent = parentNode;
            tagName = null;
            id = null;
            childElements = null;
            textChildren = null;
            this.textLength = textLength;
        }

        public final CfiNode addElement(String tag, String id) {
            if (childElements == null) {
                throw new UnsupportedOperationException();
            }
            CfiNode element = new CfiNode(this, tag, id);
            childElements.add(element);
            return element;
        }

        /**
         * The new element goes to the end of the parent's list, so it follows this node only while
         * this node is the parent's last element, which is how parse uses it.
         */
        public final CfiNode addSibling(String tag, String id) {
            if (parent == null) {
                throw new IllegalStateException();
            }
            return parent.addElement(tag, id);
        }

        public final CfiNode addText(int length) {
            if (textChildren == null) {
                throw new UnsupportedOperationException();
            }
            CfiNode textNode = new CfiNode(this, length);
            textChildren.add(textNode);
            return textNode;
        }
        
        /**
         * Sums tag name and id lengths over this element and its element descendants; text run
         * lengths are not included. IndexCache uses it as the entry weight.
         */
        public int countTextLength() {
            int len = 0;
            if (tagName != null) {
                len += tagName.length();
            }
            if (id != null) {
                len += id.length();
            }
            if (childElements != null) {
            for (CfiNode child : childElements) {
                len += child.countTextLength();
            }
            }
            return len;
        }
        
        /**
         * Steps from just below the root down to this node, each id in brackets. Example: html >
         * body (second element, step 4) > p id x (first element, step 2) > its first text run
         * (step 1) gives "/4/2[x]/1". The root itself throws.
         */
        public String toPath() {
            if (parent == null) {
                throw new IllegalStateException();
            }
            StringBuilder rev = new StringBuilder();
            CfiNode node = this;
            do {
                if (node.parent == null) {
                    break;
                }
                if (node.id != null) {
                    rev.insert(0, "]");
                    rev.insert(0, node.id);
                    rev.insert(0, "[");
                }
                rev.insert(0, node.getIndex());
                rev.insert(0, '/');
                node = node.parent;
            } while (true);
            return rev.toString();
        }
        
        /**
         * Null at depth 1, which covers the root and text runs directly under it. Otherwise offset
         * - 1 steps are recorded starting with this node; the text run from the toPath example has
         * depth 3 and gives {2, 1, 0}.
         */
        public int[] getIndexPath() {
            int depth = getDepth();
            if (depth == 1) {
                return null;
            }
            int offset = childElements != null ? depth - 1 : depth;
            // filled from the node upwards; the last slot stays 0
            int[] path = new int[offset];
            CfiNode node = this;
            for (int i = offset - 2; i >= 0; i--) {
                path[i] = node.getIndex();
                node = node.parent;
            }
            return path;
        }

        /**
         * Linear search by list position; null on a text node or for a position out of range,
         * negative included.
         */
        public CfiNode childElementAt(int indexInParent) {
            if (childElements == null) {
                return null;
            }
            for (CfiNode child : childElements) {
                if (child.getIndexInParent() == indexInParent) {
                    return child;
                }
            }
            return null;
        }
        
        /**
         * The tag name matches ignoring case, while getTagIndex counts earlier siblings with an
         * exactly equal tag name.
         */
        public CfiNode findChild(String tagName, int tagIndex) {
            if (childElements == null) {
                return null;
            }
            for (CfiNode child : childElements) {
                if (tagName.equalsIgnoreCase(child.tagName) && child.getTagIndex() == tagIndex) {
                    return child;
                }
            }
            return null;
        }

        public CfiNode textNodeAt(int indexInParent) {
            if (textChildren == null) {
                return null;
            }
            for (CfiNode child : textChildren) {
                if (child.getIndexInParent() == indexInParent) {
                    return child;
                }
            }
            return null;
        }

        /**
         * Search starts at the parent, so a node never returns itself; for a text run, its own
         * depth yields its enclosing element. Throws when no ancestor has depth d.
         */
        public CfiNode ancestorAtDepth(int d) {
            CfiNode node = parent;
            while (node != null) {
                if (node.getDepth() == d) {
                    return node;
                }
                node = node.parent;
            }
            throw new IllegalArgumentException();
        }

        /**
         * Element at list position i gets 2(i + 1) and text run at position i gets 2i + 1, so the
         * third element is 6 and the third run is 5; the root gets -1.
         */
        public int getIndex() {
            if (parent == null) {
                return -1;
            }
            int index = (getIndexInParent() + 1) * 2;
            if (childElements == null) {
                index -= 1;
            }
            return index;
        }

        /**
         * The root counts as 1; a text run subtracts itself and so reports its element's depth,
         * which is what parse compares TEXT events against.
         */
        public int getDepth() {
            int depth = 0;
            CfiNode node = this;
            while (node != null) {
                depth++;
                node = node.parent;
            }
            if (childElements == null) {
                // text
                depth -= 1;
            }
            return depth;
        }

        public CfiNode getRootAncestor() {
            if (this.parent == null) {
                return this;
            }
            return ancestorAtDepth(1);
        }

        /**
         * Identity search in whichever of the parent's lists matches this node's kind; 0 for the
         * root. Throws if the parent is a text run or the node is missing from its list.
         */
        public int getIndexInParent() {
            CfiNode parent = this.parent;
            if (parent == null) {
                return 0;
            }
            if (parent.childElements == null || parent.textChildren == null) {
                throw new IllegalStateException();
            }
            if (this.childElements != null) {
                for (int i = 0, l = parent.childElements.size(); i < l; i++) {
                    if (this == parent.childElements.get(i)) {
                        return i;
                    }
                }
            } else {
                for (int i = 0, l = parent.textChildren.size(); i < l; i++) {
                    if (this == parent.textChildren.get(i)) {
                        return i;
                    }
                }
            }
            throw new IllegalStateException();
        }
        
        public int getTagIndex() {
            if (parent == null || tagName == null) {
                return 0;
            }
            if (parent.childElements == null) {
                throw new IllegalStateException();
            }
            int index = 0;
            for (int i = 0, l = parent.childElements.size(); i < l; i++) {
                CfiNode child = parent.childElements.get(i);
                if (this == child) {
                    return index;
                }
                if (tagName.equals(child.tagName)) {
                    ++index;
                }
            }
            throw new IllegalStateException();
        }

        public int getTextLength() {
            return textLength;
        }
    }

    /**
     * Null when out of order or an offset exceeds its run. Equal paths give "path,:start,:end";
     * otherwise the shared part ends at the last common '/', e.g. "/4/2/1" to "/4/6/3" with
     * offsets 5 and 7 gives "/4,/2/1:5,/6/3:7".
     */
    public static String buildRangeCfi(CfiNode startNode, int startOffset, CfiNode endNode, int endOffset) {
        if (!isOrdered(startNode, startOffset, endNode, endOffset)) {
            return null;
        }

        String startPath = startNode.toPath();
        String endPath = endNode.toPath();
        if (startPath.equals(endPath)) {
            return startPath + ",:" + startOffset + ",:" + endOffset;
        }

        int p;
        int coreEndIndex = 0;

        p = 1; // skip slashes at beginnings of both path

        // find the last '/' of the common prefix of both paths
        for (int lenStart = startPath.length(), lenEnd = endPath.length();
                p < lenStart && p < lenEnd; p++) {
            char startChar = startPath.charAt(p);
            char endChar = endPath.charAt(p);
            if (startChar != endChar) {
                break;
            }
            if (startChar == '/') {
                coreEndIndex = p;
            }
        }

        // Only the leading slash is shared, so the paths differ at their first step and there is
        // no common parent step to factor out.
        if (coreEndIndex == 0) {
            return null;
        }

        return startPath.substring(0, coreEndIndex) + "," +
                startPath.substring(coreEndIndex) + ":" + startOffset +
                "," + endPath.substring(coreEndIndex) + ":" + endOffset;
    }

    /**
     * Offsets beyond a node's text length fail first; then the index paths are compared, equal
     * paths fall back to the offsets, and a null path fails.
     */
    public static boolean isOrdered(CfiNode startNode, int startOffset, CfiNode endNode, int endOffset) {
        if (startNode.getTextLength() < startOffset || endNode.getTextLength() < endOffset) {
            return false;
        }

        int[] startPath = startNode.getIndexPath();
        int[] endPath = endNode.getIndexPath();
        if (startPath == null || endPath == null) {
            return false;
        }
        int comp = IntArrayComparator.compare(startPath, endPath);
        if (comp < 0 || (comp == 0 && startOffset <= endOffset)) {
            return true;
        }
        return false;
    }

    public static CfiIndex load(FileProvider fp, String href) throws IOException, XmlPullParserException {
        CfiIndex root;
        // try-with-resources closes the stream whether parsing succeeds or throws; a null stream
        // becomes an IOException.
        try (InputStream is = fp.getInputStream(href)){
            if (is == null) {
                throw new IOException();
            }
            root = parse(is);
        }
        return root;
    }

    /**
     * lastNode always holds the most recently opened element, so each start tag is placed by
     * comparing its parser depth with lastNode's depth.
     */
    public static CfiIndex parse(InputStream is) throws IOException, XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(is, "utf-8");

        HashMap<String, CfiNode> nodesById = new HashMap<>();
        CfiNode lastNode = null;
        for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
            int depth = parser.getDepth();
            if (depth < 1) {
                continue;
            }
            if (type == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if (depth == 1 && !"html".equalsIgnoreCase(name)) {
                    // XXX XML with unsupported root node is not supported.
                    throw new IllegalArgumentException("Invalid XHTML file");
                }
                String id = parser.getAttributeValue(null, "id");
                if (lastNode == null) {
                    // root
                    lastNode = new CfiNode(null, name, id);
                } else {
                    if (depth > lastNode.getDepth()) {
                        // first child
                        lastNode = lastNode.addElement(name, id);
                    } else if (depth == lastNode.getDepth()) {
                        // next child
                        lastNode = lastNode.addSibling(name, id);
                    } else if (depth > 1) {
                        // Coming back out of nested elements: climb to the ancestor at the tag's
                        // own depth, then append under that ancestor's parent.
                        lastNode = lastNode.ancestorAtDepth(depth);
                        lastNode = lastNode.addSibling(name, id);
                    } else {
                        // XXX second root element is not supported.
                        throw new IllegalArgumentException("Invalid XHTML file");
                    }
                }
                // Only spans whose class is exactly "koboSpan" are indexed. A span without an id
                // is not indexed.
                if ("span".equalsIgnoreCase(name) && "koboSpan".equals(parser.getAttributeValue(null, "class"))
                        && lastNode.id != null) {
                    nodesById.put(lastNode.id, lastNode);
                }
            }
            if (type == XmlPullParser.TEXT && lastNode != null) {
                // Text after a child has closed belongs to the enclosing element at the text's
                // depth, not to lastNode; each event stores only its character count.
                if (depth < lastNode.getDepth()) {
                    CfiNode parent = lastNode.ancestorAtDepth(depth);
                    parent.addText(parser.getText().length());
                } else if (depth == lastNode.getDepth()) {
                    lastNode.addText(parser.getText().length());
                }
            }
        }
        if (lastNode == null) {
            // XXX invalid, empty, unreadable one.
            throw new IllegalArgumentException("Invalid XHTML file");
        }
        return new CfiIndex(lastNode.getRootAncestor(), nodesById);
    }

    /**
     * Needs at least three steps, the first two being the spine part. Even step n selects element
     * n/2 - 1, odd step n selects text run (n - 1)/2 and must be last, reversing getIndex: steps
     * 4, 2, 1 reach the second element, its first element, then its first run. Bad syntax or a
     * missing child gives null.
     */
    public CfiNode resolve(String cfiContent) {
        List<CfiStep> steps;
        try {
            steps = CfiParser.parse(cfiContent);
        } catch (CfiSyntaxException e) {
            return null;
        }
        if (steps.size() <= 2) {
            return null;
        }

        int stepIndex = 0;
        CfiNode node = root;
        for (CfiStep step : steps) {
            stepIndex++;
            if (stepIndex <= 2) {
                // /<spine-index>!
                continue;
            }
            int number = step.index;
            if (number % 2 == 0) {
                node = node.childElementAt(number / 2 - 1);
                if (node == null) {
                    return null;
                }
            } else {
                if (stepIndex != steps.size()) {
                    // text node is always the last one
                    return null;
                }
                int textNodeIndex = (number - 1) / 2;
                return node.textNodeAt(textNodeIndex);
            }
        }
        return node;
    }

    public CfiNode getNodeById(String spanId) {
        return nodesById.get(spanId);
    }

    public CfiNode getRoot() {
        return root;
    }
}
