package com.ixvano.android.danimeapp.util;

import android.content.Context;
import android.util.Log;

import com.ixvano.android.danimeapp.http.HttpClient;

import org.w3c.dom.Document;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.FileInputStream;

import javax.net.ssl.SSLException;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * Reads and writes XML documents (MPD files).
 */
public final class XmlUtils {

    private static final String TAG = "XmlUtils";

    private XmlUtils() {
    }

    /**
     * Fetches and parses the document at url.
     *
     * @return the document, or null when the request or the parse fails
     * @throws SSLException when the server certificate check fails; its message is the OCSP code
     */
    public static Document parse(Context context, String url) throws SSLException {
        HttpClient client = new HttpClient(context);
        client.setMethod(HttpClient.METHOD_GET);
        HttpClient.Response response = client.request(url);
        if (response.isSSLError()) {
            throw new SSLException(String.valueOf(response.getOcspCode()));
        }
        if (!response.isOK() || response.getBody() == null) {
            Log.w(TAG, "fetch failed. url=[" + url + "]");
            return null;
        }
        return parse(new ByteArrayInputStream(response.getBody()));
    }

    /**
     * @return the document in file, or null when it can't be read
     */
    public static Document parse(File file) {
        try (InputStream in = new FileInputStream(file)) {
            return parse(in);
        } catch (Exception e) {
            Log.w(TAG, "read failed. " + e);
            return null;
        }
    }

    private static Document parse(InputStream in) {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        } catch (Exception e) {
            Log.w(TAG, "parse failed. " + e);
            return null;
        }
    }

    /**
     * @return true when doc was written to path
     */
    public static boolean save(Document doc, String path) {
        try {
            TransformerFactory.newInstance().newTransformer()
                    .transform(new DOMSource(doc), new StreamResult(new File(path)));
            return true;
        } catch (Exception e) {
            Log.w(TAG, "save failed. " + e);
            return false;
        }
    }
}
