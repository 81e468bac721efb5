/*
 * Lists four interview attitudes, each with a display label and an emoji string.
 */
package ai.nordaza.mobile

enum class ActitudEntrevista(val etiqueta: String, val cara: String) {
    NO_INTERESADO("No interesado", "\uD83D\uDE12"),
    APATICO("Apático", "\uD83D\uDE10"),
    INTERESADO("Interesado", "\uD83D\uDE42"),
    ENTUSIASMADO("Entusiasmado", "\uD83D\uDE03")
}
