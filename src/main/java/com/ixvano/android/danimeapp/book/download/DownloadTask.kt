package com.ixvano.android.danimeapp.book.download

/** A running book download (pages or EPUB) that the queue holds as its current, cancellable download. */
interface DownloadTask : DownloadCancelable
