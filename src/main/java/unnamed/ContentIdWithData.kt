/*
 * Pairs a content id with its ContentMeta, which may be null.
 */
package unnamed

public class ContentIdWithData(public val contentId: String,
                               public val contentData: ContentMeta?
                               )
