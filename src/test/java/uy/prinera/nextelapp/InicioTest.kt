/*
 * Checks the home list of contacts and groups. InicioTest fills Nucleo.datos by hand, with no
 * server behind it, then verifies the presence icons, the unread badges and opening a group.
 * InicioEnVivoTest uses the in-memory server and a second user's socket. It checks that presence
 * and a new unread message reach the open screen without reopening it.
 */
package uy.prinera.nextelapp

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.serialization.json.Json
import org.junit.Test

class InicioTest : Prueba() {
    @Test fun muestraContactosGruposNoLeidosYAbreLaConversacion() {
        Nucleo.aceptoPrivacidad = true
        Nucleo.guardarServidor("localhost:1")
        Nucleo.entrar("t")
        // Marking message 10 as seen in the "u2" conversation is what leaves ana's badge at 1
        // further down.
        Nucleo.visto("u2", 10)
        // Como Nucleo.cargar decodifica /api/todo; los campos de más se ignoran.
        Nucleo.datos.value = Json { ignoreUnknownKeys = true }.decodeFromString<Datos>("""{"yo":{"id":1,"alias":"yo"},"ahora":0,"extra":1,
            "contactos":[{"id":2,"alias":"ana","en_linea":true},{"id":3,"alias":"beto"}],
            "grupos":[{"id":5,"nombre":"obra","creador":1,"miembros":[]}],
            "mensajes":[{"id":10,"de":2,"alias":"ana","para":1,"texto":"visto","fecha":0},
                        {"id":11,"de":2,"alias":"ana","para":1,"texto":"a","fecha":0},
                        {"id":12,"de":1,"alias":"yo","para":2,"texto":"mío","fecha":0},
                        {"id":13,"de":3,"alias":"beto","grupo_id":5,"texto":"b","fecha":0},
                        {"id":14,"de":3,"alias":"beto","grupo_id":5,"texto":"c","fecha":0}]}""")
        // Nucleo.datos is set before abrir, so the screen renders this data straight away.
        abrir()
        compose.onNodeWithText("@ana").assertIsDisplayed()
        compose.onNodeWithContentDescription("en línea").assertIsDisplayed()
        compose.onNodeWithContentDescription("desconectado").assertIsDisplayed()
        compose.onNodeWithText("1").assertIsDisplayed() // ana: solo el 11 (el 10 ya se vio, el 12 es mío)
        compose.onNodeWithText("2").assertIsDisplayed() // obra: 13 y 14
        // Opening the group shows its messages; "c" is the last one from beto.
        compose.onNodeWithText("obra").performClick()
        compose.onNodeWithText("c").assertIsDisplayed()
        compose.onNodeWithText("CERRAR").performClick()
        compose.onNodeWithText("@beto").assertIsDisplayed()
    }
}

class InicioEnVivoTest : Prueba() {
    @Test fun presenciaYNoLeidosLleganSinReiniciar() {
        servidor()
        val ana = Otro("ana"); val beto = Otro("beto")
        // Adding a contact on the server links both users, so beto shows up in ana's list while
        // still offline.
        ana.pedir("POST", "/api/contactos", """{"alias":"beto"}""")
        adentro(ana)
        compose.onNodeWithContentDescription("desconectado").assertIsDisplayed()
        // Beto's "hola" on the socket marks him online, and the server pushes a presencia event to
        // his contacts. That event is what flips ana's icon to "en línea".
        beto.conectar()
        hasta { compose.onAllNodesWithContentDescription("en línea").fetchSemanticsNodes().isNotEmpty() }
        // The server requires client_id. It sends ana a mensaje event and a cambio event, and the
        // badge waits on those.
        beto.pedir("POST", "/api/mensajes", """{"texto":"hola","client_id":"c1","para":${ana.id}}""")
        hasta { hay("1") }
    }
}
