/*
 * Declares five fixed constants, LISTA through PERFIL.
 */
package ai.nordaza.mobile

enum class PantallaProcesos { LISTA, VACANTES, REVISION, CANDIDATOS, PERFIL }
