package unnamed

/** What a viewer class (AbstractViewerBase) listens as; it declares no members. */
interface ViewerListener
