// Replacement for outside code: a country by its ISO 3166 code.
package ai.grazie.utils.mpp.geo

data class Country(val code: String)
