/*
 * Four field identifiers, with ordinal order matching their declaration.
 */
package ai.nordaza.mobile

enum class DescripcionPuestoCampoObjetivo {
    OBJETIVO,
    EXPERIENCIA,
    RESPONSABILIDAD,
    SUBALTERNOS
}
