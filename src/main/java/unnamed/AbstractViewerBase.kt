/*
 * Sealed, empty base joining ReaderViewBase and ViewerListener; subclasses must share its package
 * and module.
 */
package unnamed

sealed class AbstractViewerBase : ReaderViewBase(), ViewerListener {


}
