/*
 * Shows the profile sheet: the user's alias, a Disponible switch, buttons for support and the
 * privacy policy, any blocked users with an unblock button, sign-out, and account deletion. The
 * ver state chooses which overlay is drawn after the Column: Soporte, the privacy sheet, or a
 * confirmation before deleting the account. The switch writes both its local state and
 * Nucleo.quiereDisponible, and starts or stops ServicioHandy. Server changes such as an unblock
 * only show here once the caller passes a new Datos.
 */
package uy.prinera.nextelapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Perfil: el alias, estar disponible, soporte, la política, los bloqueados y la cuenta. */
@Composable
fun Perfil(d: Datos, cerrar: () -> Unit) = Hoja("Perfil", cerrar) {
    val c = LocalContext.current
    // This value is read from Nucleo only when the sheet first composes. Later changes to
    // Nucleo.quiereDisponible from elsewhere are not picked up while the sheet stays open.
    var disponible by remember { mutableStateOf(Nucleo.quiereDisponible) }
    var ver by remember { mutableStateOf<String?>(null) } // "soporte", "politica" o "borrar"
    Column(
        Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Pantallita(Modifier.fillMaxWidth()) {
            Letra("TU ALIAS", tam = 12, color = NaranjaTenue, lcd = true)
            Letra("@${d.yo.alias}", tam = 22, peso = FontWeight.Bold, color = Naranja, lcd = true)
        }
        // Disponible: el servicio escucha al handy aunque la app no esté a la vista.
        Row(
            Modifier.fillMaxWidth().toggleable(disponible) { on ->
                disponible = on
                // Storing the choice in Nucleo is what Inicio checks on entry to decide whether to
                // request permissions and start the service.
                Nucleo.quiereDisponible = on
                // This path starts the service without requesting permissions first, unlike
                // Inicio's launch effect.
                if (on) ServicioHandy.arrancar(c) else ServicioHandy.parar(c)
            }.padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Punto(disponible)
            Spacer(Modifier.width(10.dp))
            Letra("Disponible", Modifier.weight(1f), tam = 18)
            Letra(if (disponible) "SÍ" else "NO", tam = 14, peso = FontWeight.Bold, color = Naranja, lcd = true)
        }
        Boton("Soporte", Modifier.fillMaxWidth(), hueco = true) { ver = "soporte" }
        Boton("Política de privacidad", Modifier.fillMaxWidth(), hueco = true) { ver = "politica" }
        // The BLOQUEADOS heading and rows are left out when no one is blocked.
        if (d.bloqueados.isNotEmpty()) {
            Letra("BLOQUEADOS", Modifier.padding(top = 8.dp), tam = 13, color = NaranjaTenue, lcd = true)
            d.bloqueados.forEach { b ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Letra("@${b.alias}", Modifier.weight(1f), tam = 17)
                    // The DELETE sends the blocked user's id. The row stays until d changes,
                    // because d is a parameter and not local state.
                    Boton("Desbloquear", hueco = true) { Nucleo.hacer("DELETE", "/api/bloqueos/${b.id}") }
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        // Signing out calls Nucleo.olvidar directly with no confirmation, while account deletion
        // goes through Confirmar.
        Boton("Salir", Modifier.fillMaxWidth()) { Nucleo.olvidar() }
        Boton("Borrar mi cuenta", Modifier.fillMaxWidth(), hueco = true, peligro = true) { ver = "borrar" }
    }
    // In the "borrar" branch, Nucleo.olvidar is passed as the trailing lambda of the DELETE on
    // /api/cuenta instead of being called right away as Salir does.
    when (ver) {
        "soporte" -> Soporte { ver = null }
        "politica" -> Hoja("Privacidad", { ver = null }) { TextoPrivacidad(Modifier.weight(1f)) }
        "borrar" -> Confirmar(
            "¿Borrar tu cuenta? Se borran tu alias, tus contactos y tus mensajes. No se puede deshacer.",
            "Borrar mi cuenta", { ver = null }, peligro = true
        ) { Nucleo.hacer("DELETE", "/api/cuenta") { Nucleo.olvidar() } }
    }
}
