/*
 * Holds a certificate session id and renders it as one-field JSON.
 */
package unnamed

class CertificateSession2(
    val certificateSessionId: String
) {
    fun toJson(): String {
        return """{"certificate_session_id":"$certificateSessionId"}"""
    }
}
