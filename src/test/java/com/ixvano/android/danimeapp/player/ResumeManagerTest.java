/*
 * Checks what ResumeManager reports for a streamed title. The resume record's resumeInfoUrl points
 * at a ResumeApi route on a local ContentServer. A proxy stands in for the player and reports
 * position 42000. After start() and a state change sent through mChangeStateListener, the API
 * should have counted one play start and stored 42000 for the content id.
 */
package com.ixvano.android.danimeapp.player;

import static org.junit.Assert.assertEquals;

import animeserver.ContentServer;
import animeserver.ResumeApi;

import com.ixvano.android.danimeapp.component.MediaController;
import com.ixvano.android.danimeapp.contents.ResumeRecord;
import com.ixvano.android.danimeapp.util.JSONObjectEx;

import java.io.File;
import java.lang.reflect.Proxy;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A streamed title reports its start and, when it stops, its position to the resume server. */
@RunWith(RobolectricTestRunner.class)
public class ResumeManagerTest {
    /**
     * Serves the working directory as its root; only the /resume route added by ResumeApi is used.
     */
    private final ContentServer server = new ContentServer(new File("."));

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void stopReportsThePositionForOtherDevices() throws Exception {
        // The route is registered before start(), so it is in place when the manager first calls
        // it.
        ResumeApi api = new ResumeApi(server, "/resume");
        String url = server.start() + "/resume";
        ResumeRecord resume = new ResumeRecord(new JSONObjectEx("{\"contentId\":\"11111001\",\"multideviceState\":1,"
                + "\"resumeInfoUrl\":\"" + url + "\",\"startStatus\":\"RESUME\",\"resumePoint\":1000,"
                + "\"resumePointLastupdate\":1700000000,\"resumeInfoUrlExpiration\":4102444800}"), false);
        // The player at 42 s: every other answer is "no" or 0.
        MediaController.MediaPlayerControl player = (MediaController.MediaPlayerControl) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {MediaController.MediaPlayerControl.class},
                (proxy, method, args) -> method.getName().equals("getCurrentPosition") ? 42000
                        : method.getReturnType() == boolean.class ? false
                        : method.getReturnType() == int.class ? 0 : null);
        // getInstance returns the shared manager, so state left from other tests in the same JVM
        // can affect it.
        ResumeManager manager = ResumeManager.getInstance();
        manager.start(player, resume, ResumeManager.PLAY_CONTENT_TYPE_STREAMING);
        // State 7 is the change this test uses to trigger the position report.
        manager.mChangeStateListener.onChangeState(7, false);
        // The report arrives from another thread, so the test polls up to 100 times at 20 ms.
        for (int i = 0; i < 100 && api.resumePoint("11111001") == null; i++) {
            Thread.sleep(20);
        }
        assertEquals(1, api.playStarts.get());
        // The stored point is the player's 42000 from the proxy, not the 1000 the record started
        // with.
        assertEquals(Long.valueOf(42000), api.resumePoint("11111001"));
    }
}
