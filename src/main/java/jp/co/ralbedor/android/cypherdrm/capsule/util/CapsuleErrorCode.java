package jp.co.ralbedor.android.cypherdrm.capsule.util;

import java.util.ResourceBundle;

/**
 * Capsule関連エラーコード
 * <br>
 */
public class CapsuleErrorCode{	
    private static final String MESSAGES_PROPERTIES = "cgmessages";
    /**
     * This defaults to 0, which callers treat as success, for example openReader when it checks
     * getCode() != 0.
     */
    private int _code;

    /**
     * エラーコードから、取得できるエラーメッセージ文字列を取得
     * @return エラーメッセージ文字列
     */
    public String getMessageString(){
        return getMessageString(_code);
    }

    private static native String getErrCodeString(int code);

    /**
     * エラーコードから、取得できるエラーメッセージ文字列を取得 (static)
     * @param code エラーコード
     * @return エラーメッセージ文字列
     */
    public static String getMessageString(int code){
        final ResourceBundle resourceBundle = ResourceBundle.getBundle(MESSAGES_PROPERTIES);
        // Native code maps the code to a bundle key. getBundle and getString throw
        // MissingResourceException when the bundle or the key is absent.
        return resourceBundle.getString(getErrCodeString(code));

    }

    /**
     * エラーコード取得
     * @return エラーコード
     */
    public int getCode(){
        return _code;
    }

    /**
     * エラーコードセット
     * @param code エラーコード
     */
    public void setCode(int code){
        _code = code;
    }
}
