// Stand-in for the anime store's resume-information API (a title's resumeInfoUrl), which cannot be
// had here. Registered on a ContentServer at a path, it keeps, per content_id, the resume point of
// the last "resume point" report (info_type 2), as the store keeps it for a member's other devices,
// and counts the play-start (0) and keep-alive (1) reports. Each report is answered resultCode 0.
package animeserver;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class ResumeApi {
    private final Map<String, Long> mPoints = new ConcurrentHashMap<>();
    public final AtomicInteger playStarts = new AtomicInteger();

    public ResumeApi(ContentServer server, String path) {
        server.handle(path, exchange -> {
            Map<String, String> params = FavoriteApi.params(exchange);
            String type = String.valueOf(params.get("info_type"));
            if (type.equals("0")) {
                playStarts.incrementAndGet();
            } else if (type.equals("2") && params.get("content_id") != null && params.get("resume_point") != null) {
                mPoints.put(params.get("content_id"), Long.parseLong(params.get("resume_point")));
            }
            return "{\"resultCode\":\"0\"}";
        });
    }

    /** The stored point of a title, or null when none was reported. */
    public Long resumePoint(String contentId) {
        return mPoints.get(contentId);
    }
}
