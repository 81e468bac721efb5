/*
 * Declares three AccionOferta constants; reordering them changes each ordinal and compareTo
 * result.
 */
package ai.nordaza.mobile

enum class AccionOferta {
    GUARDAR,
    REVISAR,
    GENERAR,
}
