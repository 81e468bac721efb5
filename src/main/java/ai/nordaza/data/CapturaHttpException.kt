/*
 * Error carrying a status code and response text, with the status in its message.
 */
package ai.nordaza.data

internal class CapturaHttpException(val status: Int, val response: String) : IllegalStateException("captura_http_$status")
