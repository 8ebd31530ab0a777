/*
 * Callbacks through which information objects return related-book view models for the next and
 * no-next screens.
 */
package com.ixvano.android.danimeapp.recommend

import com.ixvano.android.danimeapp.recommend.relatedbook.AnimeRelatedBookViewModel

interface PlaybackEndInformationDelegate {
    fun completionGetAnimeNextRelatedBook(viewModel: AnimeRelatedBookViewModel)
    fun completionGetAnimeNoNextRelatedBook(viewModel: AnimeRelatedBookViewModel)
}
