/*
 * Holds a non-null nivel plus nullable alcance and detalleFrecuenciaDuracion strings as one
 * immutable value.
 */
package ai.nordaza.application

data class BackendViajeDraft(val nivel: String, val alcance: String?, val detalleFrecuenciaDuracion: String?)
