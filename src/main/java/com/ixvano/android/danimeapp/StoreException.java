/*
 * Carries an integer error code and a string minor code inside a thrown exception, and turns them
 * into a dialog for the user. getBuilder takes the title from getTitle and the body from
 * getMessage(Context). It then adds an OK button wired to any listener given at construction, and
 * a Cancel button only for the overwrite confirmation code. Most message bodies are rendered from
 * an ErrorMessage built from a domain, category, reason and string resource. The confirmation text
 * comes straight from resources, and the ERROR_WITH_MESSAGE text comes from the exception's own
 * message.
 */
package com.ixvano.android.danimeapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.ixvano.android.danimeapp.component.DialogBuilder;

import unnamed.ErrorMessage;
import unnamed.ErrorReason;
import unnamed.ErrorCategory;
import unnamed.ErrorDomain;

/**
 * Extends the checked Exception, so any method that throws it must declare it, and callers must
 * catch it or rethrow it.
 */
public class StoreException extends Exception {

    /** 重複ダウンロード確認 */
    public static final int CONFIRM_ALREADY_DOWNLOADED_COMPLETE = 6;

    /** ダウンロード上限オーバー */
    public static final int ERROR_DOWNLOAD_OVER = 1;

    /** ネットワークエラー */
    public static final int ERROR_NETWORK_DISABLED = 2;

    /** SDカード容量不足 */
    public static final int ERROR_SDCARD_FULL = 3;

    /** 再生ファイル無し */
    public static final int ERROR_NOT_FIND_FILE = 4;

    /** ダウンロード重複 */
    public static final int ERROR_ALREADY_DOWNLOADED = 5;

    /** ダウンロードエラー */
    public static final int ERROR_PARSE_DOWNLOAD = 100;

    /**
     * その他エラー.
     * 再生の場合は、mMinorCodeにエラーコードを入れること
     */
    public static final int ERROR_PARSE_OTHER = 101;

    /** メッセージに指定がある場合 */
    public static final int ERROR_WITH_MESSAGE = 200;

    /** サブコードの既定値 */
    public static final String EMPTY_JSON = "0";

    /**
     * These identifiers are held as numeric strings, so they must be compared with equals rather
     * than ==.
     */
    public static final String PARAM_ID_CONTENT_ID = "1";
    public static final String PARAM_ID_TITLE = "2";
    public static final String PARAM_ID_RESUME_POINT = "4";
    public static final String PARAM_ID_RESUME_POINT_LASTUPDATE = "5";
    public static final String PARAM_ID_RESUME_INFO_URL = "6";
    public static final String PARAM_ID_RESUME_INFO_URL_EXPIRATION = "7";
    public static final String PARAM_ID_CAST_CONTENT_URI = "8";
    public static final String PARAM_ID_RESULT_CODE = "9";
    public static final String PARAM_ID_CONTENT_PLAYBACK_INFO = "10";
    public static final String PARAM_ID_MPD_URL = "11";
    public static final String PARAM_ID_ONE_TIME_KEY = "12";
    public static final String PARAM_ID_CUSTOM_DATA_URL = "13";
    public static final String PARAM_ID_LICENSE_URL = "14";
    public static final String PARAM_ID_CONTENT_URLS = "18";
    public static final String PARAM_ID_CAST_CUSTOM_DATA_URL = "19";
    public static final String PARAM_ID_CAST_ONE_TIME_KEY = "20";

    // サブコード　※プロパティの数字は別コードと被っているけれど気にしない
    public static final String DOWNLOAD_ERROR_NOSIGNAL_OR_CONNECTION_TIMEOUT = "100";
    public static final String DOWNLOAD_ERROR_REDIRECT_FAILED = "101";
    public static final String DOWNLOAD_ERROR_UNKNOWN = "102";

    /**
     * Only ERROR_PARSE_OTHER prints a minor code into its text, as "(B" + code + ")", so these
     * strings reach the user only through that code.
     */
    public static final String FIND_NEXT_ERROR_HTTP_CONNECTION = "100";
    public static final String FIND_NEXT_ERROR_RESULT_CODE = "101";
    public static final String FIND_NEXT_ERROR_STATUS_CODE = "102";
    public static final String FIND_NEXT_ERROR_JSON_FORMAT = "103";
    public static final String FIND_NEXT_ERROR_UNKNOWN = "104";


    /**
     * Selects the title, the message and the buttons. A value that matches none of the constants
     * gets default_error_title and a null message.
     */
    private final int mCode;
    /**
     * The one-argument, two-argument and listener constructors set this to EMPTY_JSON. A null
     * passed through the three-argument constructor is appended as the text "null" in the
     * ERROR_PARSE_OTHER message.
     */
    private final String mMinorCode;
    /**
     * Not final, because only the listener constructor assigns it; with any other constructor it
     * stays null and the OK button gets no listener.
     */
    private DialogInterface.OnClickListener mPositiveButtonListener;

    public StoreException(final int code) {
        // The message is null here, so the no-argument getMessage() returns null, which only
        // matters when the code is ERROR_WITH_MESSAGE.
        this(code, null, EMPTY_JSON);
    }

    public StoreException(final int code, final String message) {
        this(code, message, EMPTY_JSON);
    }

    /**
     * The message goes to Exception.getMessage(). The dialog text comes from getMessage(Context)
     * instead, which uses it only for ERROR_WITH_MESSAGE.
     */
    public StoreException(final int code, final String message, final String minorCode) {
        super(message);
        mCode = code;
        mMinorCode = minorCode;
    }

    public StoreException(final int code, DialogInterface.OnClickListener listener) {
        // The delegating this(...) call has to come first in a constructor, so the listener is
        // stored afterwards for the OK button that getBuilder creates.
        this(code, null, EMPTY_JSON);
        mPositiveButtonListener = listener;
    }

    /**
     * エラー内容からタイトル文字列を取得します
     *
     * @return タイトル文字列ＩＤが返ります
     */
    private int getTitle() {
        // ERROR_ALREADY_DOWNLOADED and ERROR_WITH_MESSAGE have no case here and fall to
        // default_error_title. Codes 1, 3 and 100 all share the download error title.
        switch (mCode) {
            case ERROR_DOWNLOAD_OVER:
                return R.string.dialog_title_error_download;

            case ERROR_NETWORK_DISABLED:
                return R.string.dialog_title_error_network;

            case ERROR_SDCARD_FULL:
                return R.string.dialog_title_error_download;

            case ERROR_NOT_FIND_FILE:
                return R.string.dialog_title_error_play;

            case CONFIRM_ALREADY_DOWNLOADED_COMPLETE:
                return R.string.dialog_title_confirm;

            case ERROR_PARSE_DOWNLOAD:
                return R.string.dialog_title_error_download;

            case ERROR_PARSE_OTHER:
                return R.string.dialog_title_error_play;

            default:
                return R.string.default_error_title;
        }
    }

    /**
     * エラーの内容を表示するダイアログビルダーを取得する
     * @return ダイアログビルダーを返します
     */
    public AlertDialog.Builder getBuilder(Context context) {
        // Only the overwrite confirmation adds a Cancel button, with a null listener. Both
        // branches pass getMessage(context) as the body, and it may be null.
        if (CONFIRM_ALREADY_DOWNLOADED_COMPLETE == mCode) {
            return new DialogBuilder(context)
                    .setTitle(getTitle())
                    .setMessage(getMessage(context))
                    .setPositiveButton(R.string.button_ok, mPositiveButtonListener)
                    .setNegativeButton(R.string.button_cancel, null);
        } else {
            return new DialogBuilder(context)
                    .setTitle(getTitle())
                    .setMessage(getMessage(context))
                    .setPositiveButton(R.string.button_ok, mPositiveButtonListener);
        }
    }

    /**
     * エラーCodeを取得します
     *
     * @return エラーCodeを取得します
     */
    public int getCode() {
        return mCode;
    }

    /**
     * エラーメッセージを取得します
     *
     * @return エラーメッセージを返します
     */
    public String getMessage(Context context) {
        String message = null;
        // Returns null for codes without a case, so callers showing the text must allow for null.
        switch (mCode) {
            case ERROR_DOWNLOAD_OVER:
                // toMessage() renders the domain, category, reason and resource id into the text
                // without any Context; the same pattern repeats in each ErrorMessage case below.
                final ErrorMessage downloadOverMessage = new ErrorMessage(ErrorDomain.DownloadError, ErrorCategory.DownloadError, ErrorReason.DownloadLimitError, R.string.toast_message_error_download_over);
                message = downloadOverMessage.toMessage();
                break;

            case ERROR_NETWORK_DISABLED:
                final ErrorMessage networkDisabledMessage = new ErrorMessage(ErrorDomain.PlayerError, ErrorCategory.PlaybackError, ErrorReason.NetworkError, R.string.dialog_message_error_network);
                message = networkDisabledMessage.toMessage();
                break;
            case ERROR_SDCARD_FULL:
                final ErrorMessage sdcardFullMessage = new ErrorMessage(ErrorDomain.DownloadError, ErrorCategory.DownloadError, ErrorReason.InsufficientStorageError, R.string.toast_message_enough_sdcard);
                message = sdcardFullMessage.toMessage();
                break;

            case ERROR_NOT_FIND_FILE:
                final ErrorMessage fileNotFoundMessage = new ErrorMessage(ErrorDomain.PlayerError, ErrorCategory.PlaybackError, ErrorReason.NoContentError, R.string.dialog_message_error_not_found_file);
                message = fileNotFoundMessage.toMessage();
                break;

            case ERROR_ALREADY_DOWNLOADED:
                final ErrorMessage alreadyDownloadedMessage = new ErrorMessage(ErrorDomain.DownloadError, ErrorCategory.DownloadError, ErrorReason.DownloadInProgressError, R.string.toast_error_already_downloaded);
                message = alreadyDownloadedMessage.toMessage();
                break;

            case CONFIRM_ALREADY_DOWNLOADED_COMPLETE:
                // This is the only case that reads the Context, so the context must be non-null
                // for this code.
                message = context.getString(R.string.dialog_message_override_contents);
                break;

            case ERROR_PARSE_DOWNLOAD:
                final ErrorMessage parseDownloadMessage = new ErrorMessage(ErrorDomain.DownloadError, ErrorCategory.DownloadError, ErrorReason.DownloadFailureError, R.string.toast_message_error_format);
                message = parseDownloadMessage.toMessage();
                break;

            case ERROR_PARSE_OTHER:
                final ErrorMessage parseOtherMessage = new ErrorMessage(ErrorDomain.PlayerError, ErrorCategory.PlaybackError, ErrorReason.JsonParseError, R.string.dialog_message_error_launch);
                // For a minor code of "103", the text is the rendered message, then a line break,
                // then "(B103)".
                message = new StringBuilder()
                        .append(parseOtherMessage.toMessage()).append("\n(B")
                        .append(mMinorCode).append(")").toString();
                break;

            case ERROR_WITH_MESSAGE:
                // Calls the no-argument Exception.getMessage(), which returns the message passed
                // to the constructor.
                message = getMessage();
                break;

            default:
                break;
        }
        return message;
    }

    public String getMinorCode() {
        // Returns EMPTY_JSON unless a caller of the three-argument constructor supplied another
        // value.
        return mMinorCode;
    }
}
