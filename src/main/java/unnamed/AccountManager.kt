package unnamed

/**
 * Holds the app's one [UserInfo]: the account summary the store screen, the global navigation and
 * billing read. saveUserInfo replaces it (a blank one on logout, the fetched one on login).
 */
class AccountManager private constructor() {
    private var userInfo = UserInfo()

    fun getUserInfo(): UserInfo = userInfo

    fun saveUserInfo(userInfo: UserInfo) {
        this.userInfo = userInfo
    }

    companion object {
        private val instance = AccountManager()

        @JvmStatic
        fun getInstance(): AccountManager = instance
    }
}
