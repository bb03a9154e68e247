/*
 * Stores the privacy policy as data and draws it with Compose. POLITICA holds the sections in
 * display order. TextoPrivacidad turns them into a scrolling column with a heading, the current
 * POLITICA_VERSION, and a bold title over each body. AceptarPrivacidad puts that text above two
 * full-width buttons and passes each tap to a callback supplied by the caller. Because the version
 * label reads the constant, the number shown always matches POLITICA_VERSION.
 */
package uy.prinera.nextelapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Versión de la política. Si cambia el texto de abajo, sube este número: la app
// vuelve a mostrar la pantalla y hay que aceptar la versión nueva. Son datos
// simples (lista de pares); el texto se dibuja con [TextoPrivacidad].
const val POLITICA_VERSION = 2

/**
 * Each pair is (title, body), and list order is the on-screen order. Bullets are "• " lines joined
 * with "\n" inside a single body string, so a new bullet extends that string rather than adding a
 * pair.
 */
val POLITICA: List<Pair<String, String>> = listOf(
    "Qué datos guardamos" to
        "• Tu alias.\n" +
        "• Tu PIN, guardado de forma irreversible (con scrypt): nadie, ni siquiera quien administra la app, puede leerlo.\n" +
        "• Tus contactos y los grupos en los que estás.\n" +
        "• Los mensajes escritos que mandás y recibís, para poder entregarlos y mostrarte la conversación.\n" +
        "• Si estás conectado o no, que ven solo tus contactos y los miembros de tus grupos.\n" +
        "• Los tickets de soporte que abrís, para poder responderlos.",
    "Qué NO guardamos" to
        "• La voz del handy: pasa en el momento de una persona a otra y no se graba ni se guarda en ningún lado.\n" +
        "• No pedimos número de teléfono, correo, nombre real ni foto.\n" +
        "• No accedemos a tu ubicación, a tus fotos ni a la agenda del teléfono.\n" +
        "• La dirección IP se usa solo unos minutos y solo en memoria, para frenar intentos de adivinar PIN.",
    "Para qué los usamos" to
        "Solo para que la app funcione: que tus contactos te encuentren por tu alias, entregarte mensajes y llamadas, y mantener tu sesión abierta. No mostramos publicidad, no armamos perfiles y no vendemos ni cedemos tus datos a nadie.",
    "Quién puede verlos" to
        "Tus mensajes los ven solo la persona o el grupo al que se los mandaste. Solo te puede escribir o llamar alguien que sea tu contacto. Los datos están en el servidor de la app; los proveedores que lo alojan o protegen la conexión no los usan para otra cosa.",
    "Permisos del teléfono" to
        "• Micrófono: solo mientras mantenés apretado HABLAR o la tecla de volumen.\n" +
        "• Notificaciones: para avisarte de llamadas y mensajes.\n" +
        "• Segundo plano: para recibir llamadas con la app cerrada. Lo podés apagar en Perfil → Disponible.",
    "Cuánto tiempo" to
        "Tus datos se guardan mientras tengas la cuenta. Con \"Borrar mi cuenta\", en Perfil, se borran en el momento tu alias, tus contactos, todos los mensajes que mandaste y los que recibiste en conversaciones de a dos. No se puede deshacer.",
    "Tus derechos" to
        "Según la Ley 18.331 de Protección de Datos Personales de Uruguay, podés pedir acceso, rectificación, actualización, inclusión o supresión de tus datos. También podés reclamar ante la Unidad Reguladora y de Control de Datos Personales (URCDP).",
    "Consultas y reclamos" to
        "Para cualquier consulta, problema o pedido sobre tus datos (como los de arriba), abrí un ticket desde la app en Perfil → Soporte. Lo recibe quien administra la app y lo podés seguir desde ahí mismo.",
    "Cambios" to
        "Si esta política cambia, la app te la va a mostrar de nuevo para que la aceptes antes de seguir.",
)

/** El texto de la política, con el mismo estilo en cualquier contexto. */
@Composable
fun TextoPrivacidad(
    modifier: Modifier = Modifier,
) {
    // padding comes after verticalScroll in the chain, so it pads the scrolled content and moves
    // with the text. Because this column scrolls itself, it needs a bounded height; nesting it in
    // another unbounded vertical scroll fails at layout.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Letra("Política de privacidad", tam = 24, color = naranja, peso = FontWeight.Bold)
        // With POLITICA_VERSION = 2, this renders "Versión 2".
        Letra("Versión $POLITICA_VERSION", tam = 12, color = naranjaTenue, centro = true)
        // Each Pair is destructured into titulo and cuerpo. The column's 6 dp spacing plus the 10
        // dp top padding leave 16 dp above every title and 6 dp between a title and its body.
        POLITICA.forEach { (titulo, cuerpo) ->
            Letra(titulo, Modifier.padding(top = 10.dp), 17, FontWeight.Bold, naranja)
            Letra(cuerpo, tam = 15, color = tinta)
        }
        // This adds 8 dp after the last body, on top of the 6 dp column gap and the 12 dp vertical
        // padding.
        Spacer(Modifier.height(8.dp))
    }
}

/**
 * Pantalla bloqueante de aceptación (texto completo + Acepto / No acepto). No
 * maneja estado: recibe el callback de aceptar y el de salir, para que el
 * llamador decida cómo navegar.
 */
@Composable
fun AceptarPrivacidad(
    salir: () -> Unit,
    aceptar: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
    ) {
        // weight(1f) gives the text only the height left after the button column is measured. Only
        // the text scrolls and the buttons stay at the bottom; without it, the text could take the
        // full height and push the buttons out of view.
        TextoPrivacidad(modifier = Modifier.weight(1f))

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The callback is passed through unchanged; this screen keeps no record that the
            // policy was accepted.
            Boton("Acepto", m = Modifier.fillMaxWidth(), alTocar = aceptar)
            // This differs from the Acepto call only in hueco = true and the callback it runs.
            Boton("No acepto", m = Modifier.fillMaxWidth(), hueco = true, alTocar = salir)
        }
    }
}
