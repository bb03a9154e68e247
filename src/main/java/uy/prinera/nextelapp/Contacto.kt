/*
 * Serializable contact with an id, an alias and an online flag that is false when omitted.
 */
package uy.prinera.nextelapp

import kotlinx.serialization.Serializable

@Serializable
data class Contacto(
    val id: Long,
    val alias: String,
    val en_linea: Boolean = false
)
