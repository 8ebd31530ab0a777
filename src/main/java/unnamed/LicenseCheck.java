package unnamed;

import jp.co.ralbedor.android.cypherdrm.CypherDrmManager;

/**
 * Whether the DRM library was set up in this process, so that there is something to reset.
 */
public class LicenseCheck {

    public boolean isActive() {
        return CypherDrmManager.initialized;
    }
}
