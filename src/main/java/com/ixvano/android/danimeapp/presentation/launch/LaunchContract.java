package com.ixvano.android.danimeapp.presentation.launch;

/**
 * Contracts between the launch screen and its presenter.
 */
public interface LaunchContract {
    interface CommonPresenter {
        /**
         * 現在の規約に同意済みか
         * @return 同意済み -> true / それ以外 -> false
         */
        boolean hasAgreedCurrentAPP();

        /**
         * 通知許可ダイアログを出す必要があるか
         * - Android13以上かどうかの判断
         * @return 今同意を求める必要がある -> true / それ以外 -> false
         */
        boolean needNotificationPermission();

        /**
         * オーバーレイ許可ダイアログを出す必要があるか
         * - オーバーレイ許可済みでないかの判断
         * - すでに同意済みでないかの判断
         * @return 今同意を求める必要がある -> true / それ以外 -> false
         */
        boolean needOverlayPermission();

        /**
         * 起動時の処理をする
         * (広告イベント送信など)
         */
        void onStartProcess();
    }

    interface ContractView {
    }

    interface CommonContractView {
        /**
         * Passed to showUpgradePlayerDialog so the view can report the user's agreement back.
         */
        interface UpgradePlayerAgreeListener {
            // アップグレードに同意した時の処理
            void onAgree();
        }

        void showUpgradePlayerDialog(UpgradePlayerAgreeListener listener);

        /**
         * The presenter calls this as the last step of onStartProcess.
         */
        void openStoreActivity();
    }
}
