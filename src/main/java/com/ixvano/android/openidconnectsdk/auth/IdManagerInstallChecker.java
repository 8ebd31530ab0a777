/*
 * Identifies which build of one fixed package is installed. It hashes the package's signing
 * certificates with SHA-256 and matches the hex digest against three known values. For the third
 * value, the type is instead decided from the version name. Each install-state method runs that
 * type lookup and then applies its own pair of minimum version codes, one for PRE_INSTALLED and
 * one for CF. Failures are logged rather than thrown and surface as null, -1 or NOT_INSTALLED.
 */
package com.ixvano.android.openidconnectsdk.auth;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import unnamed.AppLogger;

public abstract class IdManagerInstallChecker {

    public static final String TAG = "i";

    /**
     * Concatenates the bytes of every signer certificate in array order and hashes them as one
     * SHA-256 input. It returns 64 uppercase hex characters, or null when no signatures are found
     * or hashing fails.
     */
    public static String getAppSignatureHash(Context context, String packageName) {

        try {
            Signature[] signatures = getPackageSignatures(context, packageName);

            if ((signatures != null) && (signatures.length != 0)) { // Signature[] can be null

                ByteArrayOutputStream bout = new ByteArrayOutputStream();

                for (Signature sign : signatures) {
                    bout.write(sign.toByteArray());
                }

                byte[] buf = bout.toByteArray();
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                digest.update(buf, 0, buf.length);

                byte[] hash = digest.digest();

                // Each byte becomes two uppercase hex digits through %02X, so a digest byte 0x0A
                // appends "0A"; 32 digest bytes give 64 characters.
                String hexstr = "";
                for (byte val : hash) {
                    hexstr += (String.format("%02X", val));
                }

                return hexstr;

            } else {
                AppLogger.logError("Failed to getAppSignature");
            }

        } catch (NoSuchAlgorithmException e) {
            AppLogger.logException(e, "Failed to getAppSignature");
        } catch (IOException e) {
            AppLogger.logException(e, "Failed to getAppSignature");
        }

        return null;
    }

    /**
     * Returns NOT_INSTALLED when the hash is null or matches none of the three known values.
     */
    public static IdAppType getIdAppType(Context context) {
        String curCarrierSig = getAppSignatureHash(context,
                "com.ixvano.android.idmanager"
        );

        if (curCarrierSig == null) {
            return IdAppType.NOT_INSTALLED;
        }

        // equalsIgnoreCase is needed because the computed hash is uppercase while these constants
        // are lowercase.
        if (curCarrierSig.equalsIgnoreCase(
                "32d11f653567d12134eff62dd584d0201531acd2ff56ebe42a4f814bbbe8b4d9"
        )) {
            return IdAppType.PRE_INSTALLED;

        } else if (curCarrierSig.equalsIgnoreCase(
                "373725eda6c664b315d892faa35a26f38dd7e89d644775a1f7d4c96c51fbf60e"
        )) {
            return IdAppType.CF;

        } else if (curCarrierSig.equalsIgnoreCase(
                "183ca68e27a2222fde2d463de7a16da3fcf1da808dfc42de1326c8f63f6194d3"
        )) {
            // For this signer the digest alone does not fix the type; the version name decides it,
            // and an empty or missing name gives NOT_INSTALLED.
            String versionName = getPackageVersionName(
                    context, "com.ixvano.android.idmanager"
            );

            if (TextUtils.isEmpty(versionName)) {
                return IdAppType.NOT_INSTALLED;
            }

            // Example: "1.2.30" splits into [1, 2, 30], and the third part starts with 3, so CF;
            // "1.2.5" gives PRE_INSTALLED; "1.2" has only two parts and gives NOT_INSTALLED.
            String[] versionParts = versionName.split("\\.");

            if (versionParts.length < 3) {
                AppLogger.logError("Failed to get versionparts");
                return IdAppType.NOT_INSTALLED;
            }

            // Only the leading character of the third part is checked, so "3", "30" and "3a" all
            // match.
            if (versionParts[2].startsWith("3")) {
                return IdAppType.CF;

            } else {
                return IdAppType.PRE_INSTALLED;
            }
        }

        return IdAppType.NOT_INSTALLED;
    }

    /**
     * Requires a version code of at least 66100 for PRE_INSTALLED and at least 1072100 for CF. For
     * example, a CF build with code 1072099 returns NEEDUPDATE, and one with code 1072100 returns
     * INSTALLED.
     */
    public static InstallState getInstallState(Context context) {
        IdAppType appType = getIdAppType(context);

        if (appType == IdAppType.NOT_INSTALLED) {
            return InstallState.NOT_INSTALLED;
        }

        // A failed lookup returns -1, which is below both thresholds and so yields NEEDUPDATE.
        long version = getPackageVersionCode(
                context, "com.ixvano.android.idmanager"
        );

        if (appType == IdAppType.PRE_INSTALLED) {
            if (version < 66100L) {
                return InstallState.NEEDUPDATE;
            }

        } else if (appType == IdAppType.CF) {
            if (version < 1072100L) {
                return InstallState.NEEDUPDATE;
            }
        }

        return InstallState.INSTALLED;
    }

    /**
     * Starts at NOT_INSTALLED and only moves upward. It becomes NEEDUPDATE once a type is
     * recognised, then INSTALLED when the code reaches 82100 for PRE_INSTALLED or 1088100 for CF.
     */
    public static InstallState getInstallStateWithDontAskAgain(Context context) {
        AppLogger.logMethodStart(TAG, "getIdAppInstallStateWithDontAskAgain", context);
        InstallState res = InstallState.NOT_INSTALLED;

        IdAppType appType = getIdAppType(context);
        if (appType != IdAppType.NOT_INSTALLED) {
            res = InstallState.NEEDUPDATE;

            long version = getPackageVersionCode(
                    context, "com.ixvano.android.idmanager"
            );

            if (appType == IdAppType.PRE_INSTALLED) {
                if (version >= 82100L) {
                    res = InstallState.INSTALLED;
                }

            } else if (appType == IdAppType.CF) {
                if (version >= 1088100L) {
                    res = InstallState.INSTALLED;
                }
            }
        }

        AppLogger.logMethodEndWithResult(TAG, "getIdAppInstallStateWithDontAskAgain", null, res);
        return res;
    }

    /**
     * Ignores version codes entirely: any recognised signer counts as INSTALLED.
     */
    public static InstallState getInstallStateSimple(Context context) {
        return ((getIdAppType(context)) == IdAppType.NOT_INSTALLED) ?
                InstallState.NOT_INSTALLED : InstallState.INSTALLED;
    }


    /**
     * Returns -1 for an empty package name, a null context, or any lookup failure such as a
     * missing package.
     */
    public static long getPackageVersionCode(Context context, String packageName) {
        long result = -1;

        if (TextUtils.isEmpty(packageName)) {
            return result;
        }

        if (context == null) {
            return result;
        }

        try {
            PackageInfo packageInfo;

            // API 33 and later use the PackageInfoFlags overload; older levels pass the int flags.
            if (Build.VERSION.SDK_INT >= 33) {
                packageInfo = context.getPackageManager()
                        .getPackageInfo(
                                packageName,
                                PackageManager.PackageInfoFlags.of(PackageManager.GET_META_DATA)
                        );

            } else {
                final int flags = PackageManager.GET_META_DATA;
                packageInfo = context.getPackageManager().getPackageInfo(packageName, flags);
            }

            // getLongVersionCode exists only from API 28, so older levels read the int versionCode
            // field.
            result = (Build.VERSION.SDK_INT >= 28) ?
                    packageInfo.getLongVersionCode() :
                    packageInfo.versionCode;

        } catch (Exception e) {
            AppLogger.logException(e, "Failed to getPackageVersionCode");
        }
        return result;
    }

    /**
     * Looks up the package the same way as getPackageVersionCode but returns versionName. The
     * result is null for an empty name, a null context or a failed lookup, and a package can also
     * declare no version name.
     */
    public static String getPackageVersionName(Context context, String packageName) {
        String result = null;

        if (TextUtils.isEmpty(packageName)) {
            return null;
        }

        if (context == null) {
            return null;
        }

        try {
            PackageInfo packageInfo;

            if (Build.VERSION.SDK_INT >= 33) {
                packageInfo = context.getPackageManager()
                        .getPackageInfo(
                                packageName,
                                PackageManager.PackageInfoFlags.of(PackageManager.GET_META_DATA)
                        );

            } else {
                final int flags = PackageManager.GET_META_DATA;
                packageInfo = context.getPackageManager().getPackageInfo(
                        packageName, flags);
            }

            result = packageInfo.versionName;

        } catch (Exception e) {
            AppLogger.logException(e, "Failed to getPackageVersionName");
        }
        return result;
    }

    /**
     * Returns null rather than an empty array whenever no signer is found, so callers need only a
     * null check. On API 28 and later it reads signers from SigningInfo, otherwise the legacy
     * signatures field.
     */
    public static Signature[] getPackageSignatures(Context context, String packageName) {

        PackageInfo packageInfo;

        Signature[] signatures = null;

        try {

            if (Build.VERSION.SDK_INT >= 28) {

                if (Build.VERSION.SDK_INT >= 33) {
                    packageInfo = context.getPackageManager().getPackageInfo(
                            packageName,
                            PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES)
                    );

                } else {
                    packageInfo = context.getPackageManager().getPackageInfo(
                            packageName,
                            PackageManager.GET_SIGNING_CERTIFICATES
                    );
                }

                if (packageInfo == null) {
                    return signatures;
                }

                SigningInfo signingInfo = packageInfo.signingInfo;

                if (signingInfo == null) {
                    return signatures;
                }

                // getApkContentsSigners returns the signers of the current APK contents, not
                // earlier keys from a rotation history.
                Signature[] signers = signingInfo.getApkContentsSigners();

                if ((signers != null) && (signers.length > 0)) {
                    signatures = signers;
                }

            } else {
                packageInfo = context.getPackageManager().getPackageInfo(
                        packageName, PackageManager.GET_SIGNATURES
                );

                if ((packageInfo != null)
                        && (packageInfo.signatures != null)
                        && (packageInfo.signatures.length > 0)) {

                    signatures = packageInfo.signatures;
                }
            }

        } catch (PackageManager.NameNotFoundException e) {
            AppLogger.logException(e, "Failed to getSignatures");
        } catch (Exception e) {
            AppLogger.logException(e, "Failed to getSignatures");
        }

        return signatures;
    }

    /**
     * Follows the same steps as getInstallState, with thresholds 80100 for PRE_INSTALLED and
     * 1086100 for CF. Every return path logs the result first.
     */
    public static InstallState checkRpCookieIdSetting(Context context){
        AppLogger.logMethodStartWithArgs(TAG, "getVersionRpCookieIdSettingCheck", null, context);
        InstallState result = null;

        IdAppType appType = getIdAppType(context);
        if (appType == IdAppType.NOT_INSTALLED) {
            result = InstallState.NOT_INSTALLED;
            AppLogger.logMethodEndWithResult(TAG, "getVersionRpCookieIdSettingCheck", null, result);
            return result;
        }

        long version = getPackageVersionCode(
                context, "com.ixvano.android.idmanager"
        );

        if (appType == IdAppType.PRE_INSTALLED) {
            if (version < 80100L) {
                result = InstallState.NEEDUPDATE;
                AppLogger.logMethodEndWithResult(TAG, "getVersionRpCookieIdSettingCheck", null, result);
                return result;
            }

        } else if (appType == IdAppType.CF) {
            if (version < 1086100L) {
                result = InstallState.NEEDUPDATE;
                AppLogger.logMethodEndWithResult(TAG, "getVersionRpCookieIdSettingCheck", null, result);
                return result;
            }
        }

        result = InstallState.INSTALLED;
        AppLogger.logMethodEndWithResult(TAG, "getVersionRpCookieIdSettingCheck", null, result);
        return result;
    }

    /**
     * Follows the same steps as getInstallState, with thresholds 76100 for PRE_INSTALLED and
     * 1082100 for CF; for example, PRE_INSTALLED at exactly 76100 is INSTALLED.
     */
    public static InstallState getInstallStateLegacy(Context context) {
        IdAppType appType = getIdAppType(context);

        if (appType == IdAppType.NOT_INSTALLED) {
            return InstallState.NOT_INSTALLED;
        }

        long version = getPackageVersionCode(
                context, "com.ixvano.android.idmanager"
        );

        if (appType == IdAppType.PRE_INSTALLED) {
            if (version < 76100L) {
                return InstallState.NEEDUPDATE;
            }

        } else if (appType == IdAppType.CF) {
            if (version < 1082100L) {
                return InstallState.NEEDUPDATE;
            }
        }

        return InstallState.INSTALLED;
    }

    /**
     * NEEDUPDATE means a recognised signer whose version code is below the threshold used by the
     * calling method.
     */
    public enum InstallState{
        INSTALLED, NOT_INSTALLED, NEEDUPDATE
    }

    /**
     * NOT_INSTALLED also covers a package whose signature matches no known hash, or whose version
     * name is empty or has fewer than three parts.
     */
    public enum IdAppType {
        PRE_INSTALLED, CF, NOT_INSTALLED
    }
}
