/*
 * Holds the status views of one book row and fills them from a BookInfo. bind sets the label texts
 * and the visibility of the download, read, expiration and sale-limit views. It then passes the
 * same facts to updateMargins, which picks the top margin of the purchase status container.
 * setTopMargin converts dp to pixels using the application's display density. It requires that
 * container's layout params to be ConstraintLayout.LayoutParams.
 */
package unnamed

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.ixvano.android.danimeapp.MyApplication

/**
 * 書籍関連のステータス系View群をまとめたもの
 */
class BookStatusViews(
    /**
     * 作品名 ラベル
     */
    private val volumeTitleLabel: TextView,

    /**
     * 購入ステータスコンテナ
     */
    private val bookStatusExpirationContainer: ViewGroup,

    /**
     * DLステータス コンテナ
     */
    private val downloadStatusContainer: ViewGroup,

    /**
     * 未読ステータス&既読ステータスコンテナ
     */
    private val readStatusContainer: ViewGroup,

    /**
     * 未読ラベル
     */
    private val unreadLabel: TextView,

    /**
     * 既読ラベル
     */
    private val readLabel: TextView,

    /**
     * 有効期限コンテナ
     */
    private val expirationDateContainer: ViewGroup,

    /**
     * 有効期限
     */
    private val expirationDateLabel: TextView,

    /**
     * 期間限定Label 位置右合わせ
     */
    private val saleExpirationDateLabelRight: TextView,

    /**
     * 期間限定Label 位置上Label
     */
    private val saleExpirationDateLabelTop: TextView
) {
    /**
     * マージンを見直す
     * @param expirationDate     有効期限
     * @param saleExpirationDate 期間限定販売期限
     */
    fun updateMargins(expirationDate: String?, saleExpirationDate: String?, isRead: Boolean, isDownloaded: Boolean) {

        // There are three cases. With nothing to show the margin is 0dp, with both dates present
        // it is 5dp, and otherwise 8dp. For example, an unread book with only a sale date gets
        // 8dp.
        if (expirationDate.isNullOrEmpty() && saleExpirationDate.isNullOrEmpty() && !isRead && !isDownloaded) {
            setTopMargin(0, bookStatusExpirationContainer)
        } else if (!expirationDate.isNullOrEmpty() && !saleExpirationDate.isNullOrEmpty()) {
            setTopMargin(5, bookStatusExpirationContainer)
        } else {
            setTopMargin(8, bookStatusExpirationContainer)
        }
    }

    /**
     * 巻情報を元にステータスViewに値をバインドする
     * @param info 巻情報
     */
    fun bind(info: BookInfo) {
        volumeTitleLabel.text = info.bookVolumeTitle

        val isDownloaded = info.isDownloaded
        downloadStatusContainer.visibility = if(isDownloaded) View.VISIBLE else View.GONE

        val isUnread = info.isUnread
        unreadLabel.visibility = if(isUnread) View.VISIBLE else View.GONE

        val isRead = info.isRead
        readLabel.visibility = if(isRead) View.VISIBLE else View.GONE

        // This value is what updateMargins receives as isRead, so an unread book also counts as
        // showing a read status.
        val showReadStatus = isUnread || isRead
        readStatusContainer.visibility = if(showReadStatus) View.VISIBLE else View.GONE

        val expirationDate = info.expirationLabel
        val saleExpirationDate = info.saleLabel
        // The container is visible if either date is present.
        if (!expirationDate.isNullOrEmpty() || !saleExpirationDate.isNullOrEmpty()) {
            expirationDateContainer.visibility = View.VISIBLE
        } else {
            expirationDateContainer.visibility = View.GONE
        }

        if (!expirationDate.isNullOrEmpty()) {
            expirationDateLabel.text = expirationDate
            expirationDateLabel.visibility = View.VISIBLE
        } else {
            expirationDateLabel.visibility = View.GONE
        }

        // 期間限定Labelの表示設定
        if (!saleExpirationDate.isNullOrEmpty()) {
            // Exactly one sale label is shown. It sits in the top position when an expiration date
            // also exists, and right-aligned otherwise.
            if (!expirationDate.isNullOrEmpty()) {
                saleExpirationDateLabelTop.text = saleExpirationDate
                saleExpirationDateLabelTop.visibility = View.VISIBLE
                saleExpirationDateLabelRight.visibility = View.GONE
            } else {
                saleExpirationDateLabelRight.text = saleExpirationDate
                saleExpirationDateLabelRight.visibility = View.VISIBLE
                saleExpirationDateLabelTop.visibility = View.GONE
            }
        } else {
            saleExpirationDateLabelTop.visibility = View.GONE
            saleExpirationDateLabelRight.visibility = View.GONE
        }

        updateMargins(expirationDate, saleExpirationDate, showReadStatus, isDownloaded)
    }

    /**
     *  viewのtopマージンを設定する
     *
     * @param marginDp viewのtopマージンに設定したい値 (dp単位)
     * @param view     マージンを設定する対象view
     */
    fun setTopMargin(marginDp: Int, view: ViewGroup) {
        // Throws ClassCastException if the container's parent is not a ConstraintLayout.
        val layoutParams = view.layoutParams as ConstraintLayout.LayoutParams
        // Leaves the margin unchanged when there is no application instance.
        val context = MyApplication.getInstance() ?: return
        val density = context.resources.displayMetrics.density
        // Truncates toward zero: 5dp at density 2.75 gives 13.75, so 13 px.
        val marginInPixel = (marginDp * density).toInt()
        layoutParams.setMargins(
            layoutParams.leftMargin,
            marginInPixel,
            layoutParams.rightMargin,
            layoutParams.bottomMargin
        )
        // Reassigning the params is what makes the view lay out again with the new margin.
        view.layoutParams = layoutParams
    }

    companion object
}
