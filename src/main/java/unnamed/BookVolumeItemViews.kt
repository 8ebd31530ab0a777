/*
 * Pushes one VolumeDetail into the views of a book volume item in a single bind call. Most
 * visibility is a direct VISIBLE or GONE mapping from one VolumeDetail predicate. Each container
 * is shown only when at least one of its buttons is shown, so an empty group takes no space. The
 * description is rendered from tagged markup into spans. The download progress view is reset and
 * fed again on every bind, which suits reused rows.
 */
package unnamed

import android.text.SpannableStringBuilder
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.view.ViewGroup
import androidx.constraintlayout.widget.Group
import com.ixvano.android.danimeapp.R
import com.ixvano.android.danimeapp.book.bookviewsupportparts.BookVolumeDownloadProgressViewForButton
import com.ixvano.android.danimeapp.book.bookviewsupportparts.BookThumbnailImageView
import com.ixvano.android.danimeapp.log.Log

class BookVolumeItemViews(
    val thumbnailView: BookThumbnailImageView,
    val nextButton: Button,
    val previousButton: Button,
    val progressBar: ProgressBar,
    val publicationDateLabel: TextView,
    val freeVolumeExpiredLabel: TextView,
    val purchaseButtonContainer: ViewGroup,
    val purchaseButton: ViewGroup,
    val reservedButton: ViewGroup,
    val reserveButton: ViewGroup,
    val readAndDownloadButtonContainer: ViewGroup,
    val readButtonContainer: ViewGroup,
    val readButton: ViewGroup,
    val limitedTimeReadButton: ViewGroup,
    val downloadButtonContainer: ViewGroup,
    val downloadButton: ViewGroup,
    val downloadingButton: ViewGroup,
    val disabledDownloadButton: ViewGroup,
    val expiredView: Group,
    val descriptionLabel: TextView,
    val downloadProgressView: BookVolumeDownloadProgressViewForButton,
    val listener: BookVolumeDownloadProgressViewForButton.ButtonCancelListener
) {

    fun bind(info: VolumeDetail, className: String) {
        thumbnailView.setImageUrl(
            info.paidVolumeId,
            info.volume,
            className,
            R.drawable.ic_book_library_thumbnail_noimage
        )

        nextButton.visibility = if (info.hasPrevVolume()) {
            View.VISIBLE
        } else {
            View.GONE
        }
        previousButton.visibility = if (info.hasNextVolume()) {
            View.VISIBLE
        } else {
            View.GONE
        }

        // The bar shows readingProgress.limit only for volumes with a purchase option; otherwise
        // it is hidden rather than left at an old value.
        if (info.hasPurchaseOption()) {
            progressBar.visibility = View.VISIBLE
            progressBar.progress = info.readingProgress.limit
        } else {
            progressBar.visibility = View.GONE
        }

        val publicationDate = info.publicationDateText
        // A date is formatted through book_volume_publication_date; a null date hides the label
        // entirely.
        if (publicationDate != null) {
            publicationDateLabel.visibility = View.VISIBLE
            publicationDateLabel.text = publicationDateLabel.context.getString(R.string.book_volume_publication_date,
                    publicationDate)
        } else {
            publicationDateLabel.visibility = View.GONE
        }
        freeVolumeExpiredLabel.visibility = if (info.isFreeVolumePurchased()) {
            View.VISIBLE
        } else {
            View.GONE
        }

        val isPurchasable = info.isPurchasable()
        purchaseButton.visibility = when (isPurchasable) {
            true -> View.VISIBLE
            false -> View.GONE
        }
        val isReserved = info.isReserved()
        reservedButton.visibility = when (isReserved) {
            true -> View.VISIBLE
            false -> View.GONE
        }
        val isReservable = info.isReservable()
        reserveButton.visibility = when (isReservable) {
            true -> View.VISIBLE
            false -> View.GONE
        }
        // The container shows when any of the three purchase-related buttons does. A volume that
        // is neither purchasable, reserved nor reservable collapses the whole group.
        purchaseButtonContainer.visibility = when (isPurchasable || isReserved || isReservable) {
            true -> View.VISIBLE
            false -> View.GONE
        }

        val isExpired = info.isExpired()
        readButton.visibility = when (isExpired) {
            true -> View.VISIBLE
            false -> View.GONE
        }
        val hasExpiration = info.hasExpiration()
        limitedTimeReadButton.visibility = when (hasExpiration) {
            true -> View.VISIBLE
            false -> View.GONE
        }
        // The read container follows the OR of its two buttons' flags.
        readButtonContainer.visibility = when (isExpired || hasExpiration) {
            true -> View.VISIBLE
            false -> View.GONE
        }

        val isDownloadable = info.isDeliveryAvailable()
        downloadButton.visibility = when (isDownloadable) {
            true -> View.VISIBLE
            false -> View.GONE
        }
        val isDownloading = info.isDownloadable()
        downloadingButton.visibility = when (isDownloading) {
            true -> View.VISIBLE
            false -> View.GONE
        }
        val isDisabled = info.isDeliveryUnavailable()
        disabledDownloadButton.visibility = when (isDisabled) {
            true -> View.VISIBLE
            false -> View.GONE
        }
        // The download container is visible if any of the three download flags holds.
        downloadButtonContainer.visibility = when (isDownloadable || isDownloading || isDisabled) {
            true -> View.VISIBLE
            false -> View.GONE
        }

        val isPurchased = info.isPurchased()
        expiredView.visibility = when (isPurchased) {
            true -> {
                View.VISIBLE
            }
            false -> {
                View.GONE
            }
        }

        // The outer container ORs the read and download flags plus isPurchased. A purchased volume
        // therefore keeps it visible for expiredView even when every read and download button is
        // hidden.
        readAndDownloadButtonContainer.visibility = when (isExpired || hasExpiration || isDownloadable || isDownloading || isDisabled || isPurchased) {
            true -> {
                View.VISIBLE
            }
            false -> {
                View.GONE
            }
        }

        // descriptionLong is parsed as TextMarkup and appended through appendTaggedText, so its
        // tags become spans in the label instead of literal text.
        val text = info.descriptionLong
        val markup = TextMarkup(text)
        val builder = SpannableStringBuilder()
        builder.appendTaggedText(markup)
        descriptionLabel.text = builder

        val state = info.downloadDisplayStatus
        // Progress defaults to 0 and is taken from the state only when it is
        // DownloadState.Downloading; any other state posts 0.
        var progress = 0F
        if (state is DownloadState.Downloading) {
            progress = state.progress
            Log.v("progress = $progress")
        }

        // Setup, the listener and the progress post run on every bind, even while the view is
        // hidden, so a reused row never keeps a previous volume's progress.
        downloadProgressView.setupProgressBar()
        downloadProgressView.setListener(listener)
        downloadProgressView.visibility = if (isDownloading) {
            View.VISIBLE
        } else {
            View.GONE
        }
        downloadProgressView.postProgress(progress)
    }
}
