/*
 * Toggles the shared ViewBridge between unscaled and 2x zoom centred on the tapped point; does
 * nothing without an instance or scale.
 */
package unnamed

class ZoomHelper {

    /**
     * ズーム処理
     */
    fun toggleZoom(x: Float, y: Float) {
        val bridge = ViewBridge.getInstance()
        bridge?.getScale()?.let {
            // Only an exact 1.0 scale zooms in; any other scale, including partial zoom, resets.
            if (it == 1.0f) {
                ViewBridge.getInstance()?.setScaleAt(2.0f, x, y)
            } else {
                ViewBridge.getInstance()?.resetScale()
            }
        }
    }

    companion object
}
