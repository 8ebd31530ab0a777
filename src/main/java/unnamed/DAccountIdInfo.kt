package unnamed

import com.ixvano.android.danimeapp.AccessPoint
import com.ixvano.android.danimeapp.R

/**
 * The user's d-account id as the global navigation shows it; null when unknown.
 */
class DAccountIdInfo(val accountId: String?) {

    companion object {
        /** A SUBNORMAL answer (no id) gives an info with a null id. */
        fun fetch(successCallback: (DAccountIdInfo?) -> Unit, errorCallback: (DaniMeError) -> Unit) {
            DAccountId.requestDAccountId(
                AccessPoint.getUrl(R.id.url_daccount_info),
                { dAccountId -> successCallback(DAccountIdInfo(dAccountId?.daccountID)) },
                errorCallback
            )
        }
    }
}
