/*
 * Defines the two-way contract between the player screen's presenter and its view. Presenter
 * receives lifecycle events, intents and user actions, and answers playback-state queries.
 * ContractView takes display changes, errors, recommendation panels, auto-skip state and settings.
 * Each side refers to the other only through these interfaces, so any class implementing the
 * methods can stand in.
 */
package com.ixvano.android.danimeapp.presentation.player;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixvano.android.danimeapp.component.VideoView;
import com.ixvano.android.danimeapp.contents.ContentRecord;
import com.ixvano.android.danimeapp.player.autoskip.AutoSkipInfo;
import com.ixvano.android.danimeapp.presentation.BaseView;
import com.ixvano.android.danimeapp.presentation.settings.ContentQuality;
import com.ixvano.android.danimeapp.presentation.settings.QualitySetting;
import com.ixvano.android.danimeapp.presentation.settings.QualitySettingDefinition;
import com.ixvano.android.danimeapp.presentation.settings.SeekTimeSetting;
import com.ixvano.android.danimeapp.presentation.settings.SeekTimeSettingDefinition;
import com.ixvano.android.danimeapp.recommend.AnimeRecommends;
import com.ixvano.android.danimeapp.recommend.animerecommend.AnimeRecommendViewModel;
import com.ixvano.android.danimeapp.recommend.nextanime.AnimeRecommendNextContentViewModel;
import com.ixvano.android.danimeapp.recommend.relatedbook.AnimeRelatedBookViewModel;

public interface PlayerContract {
    interface Presenter {
        /**
         * The two onCreate overloads differ only in the second parameter type, a Bundle or an
         * Intent, so a null second argument must be cast to pick one.
         */
        void onCreate(VideoView videoView, Bundle savedInstanceState);

        void onCreate(VideoView videoView, Intent newIntent);

        void start();

        void onStart();

        void onRestart();

        void onResume();

        void onPause();

        void onStop();

        void onDestroy();

        void onNewIntent(Intent intent);

        void onSaveInstanceState(Bundle outState);

        void showSettingDialog();

        int getDuration();

        int getCurrentPosition();

        String getTitle();

        void seekTo(int msec);

        /**
         * 前の再生位置から指定された秒数だけ前に巻き戻す
         */
        int seekRewind();

        /**
         * 前の再生位置から指定された秒数だけ先に早送りする
         */
        int seekForward();

        void pause();

        boolean isPlaying();

        /**
         * The state queries from isInitializeState to isInPlaybackState are separate booleans, and
         * the contract does not say which may be true together.
         */
        boolean isInitializeState();

        boolean isStopped();

        boolean isCompleted();

        boolean isIdle();

        boolean isPreparing();

        boolean isPause();

        boolean isError();

        boolean isSeeking();

        boolean isInPlaybackState();

        /**
         * Takes a quality as a plain int, while getContentQuality returns a ContentQuality object.
         */
        void changeQuality(int quality);

        ContentQuality getContentQuality();

        void forceUpdatePlaybackControls();

        /**
         * None of the sendFA methods take arguments, so an implementation must find every event
         * detail itself.
         */
        void sendFASeek();

        void sendFAClickPlay();

        void sendFAClickPrevious();

        void sendFAClickNext();

        void sendFAClickFavorite();

        void sendFAClickSettings();

        void sendFAClickTwitter();

        boolean needsSeekTop();
        void changeFavorite();

        /**
         * Takes the same SeekTimeSettingDefinition type as the view's setRewindButtonImageResource
         * and setFastForwardButtonImageResource.
         */
        void changeRewindSeekTime(SeekTimeSettingDefinition share);

        void changeFastforwardSeekTime(SeekTimeSettingDefinition share);

        void tweet();

        void startNext(boolean isByRecommend);

        void restart(boolean seek);
    }

    /**
     * Extends BaseView, so implementers must also provide its methods.
     */
    interface ContractView extends BaseView {
        void onChangeState(int state, ContentRecord record);

        void setExternalProgress(ProgressBar progressBar, TextView textView);

        void setInternalProgress();

        void showSurfaceView();

        void showControlBaseView();

        void showDisplayInfo();

        void showCompleteView();

        void showPlayError(String message);

        void showPlayErrorWithoutCode();

        void showNetworkError();

        void showLicenseError(String errorResultCode, String infoMessage);

        void showRecommendView(AnimeRecommendViewModel topRecommendedList);

        void showRecommendNextContentView(AnimeRecommendNextContentViewModel nextContent);

        /**
         * showError has four overloads told apart only by parameter types: four ints, (int,
         * String, int), (int, String, String, int) and (int, String). The argument types alone
         * pick the variant, so a new overload must not repeat any of these signatures.
         */
        void showError(int errorDomain, int errorCategory, int errorReason, int errorDetail);

        /**
         * Its int and String parameters match the types returned by
         * SimultaneousPlaybackChecker.getTitleId and getMsg.
         */
        void showError(int titleId, String message, int errorDetail);

        /**
         * 同時視聴エラーダイアログ表示
         *
         * @param errorCode   取得結果
         * @param title       title
         * @param errorDetail エラーメッセージ詳細
         */
        void showError(int errorCode, String title, String errorDetail, int detail);

        void setTitle(String title);

        void setKeepScreen(boolean add);

        boolean isShowingErrorDialog();

        boolean canStartMonitoring();

        void setProgressByControlEvent(int position);

        void playerBackPressed();

        void preStart();

        void refresh();

        void onCastStateChanged(int state);

        boolean isMultiWindow();

        void onOrientationChanged();

        boolean playerIsInPictureInPictureMode();

        void navigateToLauncherTask();

        void hideSurfaceView();

        void onBufferingUpdate(int percent);

        void onBufferingChanged(boolean isBuffering, int bufferSize);

        void onSeekComplete();

        void showExternalView(String url);

        void showInternalView();

        void showNoContentError();

        void changeFavorite(boolean isFavorite);

        /**
         * Recommendation panels come in pairs, one for when a next item exists and one for when
         * none does. Each pair takes the same AnimeRecommends or AnimeRelatedBookViewModel type
         * and has its own query method below.
         */
        void showNextRecommendView(AnimeRecommends recommends);

        void showNoNextRecommendView(AnimeRecommends recommends);

        void showNextRelatedBookView(AnimeRelatedBookViewModel viewModel);

        void showNoNextRelatedBookView(AnimeRelatedBookViewModel viewModel);

        boolean isShowingNextRecommend();

        boolean isShowingNoNextRecommend();

        void finishRecommend();

        void finish();

        void reCreateRecommendView();

        void showNoNextContentError();

        void setFastForwardButtonImageResource(SeekTimeSettingDefinition share);

        void setRewindButtonImageResource(SeekTimeSettingDefinition share);

        void setIsSkippingByNonDoubleTap(boolean isSkippingByNonDoubleTap);

        boolean isSkippingByDoubleTap();

        /**
         * The forced and regular auto-skip entry points take the same AutoSkipInfo.
         */
        void enteredForceSkipChapter(AutoSkipInfo autoSkipInfo);

        void hideCompleteView();

        void hideSettingsDialog();

        /**
         * Overloaded with showToast(String): an int argument selects this form and a String
         * selects the other.
         */
        void showToast(int message);

        boolean isCountdownInProgress();

        void exitCurrentAutoSkipChapter();

        void hideControlArea();

        void enteredAutoSkipChapter(AutoSkipInfo autoSkipInfo);

        boolean isAutoSkipAvailable(String id, int autoSkipType);

        boolean isEqualCurrentAutoSkipChapter(int rowNum);

        void hideControlBaseView();

        /**
         * Everything the settings dialog shows is passed in this one call, so argument order must
         * match this parameter list.
         */
        void showSettingDialog(boolean isExistMovie, int subSelectedIndex, boolean isExistLang, QualitySetting qualityList, SeekTimeSetting rwdSetting, SeekTimeSetting fwdSetting);

        void dismissPlaySpeedList();

        void clearAutoSkipView();

        boolean isAutoSkipButtonShown();

        boolean isAutoSkipReady();

        void showCastError();

        boolean needChangeQuality(QualitySettingDefinition selectedDefinition);

        void transitionToTwitter(String message);

        void showToast(String message);

        void setCastValid(boolean isValid, int state);

        /**
         * Takes the raw position together with already formatted current and total time strings,
         * so formatting happens before the view is called.
         */
        void updatePlaybackControls(int position, boolean isEnableFastRewind, String currentTime, String totalTime);

        void showError(int errorCode, String type);

        /**
         * Separate from the showError overloads and takes only a display message.
         */
        void showC12001Error(String displayMessage);

        void finishedSeekOperation();
    }
}
