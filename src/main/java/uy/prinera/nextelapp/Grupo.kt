/*
 * Serializable group record; when decoding, a missing creador becomes null and missing miembros
 * become an empty list.
 */
package uy.prinera.nextelapp

import kotlinx.serialization.Serializable

@Serializable
data class Grupo(
    val id: Long,
    val nombre: String,
    val creador: Long? = null,
    val miembros: List<Contacto> = emptyList()
)
