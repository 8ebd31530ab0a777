/*
 * Turns a prerender JSON object into an ordered list of file paths to read and hands them out one
 * at a time. The constructor parses configuration.contents into entries, throwing JSONException on
 * any missing or invalid field, then expands each entry into paths. nextFilePath walks that list,
 * while readIndex and totalCount report progress.
 */
package unnamed

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * 読み取り対象パスリストを生成。
 */
internal class PrerenderManifest(private val prerenderJson: JSONObject) {

    /**
     * Only jpeg and pdf pass; any other type value stops parsing with a JSONException.
     */
    private val supportedTypes: List<String> = arrayOf(CONTENT_TYPE_JPEG, CONTENT_TYPE_PDF).toList()

    private val contents: MutableList<ContentEntry> = mutableListOf()
    private val filePaths: MutableList<String> = mutableListOf()
    var readIndex: Int = 0
        private set
    /**
     * Holds Int.MAX_VALUE only until init finishes; after construction it is the number of paths.
     */
    var totalCount: Int = Int.MAX_VALUE
        private set

    /** 解析用データ保持 */
    private class ContentEntry(
        val pageCount: Int,
        val file: String,
        val type: String,
        val fallbackType: String?
    )

    @Throws(JSONException::class)
    private fun parseConfiguration() {
        if (!prerenderJson.has("configuration")) {
            throw JSONException("configuration not found")
        }

        val configurationJson: JSONObject = prerenderJson.getJSONObject("configuration")
        if (!configurationJson.has("contents")) {
            throw JSONException("configuration.contents not found")
        }

        val contentsJson: JSONArray = configurationJson.getJSONArray("contents")
        val contentsCount: Int = contentsJson.length()
        for (idx in 0 until contentsCount) {
            val contentJson: JSONObject = contentsJson.getJSONObject(idx)

            if (!contentJson.has("file")) {
                throw JSONException("configuration.contents.file not found")
            }
            if (!contentJson.has("type")) {
                throw JSONException("configuration.contents.type not found")
            }

            val type: String = contentJson.getString("type")
            if (!supportedTypes.contains(type)) {
                throw JSONException("configuration.contents.type invalid value:$type")
            }

            val fallbackType: String? = if (contentJson.has("fallback-type")) {
                contentJson.getString("fallback-type")
            } else {
                null
            }
            val file: String = contentJson.getString("file")

            val pageCount: Int
            // Page counts are read only for content that ends up as images, meaning jpeg, or pdf
            // with a jpeg fallback. They come from the top-level object keyed by the file name.
            // Plain pdf needs no such object and gets 0.
            if (type == CONTENT_TYPE_JPEG || (type == CONTENT_TYPE_PDF && fallbackType == CONTENT_TYPE_JPEG)) {
                if (!prerenderJson.has(file)) {
                    throw JSONException("[$file] not found")
                }

                val fileJson: JSONObject = prerenderJson.getJSONObject(file)
                if (!fileJson.has("FileLinkInfo")) {
                    throw JSONException("[$file.FileLinkInfo] not found")
                }

                val linkInfoJson: JSONObject = fileJson.getJSONObject("FileLinkInfo")
                if (!linkInfoJson.has("PageCount")) {
                    throw JSONException("[$file.FileLinkInfo.PageCount] not found")
                }

                pageCount =
                    try {
                        linkInfoJson.getInt("PageCount")
                    } catch (e: JSONException) {
                        throw JSONException("[$file.FileLinkInfo.PageCount is not a number")
                    }

                // A count below 1, such as 0, is rejected, so image content always yields at least
                // one path.
                if (pageCount < DEFAULT_PAGE_COUNT) {
                    throw JSONException("configuration.contents.index is less than $DEFAULT_PAGE_COUNT")
                }
            } else {
                pageCount = 0
            }

            contents.add(
                ContentEntry(
                    pageCount = pageCount,
                    file = file,
                    type = type,
                    fallbackType = fallbackType
                )
            )
        }
    }


    private fun classifyContents() {
        contents.forEach {
            if (it.type == CONTENT_TYPE_JPEG || (it.type == CONTENT_TYPE_PDF && it.fallbackType == CONTENT_TYPE_JPEG)) {
                addImagePaths(it)
            } else if (it.type == CONTENT_TYPE_PDF) {
                addPdfFile(it)
            }
        }
    }

    /**
     * Pages are numbered from 0. File "a" with 2 pages gives a/0.jpeg and a/1.jpeg; pdf with a
     * jpeg fallback also gives a/0.pdf and a/1.pdf after all the jpeg paths.
     */
    private fun addImagePaths(content: ContentEntry) {
        val file: String = content.file
        val pageCount: Int = content.pageCount
        for (page in 0 until pageCount) {
            filePaths.add("$file/$page.$EXT_JPEG")
        }
        if (content.type == CONTENT_TYPE_PDF) {
            for (page in 0 until pageCount) {
                filePaths.add("$file/$page.$EXT_PDF")
            }
        }
    }

    /**
     * Plain pdf content becomes one path, the file value itself, with no page suffix.
     */
    private fun addPdfFile(content: ContentEntry) {
        val file: String = content.file
        filePaths.add(file)
    }

    /**
     * Returns null once every path has been handed out, and keeps returning null on later calls.
     */
    fun nextFilePath(): String? {
        if (readIndex == filePaths.size) {
            return null
        }
        return filePaths[readIndex++]
    }

    /**
     * Parsing must run before classifying, because classifyContents only reads the entries that
     * parseConfiguration filled in.
     */
    init {
        parseConfiguration()
        classifyContents()
        readIndex = 0
        totalCount = filePaths.size
    }

    companion object {
        const val EXT_JPEG: String = "jpeg"
        const val EXT_PDF: String = "pdf"

        /**
         * Content type values equal the extensions, so the type jpeg also names the .jpeg suffix.
         */
        const val CONTENT_TYPE_JPEG: String = EXT_JPEG
        const val CONTENT_TYPE_PDF: String = EXT_PDF

        private const val DEFAULT_PAGE_COUNT: Int = 1
    }
}
