package unnamed

/** The page-turn animation of the open book, as the viewer's reader settings keep it. */
class AnimationController {
    fun getPageAnimationType(): com.talbeza.bookreader.BookPageView.PageAnimationType? {
        return ViewBridge.getInstance()?.getPageAnimationType()
    }
}
