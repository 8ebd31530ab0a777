package unnamed

/**
 * Gives the screens the current [UserInfo], the one [AccountManager] holds.
 */
class CategoryProvider private constructor() {
    val userInfo: UserInfo
        get() = AccountManager.getInstance().getUserInfo()

    companion object {
        private val instance = CategoryProvider()

        fun getInstance(): CategoryProvider = instance
    }
}
