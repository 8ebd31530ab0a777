/*
 * Runs the first-launch walkthrough as a stack of fragment pages in one container: a service
 * outline, license texts, then notification and overlay permission explanations. One shared bottom
 * button acts as either "agree" or "next". Each push names its back-stack entry after the fragment
 * class, and a back-stack listener looks that name up in PAGE_CONFIGS to set the action bar title
 * and choose which button shows. Agreeing leads on to the permission pages. Finishing them calls
 * onAgreedTerms, which either lets the common presenter continue start-up or closes every open
 * instance, tracked in a static set.
 */
package com.ixvano.android.danimeapp.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixvano.android.danimeapp.MyApplication;
import com.ixvano.android.danimeapp.R;
import com.ixvano.android.danimeapp.component.DialogBuilder;
import com.ixvano.android.danimeapp.component.DialogWrapper;
import com.ixvano.android.danimeapp.log.Log;
import com.ixvano.android.danimeapp.presentation.introduction.IntroductionContract;
import com.ixvano.android.danimeapp.presentation.introduction.IntroductionPresenter;
import com.ixvano.android.danimeapp.presentation.launch.CommonLaunchPresenter;
import com.ixvano.android.danimeapp.presentation.launch.LaunchContract;
import com.ixvano.android.danimeapp.util.ContextUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import unnamed.BundleSizeCalculator;

/**
 * 起動時の使い方を表示
 */
public class IntroductionActivity extends BaseActivity implements LaunchContract.CommonContractView,ServiceOutlineFragment.Listener,LicenseAgreementFragment.Listener {
    /**
     * LaunchActivityからインテントが設定される場合のキー
     */
    public static final String LAUNCH_INTENT_KEY = "launch_intent";
    // 起動種別を指定するためのキー
    public static final String INTRODUCTION_ACTIVITY_INTENT_TYPE_EXTRA_KEY = "INTRODUCTION_ACTIVITY_INTENT_TYPE_EXTRA_KEY";
    /**
     * getIntExtra returns this default when the extra is absent, so it only has to differ from
     * SHOW_PERMISSION; with value 1, onCreate goes straight to the overlay permission page.
     */
    private static final int INTRODUCTION_ACTIVITY_INTENT_TYPE_DEFAULT = -1;
    public static final int INTRODUCTION_ACTIVITY_INTENT_TYPE_SHOW_PERMISSION = 1;

    /**
     * 各画面の設定値格納クラス
     */
    public final class PageConfig{
        /**
         * 画面のタイトル。nullの場合actionbarが非表示になる。
         */
        final String mTitle;
        /**
         * 各画面に表示するボタンの種類
         */
        final ButtonType mButtonType;

        /**
         * Holds the title and button type for one page; a null title hides the action bar, as the
         * service outline entry uses.
         */
        public PageConfig(String title, ButtonType buttonType) {
            this.mTitle = title;
            this.mButtonType = buttonType;
        }
    }

    @Override
    public void onClickedShowLicenseAgreement() {
        // The license page is tagged with its class name, so pushPage ignores a repeated tap while
        // that page is already in the fragment manager.
        pushPage(LicenseAgreementFragment.class,LicenseAgreementFragment.class.getName());
    }

    @Override
    public void onClickedSoftwareAgreement() {
        // The software agreement and license detail pages share FRAGMENT_TAG_LINK as their tag, so
        // while either is present pushPage skips the other; the back-stack entry is still named
        // after the class, so PAGE_CONFIGS finds its config.
        pushPage(SoftwareAgreementFragment.class,FRAGMENT_TAG_LINK);
    }

    @Override
    public void onClickedLicenseDetail() {
        pushPage(LicenseDetailFragment.class,FRAGMENT_TAG_LINK);
    }

    /**
     * AGREE shows button_agree and NEXT shows button_next; updateActivityLayout hides whichever
     * one is not chosen.
     */
    public enum ButtonType{
        AGREE,
        NEXT
    }

    /**
     * key:画面タグ値、value: PageConfig。
     *
     * 新しく画面を追加したら必ず対応するPageConfigを追加する。
     */
    private final HashMap<String, PageConfig> PAGE_CONFIGS = new HashMap<String, PageConfig>() {
        // titleはnull（アクションバーを非表示にする）。
        {put(ServiceOutlineFragment.class.getName(), new PageConfig(null, ButtonType.AGREE));
            // Keys must equal fragment class names, because onBackStackChanged and onCreate look
            // pages up by back-stack entry name, and pushPage sets that name to the class name
            // whatever tag it was given.
            put(LicenseAgreementFragment.class.getName(), new PageConfig(MyApplication.getInstance().getString(R.string.license_agreement_title),ButtonType.AGREE));
            put(SoftwareAgreementFragment.class.getName(), new PageConfig(MyApplication.getInstance().getString(R.string.license_agreement_title),ButtonType.AGREE));
            put(LicenseDetailFragment.class.getName(), new PageConfig(MyApplication.getInstance().getString(R.string.license_detail_title),ButtonType.AGREE));
            // Only the two permission pages use NEXT; every agreement page uses AGREE.
            put(NotificationPermissionIntroductionFragment.class.getName(), new PageConfig(MyApplication.getInstance().getString(R.string.permission_introduction_title), ButtonType.NEXT));
            put(OverlayPermissionIntroductionFragment.class.getName(), new PageConfig(MyApplication.getInstance().getString(R.string.permission_introduction_title), ButtonType.NEXT));
        }
    };
    /**
     * 画面のタグのキー
     */
    private static final String CURRENT_PAGE_TAG_KEY = "current_page_tag";

    /**
     * 次へボタンを非活性にする時間（ミリ秒）
     */
    private static final long NEXT_BUTTON_DISABLE_TIME = 100;

    // 通知許可ダイアログ表示前の権限説明要否の状態
    private boolean mPermissionRationaleState = false;

    /**
     * Handles the answer to the POST_NOTIFICATIONS system dialog. The step counts as handled when
     * the permission is granted, or when shouldShowRequestPermissionRationale now differs from the
     * value captured just before launch. For example, false before and true after a denial counts
     * as handled, while false before and false after leaves the preference unset. Either way the
     * flow moves on to the overlay page or ends.
     */
    private final ActivityResultLauncher<String> requestPermissionLauncher = registerForActivityResult(
        new ActivityResultContracts.RequestPermission(),
        isGranted -> {
            // 許可された、またはダイアログ表示前後で権限説明要否が変化した場合は同意済みとして保存する
            if (isGranted || mPermissionRationaleState != ActivityCompat.shouldShowRequestPermissionRationale(
                MyApplication.getInstance().getShowingActivity(),
                Manifest.permission.POST_NOTIFICATIONS
            )) {

                this.mPresenter.savePreference("agreedNotificationPermissionVersion", 2);
            }

            // The stack is cleared first so the overlay page becomes the only entry, and back then
            // leaves the walkthrough instead of returning to the notification page.
            if (this.mCommonPresenter.needOverlayPermission()) {
                clearBackStack();
                Log.v("not shown current permission introduction yet, show permission introduction");
                pushPage(
                    OverlayPermissionIntroductionFragment.class,
                    OverlayPermissionIntroductionFragment.class.getName()
                );
            } else {
                Log.v("don't need overlay permission, close introduction");
                onAgreedTerms();
            }
        }
    );

    /**
     * The walkthrough ends whatever the settings screen returns; the result is not inspected here.
     */
    private final ActivityResultLauncher<Intent> requestOverlayPermissionLauncher = registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(),
        result -> {
            onAgreedTerms();
        }
    );




    /**
     * バックスタックに積まれている画面をすべてポップする
     */
    private void clearBackStack(){
        // The count is read once because popBackStack is asynchronous, so the entry count does not
        // shrink inside the loop; one pop is queued per entry present now.
        int count = getSupportFragmentManager().getBackStackEntryCount();
        for(int i = 0; i < count; i++){
            getSupportFragmentManager().popBackStack();
        }
    }
    /**
     * Finishes every other live instance in the static set and then empties it; this instance
     * keeps running until its own finish, and its later removal in onDestroy finds an empty set.
     */
    private void closeOthers(){
        for(Activity activity : sExistingActivitySet){
            if(activity != this){
                activity.finish();
            }
        }
        sExistingActivitySet.clear();
    }

    /**
     * When started by LaunchActivity (LAUNCH_INTENT_KEY present), the common presenter continues
     * the start-up process; otherwise every instance is closed.
     */
    private void onAgreedTerms(){
        if(getIntent().hasExtra(LAUNCH_INTENT_KEY)){
            mCommonPresenter.onStartProcess();
        }else{
            closeOthers();
            finish();
        }
    }

    /**
     * Pushes only when no fragment with this tag exists. It replaces the container content and
     * names the back-stack entry after the fragment's class rather than the tag, which the
     * back-stack listener relies on.
     */
    private void pushPage(Class fragmentClass, String tag){
        if(getSupportFragmentManager().findFragmentByTag(tag) == null){
            Fragment fragment = getSupportFragmentManager().getFragmentFactory().instantiate(getClassLoader(), fragmentClass.getName());
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.container,fragment,tag);
            fragmentTransaction.addToBackStack(fragment.getClass().getName());
            fragmentTransaction.show(fragment);
            fragmentTransaction.commit();
        }
    }
    /***
     * 画面設定からアクションバー・ボタンの表示/非表示を更新する。
     *
     * @param pageConfig 現在表示している画面のタグから特定されるpageConfig（画面ごとの設定値）を指定する。
     *
     */
    private void updateActivityLayout(PageConfig pageConfig) {
        // Turning off the show/hide animation makes the action bar appear or vanish at once when
        // pages switch.
        if(getSupportActionBar() != null){
            getSupportActionBar().setShowHideAnimationEnabled(false);
        }
        if(pageConfig.mTitle!= null) {
            // With more than one entry there is a page to go back to, so the up arrow is shown;
            // the first page gets a title without an icon.
            if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
                ContextUtils.showActionBarArrow(this,pageConfig.mTitle);
            } else {
                ContextUtils.showActionBarNoIcon(this, pageConfig.mTitle );
            }
            ContextUtils.setActionBarVisibility(this, true);
        }else{
            ContextUtils.setActionBarVisibility(this, false);
        }

        switch (pageConfig.mButtonType){
            case AGREE:{
                // Showing any AGREE page removes the stored agreedAPPVersion, so agreement holds
                // again only after the agree button saves it.
                mPresenter.removePreference("agreedAPPVersion");
                findViewById(R.id.button_agree).setVisibility(View.VISIBLE);
                findViewById(R.id.button_next).setVisibility(View.GONE);
                break;
            }
            case NEXT:{
                findViewById(R.id.button_next).setVisibility(View.VISIBLE);
                findViewById(R.id.button_agree).setVisibility(View.GONE);
                break;
            }
        }
    }

    /**
     * This tag is shared by the two linked pages; see onClickedSoftwareAgreement.
     */
    private static final String FRAGMENT_TAG_LINK = "fragment_taglink";
    /**
     * Static, so it spans every IntroductionActivity instance: onCreate adds, onDestroy removes,
     * and closeOthers finishes and clears.
     */
    private static final Set<Activity> sExistingActivitySet = new HashSet<>();

    private IntroductionContract.Presenter mPresenter;

    private LaunchContract.CommonPresenter mCommonPresenter;

    /**
     * 戻るボタン、スワイプ操作取得用
     */
    private OnBackPressedCallback mOnBackPressedCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered on creation so that closeOthers, called from a later instance, can finish
        // this one.
        sExistingActivitySet.add(this);
        // FLAG_NOT_TOUCH_MODAL lets touches outside this window pass to the windows behind it.
        getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        setLegacyContentView(R.layout.activity_introduction);
        Toolbar introductionToolbar = findViewById(R.id.introduction_toolbar);
        setSupportActionBar(introductionToolbar);
        mPresenter = new IntroductionPresenter(this);
        // The common presenter receives this activity both as its context and as the
        // CommonContractView that gets openStoreActivity and showUpgradePlayerDialog calls.
        mCommonPresenter = new CommonLaunchPresenter(this, this);
        findViewById(R.id.button_agree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stores 8 under agreedAPPVersion and then picks the notification page, the
                // overlay page or the end. Each permission page is pushed after clearing the
                // stack, so it is the only entry.
                mPresenter.savePreference("agreedAPPVersion", 8);
                if (mCommonPresenter.needNotificationPermission()) {
                    // 通知権限の説明が必要な場合は表示する
                    clearBackStack();
                    Log.v("not shown current permission introduction yet, show permission introduction");
                    pushPage(
                        NotificationPermissionIntroductionFragment.class,
                        NotificationPermissionIntroductionFragment.class.getName()
                    );
                } else if (mCommonPresenter.needOverlayPermission()) {
                    clearBackStack();
                    Log.v("not shown current permission introduction yet, show permission introduction");
                    pushPage(
                        OverlayPermissionIntroductionFragment.class,
                        OverlayPermissionIntroductionFragment.class.getName()
                    );
                } else {
                    Log.v("don't need overlay permission, close introduction");
                    onAgreedTerms();
                }
            }
        });
        findViewById(R.id.button_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button is disabled for NEXT_BUTTON_DISABLE_TIME (100 ms) so a quick double
                // tap cannot launch the permission dialog or the settings screen twice.
                view.setEnabled(false);
                new Handler(Looper.getMainLooper()).postDelayed(() -> view.setEnabled(true), NEXT_BUTTON_DISABLE_TIME);
                int count = getSupportFragmentManager().getBackStackEntryCount();
                // The top entry's name is the fragment class name set by pushPage, which tells
                // which permission page is showing.
                String tag = getSupportFragmentManager().getBackStackEntryAt(count - 1).getName();
                if(tag != null && tag.equals(NotificationPermissionIntroductionFragment.class.getName())) {
                    // backstackの最後の要素が通知権限の説明画面かどうかで処理を分ける。
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        Log.v("show notification permission dialog");
                        // The rationale state is kept before launch so the result callback can
                        // compare it with the state after the dialog.
                        mPermissionRationaleState
                            = ActivityCompat.shouldShowRequestPermissionRationale(
                            MyApplication.getInstance().getShowingActivity(),
                            Manifest.permission.POST_NOTIFICATIONS
                        );
                        requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                    }
                }else {
                    // Only the two permission pages show this button, so any other top page here
                    // is the overlay page.
                    mPresenter.savePreference("agreedPermissionVersion", 1);
                    Log.v("show overlay setting");
                    mPresenter.removePreference("bgplayback");

                    // The package: URI opens the overlay setting for this app; the outcome returns
                    // to requestOverlayPermissionLauncher.
                    Intent intent = new Intent(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName())
                    );
                    requestOverlayPermissionLauncher.launch(intent);
                }
            }
        });
        // Runs on every push and pop, including the pops queued by clearBackStack; an empty stack
        // or an unnamed top entry leaves the layout unchanged.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                /*
                 * 表示中の画面に合わせてアクションバーとボタンの表示を更新する
                 */

                int count = getSupportFragmentManager().getBackStackEntryCount();
                if(count < 1){
                    return;
                }else{
                    String tag = getSupportFragmentManager().getBackStackEntryAt(count - 1).getName();
                    if(tag == null){
                        return;
                    }
                    PageConfig currentPage = PAGE_CONFIGS.get(tag);
                    updateActivityLayout(currentPage);
                }
            }
        });


        // Reapplies the layout for the tag saved in onSaveInstanceState; the fragment manager
        // restores the pages, so nothing is pushed here.
        if(savedInstanceState != null && savedInstanceState.getString(CURRENT_PAGE_TAG_KEY) != null) {
            // 再生成されたActivityでこれまでと同じページのレイアウトを復元する。
            String tag = savedInstanceState.getString(CURRENT_PAGE_TAG_KEY);
            PageConfig currentPage = PAGE_CONFIGS.get(tag);
            updateActivityLayout(currentPage);
        } else if(getIntent().getIntExtra(INTRODUCTION_ACTIVITY_INTENT_TYPE_EXTRA_KEY,INTRODUCTION_ACTIVITY_INTENT_TYPE_DEFAULT) ==  INTRODUCTION_ACTIVITY_INTENT_TYPE_SHOW_PERMISSION)
        {
            // パーミッション表示を指定して起動された場合はパーミッションの説明を表示
            clearBackStack();
            pushPage(OverlayPermissionIntroductionFragment.class,OverlayPermissionIntroductionFragment.class.getName());
        } else {
            // Checks run in order: agreement, then notification, then overlay. The last branch
            // shows the outline again even when all steps are done.
            if (!mCommonPresenter.hasAgreedCurrentAPP()) {
                // 現在のバージョンに未同意の場合に表示
                pushPage(ServiceOutlineFragment.class, ServiceOutlineFragment.class.getName());
            } else if(mCommonPresenter.needNotificationPermission()){
                // 通知権限の説明が必要な場合は表示する
                clearBackStack();
                pushPage(NotificationPermissionIntroductionFragment.class,NotificationPermissionIntroductionFragment.class.getName());
            }else if(mCommonPresenter.needOverlayPermission()){
                // オーバーレイ権限の説明が必要な場合は表示する
                clearBackStack();
                pushPage(OverlayPermissionIntroductionFragment.class,OverlayPermissionIntroductionFragment.class.getName());
            } else {
                // 上記のいずれの状態でもない場合は同意画面を表示する
                pushPage(ServiceOutlineFragment.class, ServiceOutlineFragment.class.getName());
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            // Sends the up arrow through the dispatcher so it follows the same rules as the system
            // back gesture.
            case android.R.id.home: //ActionBar左上の戻るボタンがタップされた際
                getOnBackPressedDispatcher().onBackPressed();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // button_whole stays hidden while the activity is paused and is shown again in onResume.
        findViewById(R.id.button_whole).setVisibility(View.INVISIBLE);
    }

    @Override
    public void onDestroy() {
        sExistingActivitySet.remove(this);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        findViewById(R.id.button_whole).setVisibility(View.VISIBLE);
        // onResume runs many times, so the callback is created once per instance and the
        // dispatcher holds only one; it is enabled from the start, replacing the default back
        // behaviour.
        if (mOnBackPressedCallback == null) {
            mOnBackPressedCallback = new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    /* トップ画面を除き、戻るが押された際は前の画面に戻る */
                    if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
                        getSupportFragmentManager().popBackStack();
                    } else {
                        // ロックタスク中でないことを確認
                        if(!mPresenter.isInLockTaskMode()){
                            if (mCommonPresenter.needOverlayPermission() || !mCommonPresenter.hasAgreedCurrentAPP()) {
                                // 同意・パーミッション設定が未完了のため、アプリ自体も終了させる。
                                finishAffinity();
                            } else {
                                finish();
                            }
                        }
                    }
                }
            };
            getOnBackPressedDispatcher().addCallback(mOnBackPressedCallback);
        }

    }


    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the top back-stack entry's name for onCreate to restore the layout.
        int index = getSupportFragmentManager().getBackStackEntryCount();
        if(index < 1) {
            return;
        }
        String tag = getSupportFragmentManager().getBackStackEntryAt(index - 1).getName();
        if (tag == null) return;

        // Bundleのサイズが400KBを超える場合は内容を破棄して終了する。
        outState.putString(CURRENT_PAGE_TAG_KEY, tag);
        // 409600 is 400 × 1024 bytes; above that the bundle is emptied and the activity finishes
        // instead of being restored.
        if (new BundleSizeCalculator().calculate(outState) > 409600L) {
            outState.clear();
            finish();
        }
    }

    @Override
    public void openStoreActivity() {
        // Nothing happens once finishing; otherwise the intent passed by LaunchActivity, if any,
        // is started and all instances close.
        if(isFinishing()){
            Log.v("activity is finishing, do nothing");
        }else{
            if(getIntent().hasExtra(LAUNCH_INTENT_KEY)){
                startActivity((Intent)getIntent().getParcelableExtra(LAUNCH_INTENT_KEY));
            }
            closeOthers();
            finish();
        }
    }

    @Override
    public void showUpgradePlayerDialog(LaunchContract.CommonContractView.UpgradePlayerAgreeListener listener) {
        // The dialog cannot be cancelled, so listener.onAgree runs only when OK is tapped.
        if(isFinishing()){
            Log.v("activity is finishing, do nothing");
        }else{
            AlertDialog upgradePlayerDialog = new DialogBuilder(this)
                    .setTitle(R.string.dialog_neo_updated_title)
                    .setMessage(R.string.dialog_neo_updated_message)
                    .setCancelable(false)
                    .setPositiveButton(
                            R.string.button_ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    listener.onAgree();
                                }
                            })
                    .create();
            new DialogWrapper(upgradePlayerDialog).showDialogOn(this);
        }
    }
}
