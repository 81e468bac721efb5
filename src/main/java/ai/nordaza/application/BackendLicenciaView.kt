/*
 * Holds a non-null nivel string and a tipo that may be null; equality compares both.
 */
package ai.nordaza.application

data class BackendLicenciaView(val nivel: String, val tipo: String?)
