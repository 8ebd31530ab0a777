/*
 * Extends the JOSE header with key and certificate fields (jku, x5u, x5c and kid) and writes them
 * into the map from the superclass's toMap. A field is added only when it is set, and x5c only
 * when it is also non-empty.
 */
package unnamed;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class JwkWithCertificates extends JoseHeader {

    public final URI jkuUri;

    public final String kid;

    public final URI x5uUri;

    public final List x5cChain;

    /**
     * thumbprint, sha1Thumbprint and sha256Thumbprint are not stored here; base64 and
     * customMembers go to the superclass.
     */
    public JwkWithCertificates(Algorithm algorithm, HeaderType headerType, String str, Set set, URI jku, JsonWebKey thumbprint, URI x5u, Marker sha1Thumbprint, Marker sha256Thumbprint, List x5c, String keyId, Map customMembers, Marker base64) {
        super(algorithm, headerType, str, set, customMembers, base64);
        this.jkuUri = jku;
        this.x5uUri = x5u;
        // Copies the chain into an unmodifiable list, so later changes to the caller's list do not
        // show here; null stays null.
        this.x5cChain = x5c != null ? Collections.unmodifiableList(new ArrayList(x5c)) : null;
        this.kid = keyId;
    }

    @Override
    public Map toMap() {
        Map map = super.toMap();
        URI uri = this.jkuUri;
        if (uri != null) {
            map.put("jku", uri.toString());
        }
        URI uri2 = this.x5uUri;
        if (uri2 != null) {
            map.put("x5u", uri2.toString());
        }
        List list = this.x5cChain;
        // An empty chain adds no "x5c" key, the same as a null chain.
        if (list != null && !list.isEmpty()) {
            ArrayList arrayList = new ArrayList(this.x5cChain.size());
            Iterator it = this.x5cChain.iterator();
            while (it.hasNext()) {
                Object item = it.next();
                // Each item goes through TypeChecks.checkCast and is written as its toString
                // value, in chain order.
                TypeChecks.checkCast(item);
                arrayList.add(item.toString());
            }
            map.put("x5c", arrayList);
        }
        String str = this.kid;
        if (str != null) {
            map.put("kid", str);
        }
        return map;
    }
}
