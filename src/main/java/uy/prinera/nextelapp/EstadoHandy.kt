/*
 * Immutable state snapshot whose defaults are Canal.LIBRE, an empty quien, no llamada, and null
 * clave and grupo.
 */
package uy.prinera.nextelapp

data class EstadoHandy(
    val canal: Canal = Canal.LIBRE,
    val quien: String = "",
    val llamada: Boolean = false,
    val clave: String? = null,
    val grupo: String? = null
)
