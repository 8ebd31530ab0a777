/*
 * BaseResponse that also carries a final expiry time, set along with the status line, headers and
 * list.
 */
package unnamed;

import java.util.List;
import java.util.Map;

public class CachedResponse extends BaseResponse {

    public final long expiryTime;

    public CachedResponse(String statusLine, long expiryTime, Map headers,
            List listObject) {
        super(statusLine, headers, listObject);
        this.expiryTime = expiryTime;
    }
}
