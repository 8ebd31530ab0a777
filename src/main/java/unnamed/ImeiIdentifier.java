/*
 * Supplies the "uuid" identification parameter: the key is fixed and the value comes from
 * ContextUtils.getImei on the application instance.
 */
package unnamed;

import com.ixvano.android.danimeapp.MyApplication;
import com.ixvano.android.danimeapp.log.Log;
import com.ixvano.android.danimeapp.util.ContextUtils;

/**
 * 識別パラメータ「uuid」の値としてImeiを返すクラス
 */
public final class ImeiIdentifier implements Setting {

    private static final String KEY = "uuid";

    @Override
    public String getKey() {
        return KEY;
    }

    @Override
    public String getValue() {
        MyApplication app = MyApplication.getInstance();
        // Without an application instance, an error is logged and the literal NONE is returned.
        if (app == null) {
            Log.e("Application context is null.");
            return "NONE";
        }

        return ContextUtils.getImei(app);
    }
}
