package unnamed;

import android.content.Context;

/**
 * Names the AndroidKeyStore key that signs the RP cookie requests (TokenSigner). The single-login
 * key always has the same alias; the multi-login keys come from MultiCookieStore.KEY_ALIASES.
 */
public final class KeyAliasManager {
    public static final String DEFAULT_ALIAS = "dac_jwt_rsa_key_alias";

    private static KeyAliasManager instance;

    private String alias = DEFAULT_ALIAS;

    private KeyAliasManager() {
    }

    public static synchronized KeyAliasManager getInstance(Context context) {
        if (instance == null) {
            instance = new KeyAliasManager();
        }
        return instance;
    }

    public synchronized String getAlias() {
        return alias;
    }

    /** Goes back to the single-login key. */
    public synchronized void reset() {
        alias = DEFAULT_ALIAS;
    }
}
