/*
 * Serializable bundle of the session user, the ahora value, contacts, groups, messages and blocked
 * contacts.
 */
package uy.prinera.nextelapp

import kotlinx.serialization.Serializable

/**
 * The blocked list becomes empty when the input leaves it out.
 */
@Serializable
data class Datos(
    val yo: Yo,
    val ahora: Long,
    val contactos: List<Contacto>,
    val grupos: List<Grupo>,
    val mensajes: List<Mensaje>,
    val bloqueados: List<Contacto> = emptyList()
)

/** El usuario con la sesión abierta. */
@Serializable
data class Yo(val id: Long, val alias: String)
