/*
 * Exception that carries a numeric codigo along with its message.
 */
package uy.prinera.nextelapp

class ApiError(val codigo: Int, mensaje: String) : Exception(mensaje)
