/*
 * Declares the two sides of a store screen's view–presenter pairing as interfaces with no code of
 * their own. The view side exposes URL loading, progress and indicator toggles, dialogs, toasts,
 * the download badge and cast controls. The presenter side takes lifecycle calls, footer and
 * header click events, coin and book purchases, download requests, cast state queries and push
 * registration. Each side is meant to be held and called by an implementation of the other. No
 * order among start, restart, stop, suspend and destroy is fixed here, so the callers decide it.
 */
package com.ixvano.android.danimeapp.presentation.store;

import com.ixvano.android.danimeapp.StoreException;
import com.ixvano.android.danimeapp.downloads.download.AnimeDownloadRequestInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

import unnamed.DaniMeError;
import unnamed.UserInfo;

/**
 * ストアの契約
 * ビューとプレゼンターのインターフェースを定義します．
 */
public interface StoreContract {

    /**
     * Operations the presenter may call on the screen; every one is void except isTopStoreView, so
     * results flow back only through presenter calls.
     */
    interface ContractView {
        /**
         * Takes the show or hide choice as a flag, alongside the separate showProgressView and
         * hideProgressView pair that make the same choice without one.
         */
        void setProgress(boolean show);

        void showProgressView();

        void hideProgressView();

        /**
         * Receives a URL to display; loadLaunchUrl below takes no argument, so its starting
         * address is decided by the implementation.
         */
        void loadUrl(String url);

        void loadLaunchUrl();

        /**
         * Declared without parameters, so any refreshed account data after a coin purchase must be
         * obtained by the implementation itself.
         */
        void updateAccountInfoFromPurchaseCoin();

        /**
         * ダウンロードバッジカウント更新
         */
        void updateDownloadBadge();

        /**
         * Receives a token string to hand into the book screen setup; nothing at this level checks
         * the token's format or emptiness.
         */
        void prepareBookActivity(String token);

        /**
         * プログレスサークル更新
         */
        void updateProgressCircle(int current, int max);

        /**
         * シリーズダウンロードダイアログ表示
         */
        void showSeriesDownloadDialog(String contentId);

        /**
         * 上書きダウンロードダイアログ表示
         */
        void showOverwriteDownloadDialog(AnimeDownloadRequestInfo info);

        /**
         * ダウンロードキャンセルダイアログ非表示
         */
        void hideDownloadCancelDialog();

        /**
         * WiFi限定ダウンロード開始ダイアログ表示
         */
        void showWiFiOnlyDownloadStartDialog(String startButtonName, @NotNull Runnable callback);

        /**
         * キャスト利用可否通知
         */
        void notifyCastAvailability(String type);

        /**
         * PurchaseErrorDialog表示
         */
        void showPurchaseErrorDialog(@NotNull String title, @NotNull String message);

        /**
         * Toast表示
         */
        void showToast(String message);

        /**
         * ダイアログ表示
         */
        void showDialog(StoreException e);

        /**
         * 履歴クリア
         */
        void clearHistory();

        /**
         * プログレスインジケータ表示
         */
        void showIndicator();

        /**
         * インナーインジケータ表示
         */
        void showInnerIndicator();

        /**
         * プログレスインジケータ非表示
         */
        void hideIndicator();

        /**
         * インナーインジケータ非表示
         */
        void hideInnerIndicator();

        /**
         * 軽量化プログレスインジケータ表示
         */
        void showLightIndicator();

        /**
         * Cast Mini Controller非表示
         */
        void hideCastMiniController();

        /**
         * CAST アイコン非表示
         */
        void hideCastIcon();

        /**
         * 復元完了ダイアログ
         */
        void showRestoreSuccessDialog(String decodeUrl);

        /**
         * 書籍エラーダイアログ表示
         */
        void showBookErrorDialog(DaniMeError error);

        /**
         * ストアのトップ画面表示中かどうか
         */
        boolean isTopStoreView();
    }

    /**
     * Operations the screen may call on its presenter, spanning lifecycle, analytics events,
     * purchases, downloads, cast and push handling.
     */
    interface Presenter {

        /**
         * プレゼンター開始
         */
        void start();

        /**
         * プレゼンター再始動
         */
        void restart();

        /**
         * プレゼンター中断
         */
        void stop();

        /**
         * The sendFAClick methods through sendFAClickHeaderSearch each report one footer or header
         * tap; only the footer menu variant carries a message string.
         */
        void sendFAClickFooterHome();

        void sendFAClickFooterBook();

        void sendFAClickFooterMenu(String msg);

        void sendFAClickFooterMyPage();

        void sendFAClickFooterEcSite();

        void sendFAClickHeaderBack();

        void sendFAClickHeaderSearch();

        /**
         * Takes the coin token as a string; purchaseBook below takes nothing, so what it buys must
         * come from presenter state.
         */
        void purchaseCoin(String coinToken);

        void purchaseBook();

        /**
         * suspend, subscribe and destroy sit beside start, restart and stop, and the interface
         * states no required order between them.
         */
        void suspend();

        void subscribe();

        void destroy();

        /**
         * GNavに表示させるための情報
         * @return GNAV情報
         */
        UserInfo notifyGlobalNavigationInfo(int currentScreenId, int storeViewMode, String authToken);

        /**
         * ユーザー情報更新
         */
        void updateUserInfo(int currentScreenId, WeakReference<UserInfo.DeleteDialogListener> listenerRef);

        /**
         * コンテンツを開く
         */
        void openContent(String contentId, String storeId);

        /**
         * 状態に応じて決定したキャストデバイスIDを取得する
         *
         * @return キャストデバイスID
         */
        String getDecidedCastDeviceIdByState();

        /**
         * キャストを利用できるかどうか
         *
         * @return キャストを利用できるかどうか
         */
        boolean isCastAvailable();

        /**
         * mini controllerの表示可能性
         *
         * @return mini controllerの表示可能性
         */
        boolean canVisibleMiniController();

        /**
         * The declared return type is a mutable ArrayList of content IDs rather than a read-only
         * list.
         */
        ArrayList<String> getOldContentIdList();

        /**
         * Answers per series ID whether downloaded contents need an update, returning a plain
         * boolean with no reason attached.
         */
        boolean isDownloadContentsNeedUpdate(String seriesId);

        /**
         * ダウンロード情報要求
         */
        void requestDownloadInfo(ArrayList<String> downloadedContentIds);

        /**
         * 上書きダウンロードリクエスト処理
         */
        void requestOverwriteDownload(AnimeDownloadRequestInfo downloadRequestInfo);

        /**
         * シリーズダウンロードリクエスト処理
         */
        void requestSeriesDownload(String seriesId);

        /**
         * ダウンロード要求
         *
         * @param contentId リクエストするコンテンツID
         */
        void requestDownload(String contentId);

        /**
         * UUIDを通知
         */
        void notifyUUID();

        /**
         * 購読プランリストアを行う際に叩くメソッド
         */
        void restoreSubscribe();

        /**
         * シリーズダウンロード開始可否確認
         */
        void checkCanStartSeriesDownload(String contentId);

        /**
         * 読み込み中のダウンロードをキャンセル
         */
        void cancelReadingDownload();

        /**
         * プッシュ同意状態登録の再送
         */
        void resendRegisterPushAgreementState();

        /**
         * APLプッシュ要求の実行
         */
        void triggerAPLPushRequest();
        /**
         * ビューア起動中フラグクリア
         */
        void clearIsLaunchingViewer();

        /**
         * 書籍強制ダウンロードのFA送信
         * @param bookId BookID
         */
        void sendFAForceBookDownload(String bookId);

        /**
         * データDLファイル削除
         */
        void removeDataDLFile();

        /**
         * ダウンロード完了通知済みフラグ更新
         */
        void saveNotifiedDownloadInfo(boolean isNotified);

        /**
         * Declared without arguments, so the device to reconnect to must be chosen from state the
         * presenter already holds.
         */
        void reconnectCast();
    }
}
