/*
 * Edits and queries a parsed DASH MPD document with XPath, working on the Representation elements
 * under /MPD/Period/AdaptationSet. It can find a BaseURL by MIME type, read the default_KID of the
 * first ContentProtection element, prune the video and audio representations down to one bitrate
 * each for a quality setting, and rewrite BaseURL text. All edits change the Document held here,
 * so getDocument returns the edited tree. XPath errors are logged and swallowed, and the method
 * then returns null or stops with whatever edits were already made.
 */
package com.ixvano.android.danimeapp.contents;

import androidx.annotation.NonNull;

import com.ixvano.android.danimeapp.log.Log;
import com.ixvano.android.danimeapp.presentation.settings.QualitySettingDefinition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MpdXml {
    private static final String TAG_ADAPTATION_SET = "/MPD/Period/AdaptationSet";
    private static final String TAG_REPRESENTATION = "Representation";
    private static final String TAG_BASE_URL = "BaseURL/text()";
    private static final String TAG_MIME_TYPE = "@mimeType";
    private static final String TAG_BANDWIDTH = "@bandwidth";
    private final Document mMpdDoc;
    private final XPath mXpath;

    public MpdXml(Document doc) {
        mMpdDoc = doc;
        mXpath = XPathFactory.newInstance().newXPath();
    }

    private NodeList makeNodeList() {
        NodeList nodeList = null;
        try {
            // Returns null if the expression fails, which is why every caller checks for null
            // before looping.
            nodeList = (NodeList) mXpath.evaluate(TAG_ADAPTATION_SET + '/' + TAG_REPRESENTATION, mMpdDoc, XPathConstants.NODESET);
        } catch (XPathExpressionException e) {
            Log.w("failed. " + e);
        }
        return nodeList;
    }

    public Document getDocument() {
        return mMpdDoc;
    }

    /**
     * Returns the BaseURL text of the first Representation whose mimeType matches exactly, or null
     * when none matches or XPath fails.
     */
    public String getFileName(@NonNull String mimeType) {
        try {
            NodeList nodeList = makeNodeList();
            if (nodeList != null && nodeList.getLength() > 0) {
                for (int index = 0; index < nodeList.getLength(); index++) {
                    Node node = nodeList.item(index);
                    if (mimeType.equals(mXpath.evaluate(TAG_MIME_TYPE, node))) {
                        // BaseURL
                        return mXpath.evaluate(TAG_BASE_URL, node);
                    }
                }
            }
            Log.w("getFileName. no mime_type. " + mimeType);
        } catch (XPathExpressionException e) {
            Log.w("failed. " + e);
        }
        return null;
    }

    public String getKid() {
        try {
            // Only the first ContentProtection element found under any AdaptationSet is read.
            Node node = (Node) mXpath.evaluate(TAG_ADAPTATION_SET + '/' + "ContentProtection", mMpdDoc, XPathConstants.NODE);
            return mXpath.evaluate("@default_KID", node);
        } catch (XPathExpressionException e) {
            Log.w("failed. " + e);
        }
        return null;
    }

    /**
     * The first pass collects the bandwidths of video/mp4 and audio/mp4 representations. The
     * second pass removes every representation of those two types whose bandwidth is not the one
     * chosen. Representations of other MIME types are left untouched.
     */
    public void removeOtherBandwidth(int settingLevel) {
        try {
            NodeList nodeList = makeNodeList();
            if (nodeList != null && nodeList.getLength() > 0) {
                List<Integer> videoBitrates = new ArrayList<>();
                List<Integer> audioBitrates = new ArrayList<>();
                for (int index = 0; index < nodeList.getLength(); index++) {
                    Node node = nodeList.item(index);
                    String mimeType = mXpath.evaluate(TAG_MIME_TYPE, node);
                    String bandwidthString = mXpath.evaluate(TAG_BANDWIDTH, node);
                    int bandwidth = Integer.parseInt(bandwidthString);
                    if (mimeType.equals("video/mp4")) {
                        videoBitrates.add(bandwidth);
                    } else if (mimeType.equals("audio/mp4")) {
                        audioBitrates.add(bandwidth);
                    }
                }
                // A level that fromInt does not recognize falls back to HIGHEST.
                QualitySettingDefinition settingDefinition = QualitySettingDefinition.Companion.fromInt(settingLevel);
                if (settingDefinition == null) {
                    settingDefinition = QualitySettingDefinition.HIGHEST;
                }
                int settingVideoBitrate = settingDefinition.getVideoBitrate();
                int settingAudioBitrate = settingDefinition.getAudioBitrate();
                Log.v("settingVideoBitrate:" + settingVideoBitrate + ", settingAudioBitrate:" + settingAudioBitrate);
                Collections.sort(videoBitrates);
                Log.v("videoBitrates:" + videoBitrates);
                // The chosen bitrate is the highest one at or below the setting, or the lowest
                // available when none fits. For example, with [500, 1000, 3000] and a setting of
                // 1200, the result is 1000; with a setting of 300, it is 500. An empty list gives
                // 0.
                int targetVideoBitrate = 0;
                if (!videoBitrates.isEmpty()) {
                    targetVideoBitrate = Collections.min(videoBitrates);
                }
                for (int bandwidth : videoBitrates) {
                    if (bandwidth <= settingVideoBitrate) {
                        targetVideoBitrate = bandwidth;
                    }
                }
                Log.v("targetVideoBitrate:" + targetVideoBitrate);
                Collections.sort(audioBitrates);
                Log.v("audioBitrates:" + audioBitrates);
                int targetAudioBitrate = 0;
                if (!audioBitrates.isEmpty()) {
                    targetAudioBitrate = Collections.min(audioBitrates);
                }
                // Audio is chosen the same way as video, and the sort above is what makes the last
                // match the highest one that fits.
                for (int bandwidth : audioBitrates) {
                    if (bandwidth <= settingAudioBitrate) {
                        targetAudioBitrate = bandwidth;
                    }
                }
                Log.v("targetAudioBitrate:" + targetAudioBitrate);
                for (int index = 0; index < nodeList.getLength(); index++) {
                    Node node = nodeList.item(index);
                    String mimeType = mXpath.evaluate(TAG_MIME_TYPE, node);
                    String bandwidthString = mXpath.evaluate(TAG_BANDWIDTH, node);
                    int bandwidth = Integer.parseInt(bandwidthString);
                    if ("video/mp4".equals(mimeType)) {
                        // All representations sharing the chosen bandwidth are kept, so duplicates
                        // at that bitrate survive.
                        if (bandwidth == targetVideoBitrate) {
                            continue;
                        }
                        // The node is detached from its AdaptationSet parent, which changes
                        // mMpdDoc directly.
                        node.getParentNode().removeChild(node);
                    } else if ("audio/mp4".equals(mimeType)) {
                        if (bandwidth == targetAudioBitrate) {
                            continue;
                        }
                        node.getParentNode().removeChild(node);
                    }
                }
            }
        } catch (XPathExpressionException e) {
            Log.w("failed. " + e);
        }
    }

    /**
     * Unlike getFileName, this rewrites the BaseURL of every matching Representation, not just the
     * first. It expects each of them to have a BaseURL child.
     */
    public void renameBaseUrl(String mimeType, String fileName) {
        try {
            NodeList nodeList = makeNodeList();
            if (nodeList != null && nodeList.getLength() > 0) {
                for (int index = 0; index < nodeList.getLength(); index++) {
                    Node node = nodeList.item(index);
                    if (mimeType.equals(mXpath.evaluate(TAG_MIME_TYPE, node))) {
                        Element element = (Element) node;
                        Node baseUrlNode = element.getElementsByTagName("BaseURL").item(0);
                        baseUrlNode.setTextContent(fileName);
                    }
                }
            }
        } catch (XPathExpressionException e) {
            Log.w("failed. " + e);
        }
    }
}
