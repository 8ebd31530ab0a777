/*
 * Keeps several stored entries in a private SharedPreferences file and picks free key aliases for
 * new ones. Entries are saved as preference keys numbered by slot, alongside a count. loadEntries
 * rebuilds them under the store's lock into a map keyed by id, skipping incomplete slots.
 * findFreeAlias takes those entries' labels and returns the first unused name from a fixed list of
 * 22. getInstance hands out one shared instance held only weakly, so a new one is built once the
 * old one has been collected.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

public class MultiCookieStore {
    public static final String TAG = "ml0";

    /**
     * findFreeAlias scans this array from first to last, so the lowest-numbered free alias is
     * always chosen.
     */
    public static final String[] KEY_ALIASES = {
            "dac_jwt_rsa_key_alias_multi_1",
            "dac_jwt_rsa_key_alias_multi_2",
            "dac_jwt_rsa_key_alias_multi_3",
            "dac_jwt_rsa_key_alias_multi_4",
            "dac_jwt_rsa_key_alias_multi_5",
            "dac_jwt_rsa_key_alias_multi_6",
            "dac_jwt_rsa_key_alias_multi_7",
            "dac_jwt_rsa_key_alias_multi_8",
            "dac_jwt_rsa_key_alias_multi_9",
            "dac_jwt_rsa_key_alias_multi_10",
            "dac_jwt_rsa_key_alias_multi_11",
            "dac_jwt_rsa_key_alias_multi_12",
            "dac_jwt_rsa_key_alias_multi_13",
            "dac_jwt_rsa_key_alias_multi_14",
            "dac_jwt_rsa_key_alias_multi_15",
            "dac_jwt_rsa_key_alias_multi_16",
            "dac_jwt_rsa_key_alias_multi_17",
            "dac_jwt_rsa_key_alias_multi_18",
            "dac_jwt_rsa_key_alias_multi_19",
            "dac_jwt_rsa_key_alias_multi_20",
            "dac_jwt_rsa_key_alias_multi_21",
            "dac_jwt_rsa_key_alias_multi_22"
    };

    /**
     * Starts with an empty WeakReference, so get() on it never returns null; only its referent
     * can. The instance stays shared while something else references it.
     */
    public static final AtomicReference<WeakReference<MultiCookieStore>> instanceRef =
            new AtomicReference<>(new WeakReference<MultiCookieStore>(null));

    public final SharedPreferences prefs;
    public final ReentrantLock lock;

    public static MultiCookieStore getInstance(Context context) {
        MultiCookieStore instance = instanceRef.get().get();
        if (instance == null) {
            instance = new MultiCookieStore(context.getApplicationContext());
            instanceRef.set(new WeakReference<>(instance));
        }

        return instance;
    }

    public MultiCookieStore(Context context) {
        AppLogger.logConstructor(TAG, BrowserUtils.getCurrentMethodName(), this);
        this.prefs = context.getSharedPreferences(
                "dac_inf", Context.MODE_PRIVATE);
        // Guards the slot reads in loadEntries so the count and the slots are read together.
        this.lock = new ReentrantLock();
    }

    /**
     * Returns the first key alias that is neither used by a stored entry nor equal to {@code alias},
     * or an empty string when all aliases are taken.
     */
    public String findFreeAlias(String alias) {
        AppLogger.logMethodStartWithArgs(TAG, BrowserUtils.getCurrentMethodName(), this, alias);
        Map<String, KeyedLabel> entries =
                loadEntries();
        ArrayList<String> aliases = new ArrayList<>();
        // Collects the stored label of each valid entry; these labels mark the aliases already in
        // use.
        for (Map.Entry<String, KeyedLabel> entry : entries.entrySet()) {
            aliases.add(entry.getValue().getLabel());
        }
        // A null or empty alias reserves nothing.
        if (!TextUtils.isEmpty(alias)) {
            aliases.add(alias);
        }
        // If stored labels end in _1 and _2 and alias ends in _3, the loop returns the one ending
        // in _4; with all 22 taken, the result stays empty.
        String result = "";
        for (String candidate : KEY_ALIASES) {
            if (!aliases.contains(candidate)) {
                result = candidate;
                break;
            }
        }
        AppLogger.logMethodEndWithResult(TAG, BrowserUtils.getCurrentMethodName(), this, result);
        return result;
    }

    public final Map<String, KeyedLabel> loadEntries() {
        AppLogger.logMethodStart(TAG, BrowserUtils.getCurrentMethodName(), this);
        Map<String, KeyedLabel> result =
                new HashMap<>();
        lock.lock();
        try {
            // Slots 0 to number-1 are read; with no stored count the loop does not run and the map
            // is empty.
            int number = prefs.getInt("rp_cookie_multi_number", 0);

            for (int i = 0; i < number; i++) {
                String id = prefs.getString("rp_cookie_multi_id_" + i, "");
                // A slot without an id is skipped rather than ending the loop, so gaps between
                // slots are allowed.
                if (TextUtils.isEmpty(id)) {
                    continue;
                }
                String rpOtp = prefs.getString("rp_cookie_multi_rp_otp_" + i, "");
                String rpAuthState = prefs.getString("rp_cookie_multi_rp_auth_state_" + i, "");
                String label = prefs.getString("rp_cookie_multi_alias_" + i, "");
                // All three values must be present, or the slot is ignored; when two slots share
                // an id, the later one replaces the earlier in the map.
                if (TextUtils.isEmpty(rpOtp) || TextUtils.isEmpty(rpAuthState)
                        || TextUtils.isEmpty(label)) {
                    continue;
                }
                KeyedLabel keyedLabel =
                        new KeyedLabel(rpOtp, rpAuthState, label);
                result.put(id, keyedLabel);
            }
        } finally {
            // Unlocking in finally releases the lock even when a preference read throws.
            lock.unlock();
        }
        AppLogger.logMethodEnd(TAG, BrowserUtils.getCurrentMethodName(), this);
        return result;
    }

}
