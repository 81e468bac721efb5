/*
 * Pairs a candidate photo's MIME type with its Base64-encoded content.
 */
package ai.nordaza.mobile

data class FotoCandidato(val mime: String, val base64: String)
