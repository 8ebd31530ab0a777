/*
 * Value holder for one content's reading-completed flag and its update time, with equality,
 * hashing and text form built from all three fields.
 */
package unnamed

class BookReadingCompletedResendData(
    val contentId: String,
    val readingCompleted: Boolean,
    val updateAt: String
)
{
    /**
     * Takes the update time from the meta's value, and a null meta yields an empty string, which
     * the init check then rejects.
     */
    constructor(contentId: String, readingCompleted: Boolean, contentMeta: ContentMeta?) :
        this(contentId, readingCompleted, contentMeta?.value ?: "")

    /**
     * Every instance must carry a non-empty update time; an empty one makes construction throw a
     * plain Exception.
     */
    init {
        if (updateAt.isEmpty())
            throw Exception()
    }

    override fun equals(other: Any?): Boolean
    {
        if (this === other)
            return true
        if (other !is BookReadingCompletedResendData)
            return false
        if (this.contentId != other.contentId)
            return false
        if (this.readingCompleted != other.readingCompleted)
            return false
        if (this.updateAt != other.updateAt)
            return false
        return true
    }

    override fun hashCode(): Int
    {
        // Combines the same three fields that equals compares, so equal objects always hash
        // equally.
        var result = contentId.hashCode()
        result = 31 * result + readingCompleted.hashCode()
        result = 31 * result + updateAt.hashCode()
        return result
    }

    override fun toString(): String
    {
        return "BookReadingCompletedResendData(" +
            "contentId=$contentId, " +
            "readingCompleted=$readingCompleted, " +
            "updateAt=$updateAt" +
            ")"
    }
}
