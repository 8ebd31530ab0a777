package unnamed

/** The base class of the viewer classes (AbstractViewerBase); it declares nothing of its own. */
abstract class ReaderViewBase
