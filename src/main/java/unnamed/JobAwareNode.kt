/*
 * Base node tied to a JobHandle: dispose removes it from that job, it always reports active and
 * has no child list, and job must be set before dispose or toString.
 */
package unnamed

abstract class JobAwareNode : BaseNode(), CancellableDisposable, HbbTVSwitcher {

    lateinit var job: JobHandle

    override val list: ChildHandle?
        get() {
            return null
        }

    override fun dispose() {
        job.removeNode(this)
    }

    override val isActive: Boolean
        get() {
            return true
        }


    override fun toString(): String = "${ObjectStrings.classSimpleName(this)}@${ObjectStrings.hexAddress(this)}" +
            "[job@${ObjectStrings.hexAddress(job)}]"
}
