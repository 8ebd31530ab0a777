/*
 * Wraps a URL string and turns it into a ReadEndInformation.Payload.
 */
package unnamed

class RequestUrl(private val url: String = "") {

    fun toRequest(): ReadEndInformation.Payload = ReadEndInformation.Payload(url)

}
