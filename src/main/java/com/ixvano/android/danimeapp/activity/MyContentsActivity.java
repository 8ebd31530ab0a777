/*
 * Download list screen that switches between an episode list, a series list and the episodes of
 * one series, each an EditableListFragment cached by tag and shown or hidden in one container. The
 * selected tab and, while a series is open, its id are kept in preferences and in static fields,
 * so onCreate can restore the same view. Adding the pre-selected tab fires onTabSelected, which
 * builds the first fragment through changeFragment. Fragments call back through the listener
 * interfaces to show or hide the tab bar and series title and to open a series. The footer and the
 * global navigation popup open other screens, while a content observer and BadgeHub keep the
 * footer download badge current.
 */
package com.ixvano.android.danimeapp.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.tabs.TabLayout;
import com.ixvano.android.danimeapp.AccessPoint;
import com.ixvano.android.danimeapp.R;
import com.ixvano.android.danimeapp.book.library.BookLibraryActivity;
import com.ixvano.android.danimeapp.component.OriginalRippleEffectButton;
import com.ixvano.android.danimeapp.contents.Contents;
import com.ixvano.android.danimeapp.contents.QueryInfo;
import com.ixvano.android.danimeapp.downloads.DownloadNetworkManager;
import com.ixvano.android.danimeapp.downloads.DownloadService;
import com.ixvano.android.danimeapp.downloads.DownloadableNetworkState;
import com.ixvano.android.danimeapp.downloads.DownloadableState;
import com.ixvano.android.danimeapp.downloads.Downloads;
import com.ixvano.android.danimeapp.downloads.download.AnimeDownloadServiceExecutor;
import com.ixvano.android.danimeapp.analytics.FADispatcher;
import com.ixvano.android.danimeapp.log.Log;
import com.ixvano.android.danimeapp.network.Network;
import com.ixvano.android.danimeapp.player.Playlist;
import com.ixvano.android.danimeapp.util.ContextUtils;
import com.ixvano.android.danimeapp.util.PreferenceHelper;

import java.util.HashMap;
import java.util.Map;

import unnamed.ActivityCallbacks;
import unnamed.AnalyticsEvent;
import unnamed.BadgeHub;
import unnamed.BadgeListener;
import unnamed.DownloadAnalytics2;
import unnamed.DownloadBadgeType;
import unnamed.GlobalNavigationController;
import unnamed.ViewInflaterKt;

/**
 * ダウンロード一覧画面
 */
public class MyContentsActivity extends BaseActivity implements ActivityCallbacks, BadgeListener, TabLayout.OnTabSelectedListener, EditableListFragment.OnShowContentListener, EditableListFragment.OnTabLayoutUpdateListener {

	/**
	 * エピソードリストタブ
	 */
	public static final int TAB_CONTENTS_LIST = 0;
	/**
	 * シリーズリストタブ
	 */
	public static final int TAB_SERIES_LIST = 1;

	/**
	 * Each tag names a fragment both in mFragmentMap and in the FragmentManager. The first two
	 * also tag the two tabs, so onTabSelected can map a tab back to its fragment. The
	 * series-contents tag never belongs to a tab.
	 */
	private static final String TAG_CONTENTS_LIST = "TAB_CONTENTS_LIST";
	private static final String TAG_SERIES_LIST = "TAB_SERIES_LIST";
	private static final String TAG_LIST_IN_SERIES_CONTENT_LIST = "TAB_LIST_IN_SERIES_CONTENT_LIST";
	/**
	 * ダウンロード項目一覧編集Fragment
	 */
	private EditableListFragment mFragment;
	/**
	 * These statics are shared by every instance in the process. onCreate overwrites all three
	 * from preferences, so a second instance resets them for the first one too; tappedDownload
	 * therefore reuses the instance on top.
	 */
	private static String sSeriesId = "";
	/**
	 * Both defaults select the series list. onCreate reassigns both from preferences in every
	 * branch before any tab is added.
	 */
	private static String sSelectedFragment = TAG_SERIES_LIST;
	private static int sSelectedTab = TAB_SERIES_LIST;

	/**
	 * Fragmentを管理するMap
	 */
	private final Map<String, EditableListFragment> mFragmentMap = new HashMap<>();
	/**
	 * シリーズ名のテキスト
	 */
	private TextView mSeriesName;
	/**
	 * エピソードリストとシリーズリストのタブ
	 */
	private TabLayout mTabLayout;
	/**
	 * フッタ
	 */
	private LinearLayout mFooter;
	/**
	 * ダウンロード全部リストタブ
	 */
	private View mTabEpisodeView;
	/**
	 * シリーズリストタブ
	 */
	private View mTabSeriesView;
	/**
	 * タブ部分のレイアウトView
	 */
	private View mTabConstraintView;

	/**
	 * Holds two keys. "downloadContentsPageShowingType" stores the last tab position.
	 * "downloadSeriesListSeriesId" exists only while one series' episodes are open:
	 * showSeriesContents saves it and showContentsOrSeries removes it.
	 */
	private PreferenceHelper mHelper;

	/**
	 * Popup global menu created in onCreate with this activity as the receiver of the tapped
	 * callbacks; it is unregistered in onDestroy.
	 */
	private GlobalNavigationController mGlobalNavigation;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setLegacyContentView(R.layout.activity_content_list);

		Toolbar toolbar = findViewById(R.id.content_list_toolbar);
		// ツールバーをアクションバーとして設定
		setSupportActionBar(toolbar);

		mHelper = new PreferenceHelper(this.getApplicationContext());
		// A saved series id takes priority over a saved tab, but it is only read when a tab
		// position was saved. In this class showSeriesContents writes both keys together. Example:
		// type 0 with no id restores the episode list, and any saved id restores that series'
		// episodes under the series tab.
		if (mHelper.contains("downloadContentsPageShowingType")) {
			//シリーズコンテンツ画面からリロード時の対応
			if (mHelper.contains("downloadSeriesListSeriesId")) {
				//シリーズコンテンツのタブを表示
				Log.v("series id has been stored, show series contents list");
				// シリーズコンテンツ一覧画面の場合はタブはシリーズリストを選択
				sSelectedTab = TAB_SERIES_LIST;
				sSeriesId = mHelper.loadString("downloadSeriesListSeriesId");
				sSelectedFragment = TAG_LIST_IN_SERIES_CONTENT_LIST;
			} else {
				//リロード時はタブを復元
				sSelectedTab = mHelper.loadInt("downloadContentsPageShowingType");
				// Any stored value other than TAB_CONTENTS_LIST, for example 1, falls back to the
				// series list.
				if (sSelectedTab == TAB_CONTENTS_LIST) {
					sSelectedFragment = TAG_CONTENTS_LIST;
				} else {
					sSelectedFragment = TAG_SERIES_LIST;
				}
			}
		} else {
			// 初回起動の場合はタブにシリーズリストを選択
			sSelectedTab = TAB_SERIES_LIST;
			sSelectedFragment = TAG_SERIES_LIST;
		}

		mSeriesName = findViewById(R.id.series_title_header);

		// タブ設定
		mTabLayout = findViewById(R.id.tabs);
		// リスナークラス登録
		mTabLayout.addOnTabSelectedListener(MyContentsActivity.this);
		//  エピソードリスト
		mTabLayout.addTab(
				mTabLayout
						.newTab()
						.setCustomView(createEpisodeListTabView())
						.setTag(TAG_CONTENTS_LIST),
				sSelectedTab == TAB_CONTENTS_LIST);
		//シリーズリスト
		mTabLayout.addTab(mTabLayout
				.newTab()
				.setCustomView(createSeriesListTabView())
				.setTag(TAG_SERIES_LIST),
				sSelectedTab == TAB_SERIES_LIST);
		// Footer bar that holds the three download badges switched by
		// updateDownloadBarButtonBadge.
		mFooter = findViewById(R.id.button_footer);

		// タブ部分のレイアウトView(これをスクロール時に利用)
		mTabConstraintView = findViewById(R.id.tab_constraint_view);

		// バッヂの状態を更新
		BadgeHub.getInstance().refresh();

		// ダウンロードサービスを開始
		if (DownloadService.canStartDownload()) {
			// The service is started only when DownloadService reports that a download can start,
			// and it receives the application context rather than this activity.
			new AnimeDownloadServiceExecutor().execute(this.getApplicationContext(), new Intent(this, DownloadService.class));
		}
		// ダウンロード不可のネットワーク状態でダウンロードの再開が必要な場合はネットワーク変更時の再開を依頼
		if (new DownloadableNetworkState().getState() != DownloadableState.DOWNLOADABLE
				&& DownloadService.needRestartDownloadByNetworkChange()) {
			// The shared manager may be null, and in that case no restart on network change is
			// requested.
			DownloadNetworkManager downloadNetworkManager = DownloadNetworkManager.Companion.getShared();
			if (downloadNetworkManager != null) {
				downloadNetworkManager.restartDownloadWhenNetworkChanges();
			}
		}
		setUpRippleEffect();
		ViewGroup popupMenuView = findViewById(R.id.popup_menu_view);
		mGlobalNavigation = GlobalNavigationController.Companion.create(popupMenuView, this);
		mGlobalNavigation.registerEventListener(this);
		// Reload is disabled in the popup, and tappedReload below does nothing to match.
		mGlobalNavigation.postDisableReloadButton();
		// Registered here and removed again in onDestroy.
		BadgeHub.getInstance().addListener(this);
		getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed() {
				// ローカルエピの処理中の場合
				if (mFragment != null &&
						mFragment.mIndicatorTask != null &&
						mFragment.mIndicatorTask.getStatus() == AsyncTask.Status.RUNNING
				) {
					// Back is ignored while the current fragment's indicator task is running, so
					// the screen cannot change in the middle of that work.
					Log.v("Unable to move while processing.");
					return;
				}
				final ViewGroup popupMenuView = findViewById(R.id.popup_menu_view);
				// Otherwise the first step that applies wins: close the popup menu, leave edit
				// mode, go from a series' episodes back to the series list, and only then finish.
				if (popupMenuView.getVisibility() == View.VISIBLE) {
					hideOptionMenu();
				} else if (mFragment != null && mFragment.isEditable()) {
					mFragment.setEditable(false);
				} else {
					if (TAG_LIST_IN_SERIES_CONTENT_LIST.equals(sSelectedFragment)) {
						showContentsOrSeries(TAG_SERIES_LIST, TAB_SERIES_LIST);
					} else {
						MyContentsActivity.this.finish();
					}
				}
			}
		});
	}

	private View createEpisodeListTabView() {
		// The view is inflated without a parent and highlighted at once by updateTabView.
		// mTabSeriesView is still null at this point, and updateSeriesListTab skips a null view.
		mTabEpisodeView = ViewInflaterKt.inflateView(this, R.layout.download_tab_layout, null);
		TextView titleTextView = mTabEpisodeView.findViewById(R.id.tab_layout_text_view);
		titleTextView.setText(R.string.tab_episode_list);
		updateTabView();
		return mTabEpisodeView;
	}

	private View createSeriesListTabView() {
		// By now both tab views exist, so this updateTabView call sets the highlight on both.
		mTabSeriesView = ViewInflaterKt.inflateView(this, R.layout.download_tab_layout, null);
		TextView titleTextView = mTabSeriesView.findViewById(R.id.tab_layout_text_view);
		titleTextView.setText(R.string.tab_series_list);
		updateTabView();
		return mTabSeriesView;
	}

	@Override
	public void onTabSelected(TabLayout.Tab tab) {
		// The position equals TAB_CONTENTS_LIST or TAB_SERIES_LIST because the tabs are added in
		// that order.
		int tabPosition = tab.getPosition();
		String targetTab = (String) tab.getTag();
		sendFAEvent(targetTab);
		// The tab bar stays disabled while the fragment switch runs and is re-enabled at the end.
		mTabLayout.setEnabled(false);
		//タブの切り替え処理
		if (TAG_SERIES_LIST.equals(targetTab)
				&& TAG_LIST_IN_SERIES_CONTENT_LIST.equals(sSelectedFragment)) {
			// This happens when the series tab is selected while a series' episode list is
			// recorded, for example after onCreate restored a saved series id. It reopens that
			// series instead of the plain series list.
			showSeriesContents(sSeriesId);
			sSelectedTab = tabPosition;
		} else if (TAG_CONTENTS_LIST.equals(targetTab)
				|| TAG_SERIES_LIST.equals(targetTab)) {
			mHelper.save("downloadContentsPageShowingType", tabPosition);
			showContentsOrSeries(targetTab, tabPosition);
			sSelectedTab = tabPosition;
			// Rebuilding the options menu calls onCreateOptionsMenu again, which refreshes the
			// download badge.
			invalidateOptionsMenu();
		}
		updateTabView();
		mTabLayout.setEnabled(true);
	}

	@Override
	public void onTabUnselected(TabLayout.Tab tab) {
		// NOP
	}

	@Override
	public void onTabReselected(TabLayout.Tab tab) {
		// Reselecting the series tab while a series' episodes are shown returns to the full series
		// list. Any other reselection only sends the analytics event.
		String targetTag = (String) tab.getTag();
		sendFAEvent(targetTag);
		//シリーズコンテンツリスト表示中にシリーズリストタブを再選択したとき
		if (TAG_LIST_IN_SERIES_CONTENT_LIST.equals(sSelectedFragment) && TAG_SERIES_LIST.equals(targetTag)) {
			showContentsOrSeries(targetTag, tab.getPosition());
		}
	}

	private void showContentsOrSeries(String selectedFragment, int selectedTab) {
		if (mFragment != null && mFragment.isEditable()) {
			mFragment.setEditable(false);
		}
		mHelper.save("downloadContentsPageShowingType", selectedTab);
		// Once the series id is removed, a reload restores the plain tab, and changeFragment sizes
		// the new fragment's header from the tab bar.
		mHelper.remove("downloadSeriesListSeriesId");
		//シリーズリストかエピソードリストのFragmentに変更
		changeFragment(selectedFragment, null);
	}

	/**
	 * コンテンツ一覧表示．
	 *
	 * @param seriesId シリーズコンテンツ一覧表示に必要なシリーズIDを渡す
	 */
	private void showSeriesContents(String seriesId) {
		if (mFragment != null && mFragment.isEditable()) {
			mFragment.setEditable(false);
		}

		// シリーズリストで選択されたタブの保存
		mHelper.save("downloadContentsPageShowingType", TAB_CONTENTS_LIST);
		// Saved before changeFragment, which checks this key to size the new fragment's header for
		// the series title instead of the tab bar.
		mHelper.save("downloadSeriesListSeriesId", seriesId);
		// The default branch of changeFragment creates a ContentsListFragment with hideOrder, so
		// the casts below hold. The list type and the "series_id = ?" query bound to seriesId
		// narrow that list to one series.
		changeFragment(TAG_LIST_IN_SERIES_CONTENT_LIST, seriesId);
		((ContentsListFragment) mFragment).setListType(Playlist.LIST_IN_SERIES_CONTENT_LIST);

		((ContentsListFragment) mFragment).setQueryInfo(
				new QueryInfo("series_id = ?",
						new String[]{seriesId},
						null));
	}


	/* (非 Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		//ポップアップメニューをロード
		getMenuInflater().inflate(R.menu.popup_menu, menu);
		// The badge is refreshed every time the menu is rebuilt, for example after
		// invalidateOptionsMenu in onTabSelected.
		updateDownloadBadge();

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		hideOptionMenu();
		int id = item.getItemId();
		if (id == android.R.id.home) {
			sendFAClickHeaderBack();
			// Home goes through the back dispatcher, so it follows the same order as the back key,
			// including the block while the indicator task runs.
			getOnBackPressedDispatcher().onBackPressed();
		} else if (id == R.id.menu_search) {
			sendFAClickHeaderSearch();
			// 検索画面を開く
			Intent intent = new Intent(getApplicationContext(), StoreActivity.class);
			intent.putExtra("url", AccessPoint.getUrl(R.id.url_search));
			startActivity(intent);
			// Search replaces this screen and returns true without reaching super.
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * オプションメニュー表示
	 */
	private void toggleOptionMenu() {
		final ViewGroup popupMenuView = findViewById(R.id.popup_menu_view);
		if (popupMenuView.getVisibility() == View.VISIBLE) {
			hideOptionMenu();
		} else {
			mGlobalNavigation.loadAccountWithDefaultUrl();
			showOptionMenu();
		}
	}

	/**
	 * オプションメニュー閉じる
	 */
	public void hideOptionMenu() {
		// runOnUiThread runs the block at once on the main thread and posts it otherwise, so this
		// can be called from any thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final ViewGroup popupMenuView = findViewById(R.id.popup_menu_view);
				mGlobalNavigation.hideMenu(popupMenuView);
			}
		});
	}


	/**
	 * オプションメニューを開く
	 */
	private void showOptionMenu() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final ViewGroup popupMenuView = findViewById(R.id.popup_menu_view);
				mGlobalNavigation.showMenu(popupMenuView);
			}
		});
	}


	/**
	 * フッタボタン押下時の処理
	 *
	 * @param v 押下されたボタン
	 */
	public void onClickMenu(View v) {
		final ViewGroup popupMenuView = findViewById(R.id.popup_menu_view);
		// Visibility is read before the menu is hidden, so the menu button below can tell whether
		// the menu was open.
		boolean isMenuVisible = popupMenuView.getVisibility() == View.VISIBLE;
		if (isMenuVisible) {
			hideOptionMenu();
		}

		String url = null;
		int id = v.getId();
		if(id == R.id.button_top) {
			// ボタンがホームの場合
			sendFAClickFooterHome();
			// URLをセット
			url = AccessPoint.getTopUrl();
		} else if(id == R.id.button_my_page) {
			// ボタンがマイページの場合
			sendFAClickFooterMyPage();
			// URLをセット
			url = AccessPoint.getMyPageUrl();
		} else if(id == R.id.button_book) {
			// ボタンがマンガの場合
			sendFAClickFooterBook();
			// URLをセット
			url = AccessPoint.getUrl(R.id.url_comic);
		} else if(id == R.id.button_goods) {
			// ボタンがグッズストアの場合
			sendFAClickFooterEcSite();
			// URLをセット
			url = AccessPoint.getEcSiteUrl();
		} else if(id == R.id.button_footer_menu) {
			sendFAClickFooterMenu();
			// An open menu was already closed above, so the menu button toggles: a click closes an
			// open menu and opens a closed one.
			if (!isMenuVisible) {
				toggleOptionMenu();
			}
			return;
		}

		Log.v("footer selected, go to StoreActivity. url = " + url);

		// ストア画面を開く
		Intent intent = new Intent(this, StoreActivity.class);
		intent.putExtra("url", url);
		// CLEAR_TOP reuses a StoreActivity already in the task and drops the activities above it,
		// and this screen also finishes.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);

		finish();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The popup is closed whenever the screen leaves the foreground.
		hideOptionMenu();
	}

	@Override
	public void onResume(){
		super.onResume();

		// タブと編集レイアウトの状態更新
		initLayoutTabAndEditIfNeeded();

		// A screen-view event is sent on every resume, including returns from settings or
		// application info.
		sendFAScreenView();
	}

	@Override
    public void onDestroy() {
		super.onDestroy();
		// Undoes the registrations made in onCreate.
		mTabLayout.removeOnTabSelectedListener(this);
		mGlobalNavigation.unregisterEventListener();
		BadgeHub.getInstance().removeListener(this);
    }


	/**
	 * フラグメント変更メソッド
	 *
	 * @param fragmentTag 新しく表示するフラグメントのタグ
	 * @param seriesId    引数
	 */
    private void changeFragment(String fragmentTag, String seriesId) {
		// Holds null for the two top-level lists, because showContentsOrSeries passes null.
		sSeriesId = seriesId;

		// 現在がシリーズコンテンツリストでMapに保存されているかを確認
		if (TextUtils.equals(sSelectedFragment, TAG_LIST_IN_SERIES_CONTENT_LIST) &&
				mFragmentMap.containsKey(TAG_LIST_IN_SERIES_CONTENT_LIST)) {
			// A series' episode list is never reused. Leaving it removes it from the cache and
			// from the FragmentManager, so each opening of a series builds a fresh fragment.
			// mFragment is that fragment here because it is the one being shown.
			mFragmentMap.remove(TAG_LIST_IN_SERIES_CONTENT_LIST);
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.remove(mFragment).commit();
		}
		sSelectedFragment = fragmentTag;

		//スクロール処理の停止
		if (mFragment != null) {
			// Scroll tracking moves from the old fragment to the new one, which starts tracking
			// near the end of this method.
			mFragment.stopScrollTracking();
		}

		// 表示するFragmentが作成済みかを確認
		boolean isHide = mFragmentMap.containsKey(fragmentTag);
		// A cached top-level list is shown again after all cached fragments are hidden. The
		// series-contents tag always takes the create path below.
		if (isHide && !fragmentTag.equals(TAG_LIST_IN_SERIES_CONTENT_LIST)) {
			mFragment = mFragmentMap.get(fragmentTag);
			FragmentManager fragmentManager = getSupportFragmentManager();
			// Fragmentトランザクションを取得
			FragmentTransaction transaction = fragmentManager.beginTransaction();

			if (mFragmentMap.isEmpty()) {
				transaction.replace(R.id.container, mFragment, fragmentTag);
			} else {
				for (String name : mFragmentMap.keySet()) {
					// Fragment管理クラスから Fragmentを非表示にするFragmentを取得
					Fragment fragment = mFragmentMap.get(name);
					if (fragment != null) {
						// Fragmentを非表示にする
						transaction.hide(fragment);
					}
				}
				// Fragmentを表示する
				transaction.show(mFragment);
			}
			transaction.commit();
		} else {
			//画面遷移に必要な引数
			Bundle args = new Bundle();
			// The series id key exists only on the showSeriesContents path, which saves it before
			// calling here. So a series' episode list reserves the height of the series title
			// header, and the two lists reserve the tab bar's height.
			if (mHelper.contains("downloadSeriesListSeriesId")) {
				View v = findViewById(R.id.series_title_header_margin);
				args.putInt("overlay_header_height_key", v.getLayoutParams().height);
			} else {
				args.putInt("overlay_header_height_key", mTabLayout.getLayoutParams().height);
			}

			switch (fragmentTag) {
				case TAG_SERIES_LIST:
					mFragment = (EditableListFragment) getSupportFragmentManager().
							getFragmentFactory().instantiate(getClassLoader(), SeriesListFragment.class.getName());
					mFragment.setArguments(args);
					break;
				case TAG_CONTENTS_LIST:
					mFragment = (EditableListFragment) getSupportFragmentManager().
							getFragmentFactory().instantiate(getClassLoader(), ContentsListFragment.class.getName());
					mFragment.setArguments(args);
					break;
				default:
					// Only the series episode list gets hideOrder.
					args.putBoolean("hideOrder", true);
					mFragment = (EditableListFragment) getSupportFragmentManager().
							getFragmentFactory().instantiate(getClassLoader(), ContentsListFragment.class.getName());
					mFragment.setArguments(args);
					break;
			}
		FragmentManager fragmentManager = getSupportFragmentManager();
		// Fragmentトランザクションを取得
		FragmentTransaction transaction = fragmentManager.beginTransaction();

			// The first fragment ever created replaces the container's contents. Later fragments
			// are added next to their hidden siblings.
			if (mFragmentMap.isEmpty()) {
				transaction.replace(R.id.container, mFragment, fragmentTag);
			} else {
				for (String name : mFragmentMap.keySet()) {
					// Fragment管理クラスから Fragmentを非表示にするFragmentを取得
					Fragment fragment = mFragmentMap.get(name);
					if (fragment != null) {
						// Fragmentを非表示にする
						transaction.hide(fragment);
					}
				}
				// Fragmentをコンテナに追加
				transaction.add(R.id.container, mFragment, fragmentTag);
				// 追加したFragmentを表示する
				transaction.show(mFragment);
			}

			// The new fragment is cached under its tag. A series' episode list stays in the cache
			// only until the next changeFragment.
			transaction.commit();

			// 追加したFragmentを Fragment管理クラスにも追加しておく
			mFragmentMap.put(fragmentTag, mFragment);
		}

		if (mFragment != null) {
			mFragment.startScrollTracking();
		}

		changeActionView();
		// Editing is unlocked on whichever fragment is now current.
		mFragment.isLockEdit = false;
	}

	/**
	 * Fragmentに併せてActionViewを変更する
	 */
	private void changeActionView() {
		// The series episode list shows a back arrow and the two lists show a close button. An
		// unknown tag leaves the action bar unchanged.
		switch (sSelectedFragment) {
			case TAG_SERIES_LIST:
				ContextUtils.showActionBarClose(this, getString(R.string.activity_my_contents));
				break;
			case TAG_CONTENTS_LIST:
				ContextUtils.showActionBarClose(this, getString(R.string.activity_my_contents));
				break;
			case TAG_LIST_IN_SERIES_CONTENT_LIST:
				ContextUtils.showActionBarArrow(this, getString(R.string.activity_my_contents));
				break;
		}
	}


	/**
	 * ダウンロードバッチを更新する
	 */
	private void updateDownloadBadge() {
		// 現在の状態を取得
		DownloadBadgeType downloadBadgeType = BadgeHub.getInstance().getBadgeType();
		int downloadContentCount = BadgeHub.getInstance().getDownloadCount();
		String downloadCountText;
		// Examples: a count of 150 gives "99+", 7 gives " 7 ", 0 gives " 0 " and 42 gives "42".
		if (downloadContentCount > 99) {
			downloadCountText = "99+";
		} else if (Integer.valueOf(downloadContentCount).toString().length() == 1) {
			downloadCountText = " " + downloadContentCount + " ";
		} else {
			downloadCountText = Integer.valueOf(downloadContentCount).toString();
		}
		// 更新する
		updateDownloadBarButtonBadge(downloadBadgeType, downloadCountText);
	}


	/**
	 * 下付きメニューを更新する
	 *
	 * @param badgeType         バッチのタイプ
	 * @param downloadCountText ダウンロード数の表示テキスト
	 */
	private void updateDownloadBarButtonBadge(final DownloadBadgeType badgeType, final String downloadCountText) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// mFooter itself has the id button_footer, and View.findViewById matches the view
				// it is called on, so footer is mFooter.
				View footer = mFooter.findViewById(R.id.button_footer);

				// At most one of the three badges is visible. PROGRESS shows the count, FAILURE
				// shows the failure mark and UNUSE shows the unplayed mark, while any other type
				// hides all three.
				if (badgeType == DownloadBadgeType.PROGRESS) {
					footer.findViewById(R.id.badge_footer_download_unplay).setVisibility(View.INVISIBLE);
					footer.findViewById(R.id.badge_footer_download_failure).setVisibility(View.INVISIBLE);
					footer.findViewById(R.id.badge_footer_download_count).setVisibility(View.VISIBLE);
					TextView btn = footer.findViewById(R.id.badge_footer_download_count);
					btn.setText(downloadCountText);
				} else {
					footer.findViewById(R.id.badge_footer_download_count).setVisibility(View.INVISIBLE);
					if (badgeType == DownloadBadgeType.FAILURE) {
						footer.findViewById(R.id.badge_footer_download_unplay).setVisibility(View.INVISIBLE);
						footer.findViewById(R.id.badge_footer_download_failure).setVisibility(View.VISIBLE);
					} else {
						footer.findViewById(R.id.badge_footer_download_failure).setVisibility(View.INVISIBLE);
						if (badgeType == DownloadBadgeType.UNUSE) {
							footer.findViewById(R.id.badge_footer_download_unplay).setVisibility(View.VISIBLE);
						} else {
							footer.findViewById(R.id.badge_footer_download_unplay).setVisibility(View.INVISIBLE);
						}
					}
				}
			}
		});
	}

	/**
	 * 選択されたタブに応じたFAイベントを送信する。
	 * @param targetTag 選択されたタブのタグ
	 */
	private void sendFAEvent(String targetTag) {
		// A tab without a tag sends nothing. The series-contents tag falls through to default and
		// also sends nothing.
		if (null == targetTag) {
			return;
		}
		switch(targetTag) {
			case TAG_CONTENTS_LIST:
				sendFAClickContentList();
				break;
			case TAG_SERIES_LIST:
				sendFAClickSeriesList();
				break;
			default:
				break;
		}
	}

	private void sendFAClickFooterBook() {
		Bundle params = new Bundle();
		//スクリーン名
		params.putString("screen_name","DownloadList");
		FADispatcher.Companion.getInstance().sendEvent(AnalyticsEvent.CLICK_FOOTER_BOOK, params);
	}

	private void sendFAClickFooterHome() {
		Bundle params = new Bundle();
		//スクリーン名
		params.putString("screen_name","DownloadList");
		FADispatcher.Companion.getInstance().sendEvent(AnalyticsEvent.CLICK_FOOTER_HOME, params);
	}

	private void sendFAClickFooterMenu() {
		Bundle params = new Bundle();
		//スクリーン名
		params.putString("screen_name","DownloadList");
		//フッタメニュー状態
		params.putString("badge_state", getFADownloadBadgeState());
		FADispatcher.Companion.getInstance().sendEvent(AnalyticsEvent.CLICK_FOOTER_MENU, params);

	}

	private void sendFAClickFooterMyPage() {
		Bundle params = new Bundle();
		//スクリーン名
		params.putString("screen_name","DownloadList");
		FADispatcher.Companion.getInstance().sendEvent(AnalyticsEvent.CLICK_FOOTER_MY_PAGE, params);
	}

	private void sendFAClickFooterEcSite() {
		Bundle params = new Bundle();
		//スクリーン名
		params.putString("screen_name","DownloadList");
		FADispatcher.Companion.getInstance().sendEvent(AnalyticsEvent.CLICK_FOOTER_EC_SITE, params);
	}

	private void sendFAScreenView() {
		Bundle params = new Bundle();
		//エピソードリスト表示種別
		params.putString("download_list_display_type", DownloadAnalytics2.getDisplayType());
		//エピソードリスト現在の並び順
		params.putString("download_list_sort_order", DownloadAnalytics2.getSortOrder());
		//ネットワークアクセス情報
		params.putString("network_access_info", Network.getInstance().getNetworkTypeString());
		//エピソードリスト画面経由
		params.putString("download_list_via", DownloadAnalytics2.getVia());
		//エピソードリスト表示数
		Cursor cursor = this.getContentResolver().query(Contents.CONTENT_URI,
				null,
				null,
				null,
				null);
		// The count is the number of rows in a query over all of Contents. A null cursor is
		// reported as 0.
		int cnt = 0;
		if (cursor != null) {
			cnt = cursor.getCount();
			cursor.close();
		}
		params.putString("download_content_count", String.valueOf(cnt));

		//スクリーン名
		params.putString("screen_name","DownloadList");
		//スクリーンクラス名
		params.putString("screen_class","MyContentsActivity");
		FADispatcher.Companion.getInstance().sendEvent(AnalyticsEvent.SCREEN_VIEW, params);
	}

	private void sendFAClickSeriesList(){
		Bundle params = new Bundle();
		//シリーズリスト現在の並び順
		params.putString("download_list_sort_order", DownloadAnalytics2.getSeriesSortOrder());
		//スクリーン名
		params.putString("screen_name","DownloadList");
		FADispatcher.Companion.getInstance().sendEvent(AnalyticsEvent.CLICK_SERIES_LIST, params);
	}

	private void sendFAClickContentList() {
		Bundle params = new Bundle();
		//エピソードリスト現在の並び順
		params.putString("download_list_sort_order", DownloadAnalytics2.getContentsSortOrder());
		//スクリーン名
		params.putString("screen_name","DownloadList");
		FADispatcher.Companion.getInstance().sendEvent(AnalyticsEvent.CLICK_CONTENTS_LIST, params);
	}

	private void sendFAClickHeaderBack() {
		Bundle params = new Bundle();
		//スクリーン名
		params.putString("screen_name","DownloadList");
		FADispatcher.Companion.getInstance().sendEvent(AnalyticsEvent.CLICK_HEADER_BACK, params);
	}

	private void sendFAClickHeaderSearch() {
		Bundle params = new Bundle();
		//スクリーン名
		params.putString("screen_name","DownloadList");
		FADispatcher.Companion.getInstance().sendEvent(AnalyticsEvent.CLICK_HEADER_SEARCH, params);
	}

	private String getFADownloadBadgeState() {
		// State is read from the badge views that updateDownloadBarButtonBadge sets, so it matches
		// what is on screen. The views are checked in a fixed order: count, then failure, then
		// unplayed.
		if (findViewById(R.id.badge_footer_download_count).getVisibility() == View.VISIBLE) {
			//ダウンロード中
			return "2";
		} else if (findViewById(R.id.badge_footer_download_failure).getVisibility() == View.VISIBLE) {
			//ダウンロード失敗
			return "3";
		} else if (findViewById(R.id.badge_footer_download_unplay).getVisibility() == View.VISIBLE) {
			//未再生あり
			return "1";
		} else {
			//なし
			return "0";
		}
	}

	@Override
	public void tappedLogin() {
		// Each tapped handler that opens StoreActivity passes the page's URL and finishes this
		// screen. Library also finishes, while download, settings and application info keep this
		// screen.
		Intent intent = new Intent(getApplicationContext(),StoreActivity.class);
		intent.putExtra("url", AccessPoint.getUrl(R.id.url_login));
		startActivity(intent);
		finish();
	}

	@Override
	public void tappedOtherLogin() {
		Intent intent = new Intent(getApplicationContext(),StoreActivity.class);
		intent.putExtra("url", AccessPoint.getUrl(R.id.url_other_login));
		startActivity(intent);
		finish();
	}

	@Override
	public void tappedLogout() {
		Intent intent = new Intent(getApplicationContext(),StoreActivity.class);
		intent.putExtra("url", AccessPoint.getUrl(R.id.url_logout));
		startActivity(intent);
		finish();
	}

	@Override
	public void tappedNewMember() {
		Intent intent = new Intent(getApplicationContext(),StoreActivity.class);
		intent.putExtra("url", AccessPoint.getUrl(R.id.url_new_member));
		startActivity(intent);
		finish();
	}

	@Override
	public void tappedCampaign() {
		Intent intent = new Intent(getApplicationContext(),StoreActivity.class);
		intent.putExtra("url", AccessPoint.getUrl(R.id.url_campaign));
		startActivity(intent);
		finish();
	}

	@Override
	public void tappedPointAndCoin() {
		Intent intent = new Intent(getApplicationContext(),StoreActivity.class);
		intent.putExtra("url", AccessPoint.getUrl(R.id.url_coin_manage));
		startActivity(intent);
		finish();
	}

	@Override
	public void tappedLibrary() {
		Intent intent = new Intent(this,BookLibraryActivity.class);
		startActivity(intent);
		finish();
	}

	@Override
	public void tappedDownload() {
		// This screen is already on top, so no second instance is created and the current tab
		// state is kept.
		Intent intent = new Intent(this,MyContentsActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		// This screen stays, so the badge is refreshed and the popup is closed here.
		BadgeHub.getInstance().refresh();
		hideOptionMenu();
	}

	@Override
	public void tappedRequest() {
		Intent intent = new Intent(getApplicationContext(),StoreActivity.class);
		intent.putExtra("url", AccessPoint.getUrl(R.id.url_req));
		startActivity(intent);
		finish();
	}

	@Override
	public void tappedFAQ() {
		Intent intent = new Intent(getApplicationContext(),StoreActivity.class);
		intent.putExtra("url", AccessPoint.getUrl(R.id.url_faq));
		startActivity(intent);
		finish();
	}

	@Override
	public void tappedInformation() {
		Intent intent = new Intent(getApplicationContext(),StoreActivity.class);
		intent.putExtra("url", AccessPoint.getUrl(R.id.url_danimestore_info));
		startActivity(intent);
		finish();
	}

	@Override
	public void tappedTutorial() {
		Intent intent = new Intent(getApplicationContext(),StoreActivity.class);
		intent.putExtra("url", AccessPoint.getUrl(R.id.url_tutorial));
		startActivity(intent);
		finish();
	}

	@Override
	public void tappedApplicationSetting() {
		// Settings and application info open above this screen without finishing it, so back
		// returns here.
		Intent intent = new Intent(this,SettingsActivity.class);
		startActivity(intent);
		hideOptionMenu();
	}

	@Override
	public void tappedApplicationInfo() {
		Intent intent = new Intent(this,ApplicationInfoActivity.class);
		startActivity(intent);
		hideOptionMenu();
	}

	@Override
	public void tappedReload() {
		// NOP
	}

	@Override
	public void tappedUserSetting() {
		Intent intent = new Intent(getApplicationContext(),StoreActivity.class);
		intent.putExtra("url", AccessPoint.getUrl(R.id.url_usersetting));
		startActivity(intent);
		finish();
	}

	@Override
	public void onConfigurationChanged(@NonNull Configuration newConfig) {
		// The popup is closed and the tab and edit offsets are reset, and the footer button texts
		// are chosen again for the new orientation, all before super runs.
		hideOptionMenu();
		initLayoutTabAndEditIfNeeded();
		setFooterText();
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onMultiWindowModeChanged(boolean isInMultiWindowMode, @NonNull Configuration newConfig) {
		super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
		// Entering or leaving multi-window can change between portrait and landscape windows, so
		// the footer texts are chosen again.
		setFooterText();
	}

	@Override
	public void updateTotalBadge() {
		// Shares updateDownloadBadge with the content observer and onCreateOptionsMenu, so every
		// path to the badge gives the same result.
		updateDownloadBadge();
	}

	/*
	 * フラグメントのView生成時に呼ばれる
	 */
	@Override
	public void onFragmentViewCreated(){
		// For the two lists the series title is hidden and the tab bar is shown only when the list
		// has items. The series episode list always shows its title.
		if (TextUtils.equals(sSelectedFragment, TAG_SERIES_LIST) ||
				TextUtils.equals(sSelectedFragment,TAG_CONTENTS_LIST)) {
			mSeriesName.setVisibility(View.GONE);
			initLayoutTabAndEditIfNeeded();
		} else {
			showPageNavigationView();
			initLayoutTabAndEditPosition();
		}
	}

	/*
	 * フラグメントの表示状態変更時に呼ばれる
	 */
	@Override
	public void onFragmentHiddenChanged(boolean hidden) {
		// Only a top-level list becoming visible is handled. Hide events and the series episode
		// list are ignored.
		if (!hidden) {
			if (!TextUtils.equals(sSelectedFragment,TAG_LIST_IN_SERIES_CONTENT_LIST)) {
				initLayoutTabAndEditIfNeeded();
			}
		}
	}

	/*
	 * リストに項目があればタブ等を表示し、
	 * タブと編集レイアウトの位置を初期化する
	 */
	private void initLayoutTabAndEditIfNeeded() {
		// This can only show the tab bar. Hiding is done by hidePageNavigationView, for example
		// after all contents are deleted, so an empty list keeps its current visibility.
		if (needShowTabLayout()) {
			showPageNavigationView();
		}
		initLayoutTabAndEditPosition();
	}

	/*
	 * シリーズ名とタブを非表示にする
	 */
	@Override
	public void hidePageNavigationView(){
		mSeriesName.setVisibility(View.GONE);
		mTabLayout.setVisibility(View.GONE);
	}

	@Override
	public void showPageNavigationView() {
		switch (sSelectedFragment) {
			case TAG_LIST_IN_SERIES_CONTENT_LIST:
				mTabLayout.setVisibility(View.GONE);
				mSeriesName.setVisibility(View.VISIBLE);
				// The series title comes from the current fragment, which is the series' episode
				// list in this case.
				mSeriesName.setText(mFragment.getTitle(this));
				break;
			case TAG_CONTENTS_LIST:
			case TAG_SERIES_LIST:
				mSeriesName.setVisibility(View.GONE);
				mTabLayout.setVisibility(View.VISIBLE);
				break;
		}
	}

	private void updateTabView(){
		// The highlight follows sSelectedTab, so it has to be updated after every change to that
		// field.
		updateEpisodeListTab(sSelectedTab == TAB_CONTENTS_LIST);
		updateSeriesListTab(sSelectedTab == TAB_SERIES_LIST);
	}

	private void updateEpisodeListTab(boolean isCurrentView) {
		// Null until createEpisodeListTabView has run.
		if(mTabEpisodeView != null) {
			TextView textView = mTabEpisodeView.findViewById(R.id.tab_layout_text_view);
			ImageView imageView = mTabEpisodeView.findViewById(R.id.tab_download_current_image);
			View layoutView = mTabEpisodeView.findViewById(R.id.tab_layout_without_current_image);

			if (isCurrentView) {
				layoutView.setBackgroundResource(R.color.download_tab_color_pressed);
				imageView.setVisibility(View.VISIBLE);
				textView.setTextColor(ContextCompat.getColor(this, R.color.download_tab_text_color_pressed));
				textView.setCompoundDrawablesRelativeWithIntrinsicBounds(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_all_episode_tab_active, getTheme()), null, null, null);
			} else {
				layoutView.setBackgroundResource(R.color.download_tab_color);
				imageView.setVisibility(View.INVISIBLE);
				textView.setTextColor(ContextCompat.getColor(this, R.color.download_tab_text_color));
				textView.setCompoundDrawablesRelativeWithIntrinsicBounds(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_all_episode_tab_normal, getTheme()), null, null, null);
			}
		}
	}

	private void updateSeriesListTab(boolean isCurrentView) {
		if(mTabSeriesView != null) {
			TextView textView = mTabSeriesView.findViewById(R.id.tab_layout_text_view);
			ImageView imageView = mTabSeriesView.findViewById(R.id.tab_download_current_image);
			View layoutView = mTabSeriesView.findViewById(R.id.tab_layout_without_current_image);
			if (isCurrentView) {
				layoutView.setBackgroundResource(R.color.download_tab_color_pressed);
				imageView.setVisibility(View.VISIBLE);
				textView.setTextColor(ContextCompat.getColor(this, R.color.download_tab_text_color_pressed));
				textView.setCompoundDrawablesRelativeWithIntrinsicBounds(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_all_series_tab_active, getTheme()), null, null, null);
			} else {
				layoutView.setBackgroundResource(R.color.download_tab_color);
				imageView.setVisibility(View.INVISIBLE);
				textView.setTextColor(ContextCompat.getColor(this, R.color.download_tab_text_color));
				textView.setCompoundDrawablesRelativeWithIntrinsicBounds(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_all_series_tab_normal, getTheme()), null, null, null);
			}
		}
	}

	/*
	 * リストに項目がある場合にtrue
	 */
	private boolean needShowTabLayout() {
		// False when the adapter is null or holds no rows.
		return mFragment.getListAdapter() != null && mFragment.getListAdapter().getCount() > 0;
	}

	/*
	 * タブと編集レイアウトの位置を初期化する
	 */
	private void initLayoutTabAndEditPosition() {
		// An offset of 0 resets the tab bar margin, and the current fragment gets the same reset
		// for its edit layout.
		updateLayoutTabPosition(0);
		if (mFragment != null) {
			mFragment.updateLayoutEditPosition(0);
		}
	}

	/*
	 * タブ部分の上マージンを更新する
	 */
	@Override
	public void updateLayoutTabPosition(int dimen) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mTabConstraintView != null) {
					// The layout params are changed in place, so invalidate and requestLayout are
					// needed for the new top margin to take effect.
					ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)
							mTabConstraintView.getLayoutParams();
					layoutParams.topMargin= dimen;
					mTabConstraintView.invalidate();
					mTabConstraintView.requestLayout();
				}
			}
		});
	}

	/*
	 * フッタボタンをセットする処理
	 */
	private void setUpRippleEffect(){
		OriginalRippleEffectButton button = findViewById(R.id.button_top);
		button.setUpRippleEffect(findViewById(R.id.button_top_ripple_effect));
		// All five footer buttons share onClickMenu, which branches on the view id.
		button.setOnClickListener(this::onClickMenu);
		OriginalRippleEffectButton button1 = findViewById(R.id.button_my_page);
		button1.setUpRippleEffect(findViewById(R.id.button_my_page_ripple_effect));
		button1.setOnClickListener(this::onClickMenu);
		OriginalRippleEffectButton button2 = findViewById(R.id.button_book);
		button2.setUpRippleEffect(findViewById(R.id.button_book_ripple_effect));
		button2.setOnClickListener(this::onClickMenu);
		OriginalRippleEffectButton button3 = findViewById(R.id.button_goods);
		button3.setUpRippleEffect(findViewById(R.id.button_goods_ripple_effect));
		button3.setOnClickListener(this::onClickMenu);
		OriginalRippleEffectButton button4 = findViewById(R.id.button_footer_menu);
		button4.setUpRippleEffect(findViewById(R.id.button_footer_menu_ripple_effect));
		button4.setOnClickListener(this::onClickMenu);
	}

	/*
	 * 画面回転時やマルチウィンドウ状態変更時に呼ばれる。
	 * 画面の向きに合わせてボタンの文言を変更する。
	 */
	private void setFooterText(){
		// Every cached fragment is updated, not only the visible one, so hidden lists show the
		// right text when shown. Buttons may still be null if a fragment's view has not been
		// created.
		if(ContextUtils.isPortraitWindow(this)) {
			for (String name : mFragmentMap.keySet()) {
				EditableListFragment fragment  = mFragmentMap.get(name);
				if (fragment != null) {
					if (fragment.mBatchLicenseButton != null) {
						fragment.mBatchLicenseButton.setText(R.string.button_contents_list_batch_license_portrait);
					}
					if (fragment.mPauseRestartContentsButton != null) {
						fragment.mPauseRestartContentsButton.setText(R.string.button_download_pause_restart_portrait);
					}
				}
			}
		} else {
			for (String name : mFragmentMap.keySet()) {
				EditableListFragment fragment  = mFragmentMap.get(name);
				if (fragment != null) {
					if (fragment.mBatchLicenseButton != null) {
						fragment.mBatchLicenseButton.setText(R.string.button_contents_list_batch_license_landscape);
					}
					if (fragment.mPauseRestartContentsButton != null) {
						fragment.mPauseRestartContentsButton.setText(R.string.button_download_pause_restart_landscape);
					}
				}
			}
		}
	}

	@Override
	public void onDeletedAllContents() {
		// シリーズコンテンツリストの表示中に全削除されたら空のリストではなく一つ前の画面に戻す
		if (TAG_LIST_IN_SERIES_CONTENT_LIST.equals(sSelectedFragment)) {
			// Deleting everything from a series' episode list returns to the series list. In the
			// episode list the tab bar is hidden, and the series list is left as it is.
			showContentsOrSeries(TAG_SERIES_LIST, TAB_SERIES_LIST);
		} else if (TAG_CONTENTS_LIST.equals(sSelectedFragment)) {
			hidePageNavigationView();
		}
	}

	@Override
	public void onShow(String seriesId) {
		// Called by a list fragment when a series is chosen, which opens that series' episodes.
		showSeriesContents(seriesId);
	}

	/**
	 * ダウンロード状態監視
	 */
    private final ContentObserver mContentObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			// The handler uses the main looper, so onChange runs on the main thread and refreshes
			// the badge after any change under Downloads.
			updateDownloadBadge();
		}
	};

	@Override
	public void onStart() {
		super.onStart();
		// Descendant URIs are watched too, but only between onStart and onStop. The badge is
		// refreshed at once to pick up changes made while the screen was stopped.
		getContentResolver().registerContentObserver(Downloads.CONTENT_URI, true, mContentObserver);
		updateDownloadBadge();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Pairs with the registration in onStart, so nothing is observed while the screen is
		// stopped.
		getContentResolver().unregisterContentObserver(mContentObserver);
	}

}
