/*
 * Keeps one int member type in a private preferences file and classifies it with predicates; the
 * isCurrent helpers read the saved value and hand it to the matching predicate, so they follow
 * whatever saveMemberType last stored.
 */
package com.ixvano.android.danimeapp.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The member type that the store pages report (changeMemberType4Status), kept in the preferences.
 * 0: not logged in, 1: logged in without the anime membership, 2: anime member.
 */
public final class MemberTypeUtil {

    private static final String PREFERENCE_NAME = "member_type";
    private static final String KEY_MEMBER_TYPE = "memberType";

    private static final int NOT_LOGIN = 0;
    private static final int NO_ANIME_MEMBER = 1;
    private static final int ANIME_MEMBER = 2;

    private MemberTypeUtil() {
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    public static int getMemberType(Context context) {
        // Returns 0 (not logged in) until a value has been saved.
        return preferences(context).getInt(KEY_MEMBER_TYPE, NOT_LOGIN);
    }

    public static void saveMemberType(Context context, int memberType) {
        // apply() writes to disk asynchronously, but later reads in this process see the new value
        // at once.
        preferences(context).edit().putInt(KEY_MEMBER_TYPE, memberType).apply();
    }

    /**
     * Accepts only 0 to 2: for example, 3 or -1 gives true. saveMemberType does not call this, so
     * callers must check before saving.
     */
    public static boolean isOutOfRange(int memberType) {
        return memberType < NOT_LOGIN || memberType > ANIME_MEMBER;
    }

    public static boolean isLoginMemberType(int memberType) {
        // Both 1 and 2 count as logged in; only 0 does not.
        return memberType == NO_ANIME_MEMBER || memberType == ANIME_MEMBER;
    }

    public static boolean isAnimeMemberType(int memberType) {
        return memberType == ANIME_MEMBER;
    }

    public static boolean isNoAnimeMemberType(int memberType) {
        return memberType == NO_ANIME_MEMBER;
    }

    public static boolean isCurrentMemberTypeLoginMember(Context context) {
        return isLoginMemberType(getMemberType(context));
    }

    public static boolean isCurrentMemberTypeAnimeMemberType(Context context) {
        return isAnimeMemberType(getMemberType(context));
    }

    public static boolean isCurrentMemberTypeNoAnimeMemberType(Context context) {
        return isNoAnimeMemberType(getMemberType(context));
    }
}
