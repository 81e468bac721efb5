/*
 * Names the three screens the coordinator switches between.
 */
package ai.nordaza.mobile

enum class PuestoMaestroScreen { LIST, CREATE, DETAIL }
