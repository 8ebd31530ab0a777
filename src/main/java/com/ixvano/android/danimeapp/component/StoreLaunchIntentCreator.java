/*
 * Decides which intent opens StoreActivity at launch and hands it to the Listener. Without Play
 * Services, the launching intent's data is used directly. Otherwise a link on the OneLink host is
 * resolved through the advertisement manager's asynchronous fetch, and other links pass straight
 * through. The result may arrive inside the constructor or later from the fetch callback.
 */
package com.ixvano.android.danimeapp.component;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.ixvano.android.danimeapp.MyApplication;
import com.ixvano.android.danimeapp.activity.StoreActivity;
import com.ixvano.android.danimeapp.cast.CastUtils;
import com.ixvano.android.danimeapp.log.Log;

import kotlin.Unit;

public class StoreLaunchIntentCreator {
    private static final String LAUNCH_FROM_SCHEME = "scheme";
    public static final String LAUNCH_FROM_MAIN = "launch";

    public interface Listener {
        void onCreate(Intent intent);
    }

    /**
     * All work starts in the constructor, so the listener can be called before the constructor
     * returns.
     */
    public StoreLaunchIntentCreator(Activity activity, Listener finishListener) {
        if (CastUtils.getPlayServicesStatus(activity) != ConnectionResult.SUCCESS) {
            finishListener.onCreate(createStoreLaunchIntent(activity, activity.getIntent().getData()));
        } else {
            fetchDeepLinkUri(activity, finishListener);
        }
    }

    private Intent createStoreLaunchIntent(Activity activity, Uri deepLinkUri) {
        // Ignore the deep link when relaunched from the recent apps list
        if ((activity.getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) > 0) {
            deepLinkUri = null;
        }
        // A "danimestore" link gives "scheme", and a link with another scheme leaves from null. No
        // link, or a link with no scheme, gives "launch".
        String from = null;
        if (deepLinkUri != null && deepLinkUri.getScheme() != null) {
            if (deepLinkUri.getScheme().equals("danimestore")) {
                from = LAUNCH_FROM_SCHEME;
            }
        } else {
            from = LAUNCH_FROM_MAIN;
        }

        Intent intent = new Intent(activity, StoreActivity.class);
        // The url extra is null when there is no link.
        intent.putExtra("url", deepLinkUri != null ? deepLinkUri.toString() : null);
        intent.putExtra("from", from);
        return intent;
    }

    private void fetchDeepLinkUri(Activity activity, Listener finishListener) {
        Uri deepLink = activity.getIntent().getData();

        // Only this exact host goes through OneLink resolution; any other link is used as is.
        if (deepLink != null && deepLink.getHost() != null && deepLink.getHost().equals("animestore.onelink.me")) {
            Log.v("launched from OneLink.");
            handleOneLink(activity, finishListener);

        } else {
            Log.i("Not a OneLink, proceeding with default.");
            finishListener.onCreate(createStoreLaunchIntent(activity, activity.getIntent().getData()));
        }
    }

    private void handleOneLink(Activity activity, Listener finishListener) {
        MyApplication.getInstance().getAdvertisementManager().fetchDeepLink(uri -> {
            // An empty resolved link falls back to the launching intent's data.
            if (!TextUtils.isEmpty(uri.toString())) {
                Log.v("start OneLink: " + uri);

                finishListener.onCreate(createStoreLaunchIntent(activity, uri));

            } else {
                finishListener.onCreate(createStoreLaunchIntent(activity, activity.getIntent().getData()));
            }
            // The callback is a Kotlin function type and must return Unit.
            return Unit.INSTANCE;
        });
    }
}
