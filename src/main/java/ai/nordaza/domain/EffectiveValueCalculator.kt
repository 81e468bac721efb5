/*
 * Picks the value that applies, with a vacancy override winning over the puesto master value.
 */
package ai.nordaza.domain

class EffectiveValueCalculator {
    /**
     * If overrideValue is null, masterValue is returned unchanged.
     */
    fun calculate(puesto: Puesto, vacancy: Vacancy): String = vacancy.overrideValue ?: puesto.masterValue
}
