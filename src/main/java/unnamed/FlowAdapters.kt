/*
 * Extension functions that wrap a Sink or a SourceDelegate in their adapter implementations.
 */
package unnamed

fun Sink.toObservableAdapter(): BufferedSink = ObservableAdapterImpl(this)

fun SourceDelegate.toFlowAdapter(): BufferedSource = FlowAdapterImpl(this)
