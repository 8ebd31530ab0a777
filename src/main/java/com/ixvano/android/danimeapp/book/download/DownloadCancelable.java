/*
 * Contract for something whose download can be cancelled, optionally with a cause, and which
 * reports the ID of the thing it was created for.
 */
package com.ixvano.android.danimeapp.book.download;

import unnamed.DaniMeError;

/**
 * ダウンロードのキャンセル処理実行可能インターフェースです。
 */
public interface DownloadCancelable {

    /**
     * キャンセル処理です。
     *
     * @param cause エラーに関する情報 キャンセル要因のエラーが無い場合はnullを指定します。
     */

    void cancel(DaniMeError cause);

    /**
     * キャンセル処理に指定したデフォルト引数用実装。
     */
    abstract class DefaultImpls {
        /**
         * Applies the default for cause. When bit 1 of mask is set, cause becomes null, so mask 1
         * cancels with no cause even if one was passed. A non-null o is rejected with
         * UnsupportedOperationException.
         */
        public static void cancel(DownloadCancelable target, DaniMeError cause, int mask, Object o) {
            if (o != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: cancel");
            }
            if ((1 & mask) != 0) cause = null;
            target.cancel(cause);
        }
    }

    /**
     * このDownloadCancelableが生成されるソースとなる物のIDを取得します。
     * @return 対象となるコンテンツID 等
     */
    String getTargetId();
}
