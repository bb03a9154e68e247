package uy.prinera.nextelapp

/**
 * If both fields are null, clave becomes "unull".
 */
data class Destino(
    val contacto: Long? = null,
    val grupo: Long? = null
) {
    // Clave del destino: el grupo tiene prioridad sobre el contacto
    // Ej: "u24" para contacto 24, "g5" para grupo 5
    val clave: String
        get() = if (grupo != null) "g$grupo" else "u$contacto"
}
