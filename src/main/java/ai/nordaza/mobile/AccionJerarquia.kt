/*
 * Declares two AccionJerarquia constants, SUPERIOR and SUBORDINADOS, ordered as written.
 */
package ai.nordaza.mobile

enum class AccionJerarquia {
    SUPERIOR,
    SUBORDINADOS,
}
