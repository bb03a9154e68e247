package uy.prinera.nextelapp

import kotlinx.serialization.Serializable

/** Un mensaje del chat. */
@Serializable
data class Mensaje(
    val id: Long,
    val de: Long,
    val alias: String,
    val para: Long? = null,
    val grupo_id: Long? = null,
    val texto: String,
    val fecha: Long
)
