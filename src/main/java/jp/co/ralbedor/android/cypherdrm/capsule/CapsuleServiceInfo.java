package jp.co.ralbedor.android.cypherdrm.capsule;

import java.util.HashMap;
import java.util.Map;

/**
 * Service information strings that a capsule carries, by numeric id (4 is the licence server
 * information, 7 the title, 10 the description ...). The native reader fills it.
 */
public class CapsuleServiceInfo {
    public final Map<Integer, String> infoStrings = new HashMap<Integer, String>();

    public String getInfoStringWithId(int id) {
        return infoStrings.get(id);
    }

    public void setInfoStringWithId(int id, String value) {
        infoStrings.put(id, value);
    }

    /** Takes over every string that other has. */
    public void updateWith(CapsuleServiceInfo other) {
        infoStrings.putAll(other.infoStrings);
    }
}
