/*
 * Chooses which page-turn guide to show from the page direction and the animation type. It
 * remembers the last guide so that the same one is not shown twice in a row. update sets
 * currentGuide for callers to read, and reset clears the memory so that the next update shows its
 * guide again.
 */
package unnamed

import com.talbeza.bookreader.BookPageView
import com.ixvano.android.danimeapp.log.Log

object PageChangeGuide {
    var currentGuide: GuideType = GuideType.NONE
        private set
    private var lastGuide: GuideType = GuideType.NONE
   
    /**
     * Each of RIGHT_TO_LEFT, TOP_TO_BOTTOM and LEFT_TO_RIGHT maps SLIDE and SCROLL to its own
     * guide; any other animation type is logged and yields NONE.
     */
    fun update(pageProgressionDirection: PageDirection, pageAnimationType: BookPageView.PageAnimationType) {
        val guideType: GuideType
        when (pageProgressionDirection) {
            PageDirection.RIGHT_TO_LEFT -> {
                when(pageAnimationType) {
                    BookPageView.PageAnimationType.SLIDE -> guideType = GuideType.HORIZONTAL_LEFT_SLIDE
                    BookPageView.PageAnimationType.SCROLL -> guideType = GuideType.HORIZONTAL_LEFT_FREESCROLL
                    else -> {
                        Log.v("book change guide type unknown pageAnimationType")
                        guideType = GuideType.NONE
                    }
                }
            }
            PageDirection.TOP_TO_BOTTOM -> {
                when(pageAnimationType) {
                    BookPageView.PageAnimationType.SLIDE -> guideType = GuideType.VERTICAL_SLIDE
                    BookPageView.PageAnimationType.SCROLL -> guideType = GuideType.VERTICAL_FREESCROLL
                    else -> {
                        Log.v("book change guide type unknown pageAnimationType")
                        guideType = GuideType.NONE
                    }
                }
            }
            PageDirection.LEFT_TO_RIGHT -> {
                when(pageAnimationType) {
                    BookPageView.PageAnimationType.SLIDE -> guideType = GuideType.HORIZONTAL_RIGHT_SLIDE
                    BookPageView.PageAnimationType.SCROLL -> guideType = GuideType.HORIZONTAL_RIGHT_FREESCROLL
                    else -> {
                        Log.v("book change guide type unknown pageAnimationType")
                        guideType = GuideType.NONE
                    }
                }
            }
        }
        // Two calls with RIGHT_TO_LEFT and SLIDE give HORIZONTAL_LEFT_SLIDE, then NONE. An unknown
        // animation type stores NONE in lastGuide, so the next known combination is shown even if
        // it matches the one before.
        if (lastGuide == guideType) {
            // 前回と同じガイドの場合は表示しない
            currentGuide = GuideType.NONE 
        } else {
            // ガイドを表示し、次回比較のために保持する
            currentGuide = guideType
            lastGuide = guideType
        }
    }
   
    fun reset() {
        currentGuide = GuideType.NONE
        lastGuide = GuideType.NONE
    }
}
