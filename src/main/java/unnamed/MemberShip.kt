package unnamed

/**
 * The user's standing as the global navigation shows it (see [UserInfo.resolveMemberShip]).
 */
enum class MemberShip(val label: String) {
    MEMBER("member"),
    NONMEMBER("nonmember"),
    NOLOGIN("nologin")
}
