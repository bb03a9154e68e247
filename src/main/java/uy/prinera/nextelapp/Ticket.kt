package uy.prinera.nextelapp

/** Un ticket de soporte, con su respuesta si ya la tiene. */
internal data class Ticket(
    val id:         Long,
    val tipo:       String,
    val texto:      String,
    val creado:     Long,
    val resuelto:   Boolean,
    val respuesta:  String?,
    val respondido: Long?,
)
