/*
 * Immutable record of one puesto: its superiorId link, whether it is declared a root, and its two
 * review flags.
 */
package ai.nordaza.mobile

data class JerarquiaPuesto(
    val puestoId:String,
    val nombre:String,
    val descripcionCompleta:Boolean,
    val experienciaObjetivo:Int?,
    val superiorId:String?,
    val raizDeclarada:Boolean,
    val superiorRevisado:Boolean,
    val subordinadosRevisados:Boolean,
)
