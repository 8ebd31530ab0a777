/*
 * Asks a server whether playback may start for a given resume-info URL, then turns the answer into
 * listener callbacks and user-facing error texts. check starts one background task per call. The
 * task posts the URL, turns the HTTP outcome into a Result holding a state code, and onPostExecute
 * routes that state to onSuccess, onSSLError or onError. The mChecking flag is shared between the
 * outer object and its tasks: it is raised in onPreExecute and cleared only after the listener
 * returns, so overlapping checks are refused. The static getters turn the codes delivered to
 * onError into dialog and toast texts.
 */
package com.ixvano.android.danimeapp.player;

import android.content.Context;

import com.ixvano.android.danimeapp.AccessPoint;
import com.ixvano.android.danimeapp.R;
import com.ixvano.android.danimeapp.http.HttpClient;
import com.ixvano.android.danimeapp.log.Log;
import com.ixvano.android.danimeapp.util.HttpUtils;

import java.net.URLDecoder;

import org.json.JSONObject;

import android.os.AsyncTask;
import unnamed.ErrorMessage;
import unnamed.ErrorCategory;
import unnamed.ErrorDomain;
import unnamed.ErrorReason;

public class SimultaneousPlaybackChecker {
    /**
     * check returns this synchronously through onError while a task is still running. None of the
     * three static text getters accept it; they throw for it.
     */
    public static final int ERROR_RUNNING = 9;
    private static final int HTTP_TIMEOUT = 2000;
    /**
     * State codes share one int space with the error codes: 0 is success and 1 to 4 are failures.
     * ERROR_SSL goes out through onSSLError rather than onError.
     */
    private static final int SUCCESS = 0;
    /**
     * Compared with the server's play_flag field, never with a state code, so sharing the value 1
     * with ERROR_MULTIPLE causes no clash.
     */
    private static final int PLAYABLE = 1;
    private static final int ERROR_MULTIPLE = 1;
    private static final int ERROR_TIME_OUT = 2;
    private static final int ERROR_OTHER = 3;
    private static final int ERROR_SSL = 4;

    /**
     * Accepts only ERROR_MULTIPLE, ERROR_TIME_OUT and ERROR_OTHER. ERROR_SSL, ERROR_RUNNING or any
     * other value throws RuntimeException, so callers must filter codes before asking for a
     * message.
     */
    public static String getMsg(final int errorCode) {
        switch (errorCode) {
            case ERROR_MULTIPLE:
                return new ErrorMessage(ErrorDomain.PlayerError, ErrorCategory.MultipleWatchingError
                        , ErrorReason.SimultaneousPlaybackError, R.string.dialog_simultaneous_watching_multiple_message).getText();
            case ERROR_TIME_OUT:
                return new ErrorMessage(ErrorDomain.PlayerError, ErrorCategory.MultipleWatchingError
                        , ErrorReason.TimeOut, R.string.dialog_simultaneous_watching_time_out_message).getText();
            case ERROR_OTHER:
                return new ErrorMessage(ErrorDomain.PlayerError, ErrorCategory.MultipleWatchingError
                        , ErrorReason.Other, R.string.dialog_simultaneous_watching_response_error_message).getText();
            default:
                throw new RuntimeException("invalid param. errorCode=" + errorCode);
        }
    }

    /**
     * Accepts the same three codes as getMsg and returns a string resource id for the dialog title
     * instead of text.
     */
    public static int getTitleId(final int errorCode) {
        switch (errorCode) {
            case ERROR_MULTIPLE:
                return R.string.dialog_simultaneous_watching_multiple_title;
            case ERROR_TIME_OUT:
                return R.string.dialog_simultaneous_watching_time_out_title;
            case ERROR_OTHER:
                return R.string.dialog_simultaneous_watching_response_error_title;
            default:
                throw new RuntimeException("invalid param. errorCode=" + errorCode);
        }
    }

    /**
     * Toast variant of getMsg. For a timeout it uses the TimeOutForToast reason rather than
     * TimeOut, so the reason differs as well as the resource.
     */
    public static String getToastMsg(final int errorCode) {
        switch (errorCode) {
            case ERROR_MULTIPLE:
                return new ErrorMessage(ErrorDomain.PlayerError, ErrorCategory.MultipleWatchingError
                        , ErrorReason.SimultaneousPlaybackError, R.string.toast_simultaneous_watching_multiple_message).getText();
            case ERROR_TIME_OUT:
                return new ErrorMessage(ErrorDomain.PlayerError, ErrorCategory.MultipleWatchingError
                        , ErrorReason.TimeOutForToast, R.string.toast_simultaneous_watching_time_out_message).getText();
            case ERROR_OTHER:
                return new ErrorMessage(ErrorDomain.PlayerError, ErrorCategory.MultipleWatchingError
                        , ErrorReason.Other, R.string.toast_simultaneous_watching_response_error_message).getText();
            default:
                throw new RuntimeException("invalid param. errorCode=" + errorCode);
        }
    }

    private final Context mContext;
    /**
     * True from onPreExecute until after the listener has been called in onPostExecute. A check
     * started from inside a listener callback therefore still sees true and gets ERROR_RUNNING.
     */
    private boolean mChecking;

    public SimultaneousPlaybackChecker(final Context context) {
        mContext = context;
    }

    public void check(final String resumeInfoUrl, final OnCompleteListener listener) {
        // AsyncTask runs onPreExecute inside execute, so the flag is already true when an accepted
        // check returns. A refused call reports ERROR_RUNNING synchronously on the caller's
        // thread.
        if(mChecking){
            listener.onError(ERROR_RUNNING);
        }else{
            checker asyncTask = new checker();
            // Parameters travel as an untyped Object array, and doInBackground relies on this
            // exact order: URL first, listener second.
            asyncTask.execute(resumeInfoUrl, listener);
        }
    }

    public class checker extends AsyncTask {
        String mResumeInfoUrl;
        OnCompleteListener mListener;

        private checker() {
        }

        public class Result {
            int state;
            /**
             * Only meaningful for ERROR_SSL; every other Result keeps 0.
             */
            final int ocspCode;

            public Result(final int state) {
                this.state = state;
                ocspCode = 0;
            }

            public Result(int state, int ocspCode) {
                this.state = state;
                this.ocspCode = ocspCode;
            }
        }

        /**
         * Runs on the background thread. The URL is encoded before being sent as the POST
         * parameter resumeInfoUrl, and the client is limited by HTTP_TIMEOUT.
         */
        private Object request() {
            final HttpClient.Request request = new HttpClient.Request();
            request.addParam("resumeInfoUrl", HttpUtils.encodeUrl(mResumeInfoUrl, true));
            final HttpClient client = new HttpClient(mContext);
            client.setMethod(HttpClient.METHOD_POST);
            client.setTimeout(HTTP_TIMEOUT);
            HttpClient.Response response = client.request(AccessPoint.getUrl(R.id.simultaneous_watching), request);

            if (response.isOK()) {
                try {
                    // The body is URL-decoded as UTF-8 before JSON parsing. For example, a body
                    // that decodes to {"play_flag":1} yields SUCCESS, while {"play_flag":0} yields
                    // ERROR_MULTIPLE.
                    final String bodyText = URLDecoder.decode(response.getBodyText(),"UTF-8");
                    final JSONObject result = new JSONObject(bodyText);
                    final int playFlag = result.getInt("play_flag");
                    if (playFlag == PLAYABLE) {
                        Log.v("play ok.");
                        return new Result(SUCCESS);
                    }
                    Log.w("play ng. play_flag=" + playFlag);
                    return new Result(ERROR_MULTIPLE);
                } catch (Exception e) {
                    Log.w("failed.", e);
                }
            } else {
                // result codes 2 and 1 are both reported as a timeout
                if (response.getResultCode() == HttpClient.RC_TIMEOUT || response.getResultCode() == HttpClient.RC_NETWORK_DISABLED) {
                    return new Result(ERROR_TIME_OUT);
                }
                // Checked after the timeout codes, so a response that matches both reports a
                // timeout. The OCSP code travels with the SSL state.
                if (response.isSSLError()) {
                    return new Result(ERROR_SSL, response.getOcspCode());
                }
            }
            // Reached for non-OK responses that are neither timeout nor SSL, and for OK responses
            // whose body could not be parsed.
            Log.w("response error. statusCode=" + response.getStatusCode() + "resultCode=" + response.getResultCode());
            return new Result(ERROR_OTHER);
        }

        @Override
        public Object doInBackground(final Object... params) {
            // Stores the URL and listener on the task so onPostExecute can use them. The unencoded
            // URL is what onSSLError later receives.
            mResumeInfoUrl = (String) params[0];
            mListener = (OnCompleteListener) params[1];
            return request();
        }

        @Override
        public void onPostExecute(final Object output) {
            // Always a Result, since request is the only thing doInBackground returns.
            final Result result = (Result) output;
            Log.v("thread finish. state=" + result.state + ", ocspCode=" + result.ocspCode);
            if (result.state == SUCCESS) {
                mListener.onSuccess();
            } else if (result.state == ERROR_SSL) {
                mListener.onSSLError(result.ocspCode, this.mResumeInfoUrl);
            } else {
                mListener.onError(result.state);
            }
            mChecking = false;
        }

        @Override
        public void onPreExecute() {
            mChecking = true;
        }
    }

    /**
     * Each accepted check calls exactly one of these methods. onError also receives ERROR_RUNNING
     * for refused calls, a code the static text getters reject.
     */
    public interface OnCompleteListener {
        void onSuccess();
        void onError(int errorCode);
        void onSSLError(int errorCode,String url);
    }
}
