/*
 * Keeps a random UUID in preferences under the key "account_uuid" and creates and saves one the
 * first time it is asked for. Each method builds its own PreferenceHelper from MyApplication, so
 * the object itself holds no state. refreshAccountUuid overwrites the stored value.
 */
package unnamed

import com.ixvano.android.danimeapp.MyApplication
import com.ixvano.android.danimeapp.util.PreferenceHelper
import java.util.UUID

class AccountUuidManager {

    /**
     * アカウントUUIDの保持しているかチェック
     */
    fun hasAccountUuid(): Boolean {
        val preferenceHelper = PreferenceHelper(MyApplication.getInstance())
        // True only when the key exists and its stored string is non-null, so a key that holds
        // null counts as missing.
        return preferenceHelper!!.contains("account_uuid")
                && preferenceHelper.loadString("account_uuid") != null
    }

    /**
     * アカウントUUIDの取得
     */
    fun getAccountUuid(): String {
        val preferenceHelper = PreferenceHelper(MyApplication.getInstance())
        if (!preferenceHelper!!.contains("account_uuid")) {
            //アカウントUUIDまだ空の場合は、新しくUUIDを生成して、保存する
            return createAccountUuid()
        }
        // A missing key and a null value both lead to a new UUID being generated, saved and
        // returned.
        if (preferenceHelper.loadString("account_uuid") == null) {
            //アカウントUUIDまだ空の場合は、新しくUUIDを生成して、保存する
            val uuid = createAccountUuid()
            if (uuid == "") {
                throw ClassCastException("getUUID() failed.")
            }  else {
                return uuid
            }
        } else {
            return preferenceHelper.loadString("account_uuid")!!
        }
    }

    fun refreshAccountUuid() {
        createAccountUuid()
    }

    private fun createAccountUuid(): String {
        //新しくUUIDを生成して、保存する
        var uuid: String = UUID.randomUUID().toString()
        val preferenceHelper = PreferenceHelper(MyApplication.getInstance())
        preferenceHelper.save("account_uuid", uuid)

        return uuid
    }
}
