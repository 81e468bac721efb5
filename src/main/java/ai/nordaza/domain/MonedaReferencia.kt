/*
 * Lists the three currency codes that can serve as the reference currency.
 */
package ai.nordaza.domain

enum class MonedaReferencia { DOP, USD, EUR }
