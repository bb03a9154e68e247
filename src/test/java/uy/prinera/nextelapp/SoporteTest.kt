/*
 * Opens a support ticket through the profile screen and follows its status. The test checks the
 * rules that enable ABRIR TICKET. It then edits the server's ticket directly and reopens the
 * support screen to see RESPONDIDO and then RESUELTO.
 */
package uy.prinera.nextelapp

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Test

class SoporteTest : Prueba() {
    /**
     * Closing and reopening the support screen makes it fetch the tickets again, so changes made
     * on the server become visible.
     */
    private fun soporte() { boton("CERRAR"); boton("SOPORTE") }

    @Test fun abrirUnTicketYVerSuRespuesta() {
        val s = servidor()
        adentro(Otro("ana"))
        compose.onNodeWithText("PERFIL").performClick()
        compose.onNodeWithText("SOPORTE").performClick()
        // The same node is kept and asserted after each edit; it is enabled only with a type
        // chosen and enough text.
        val abrir = compose.onNodeWithText("ABRIR TICKET")
        campo().performTextInput("no anda el handy")
        abrir.assertIsNotEnabled() // sin tipo
        compose.onNodeWithText("PROBLEMA").performClick()
        campo().performTextReplacement(" hola ")
        abrir.assertIsNotEnabled() // 4 letras
        campo().performTextReplacement("no anda el handy")
        abrir.assertIsEnabled().performClick()
        hasta { hay("ABIERTO") && hay("Ticket enviado. Te responderemos por acá.") }

        // The server handles requests while holding a lock on itself, so the test takes the same
        // lock before editing a ticket.
        synchronized(s) { s.tickets[0].respuesta = "Reiniciá la app"; s.tickets[0].respondido = 1L }
        soporte()
        hasta { hay("RESPONDIDO") && hay("Reiniciá la app") }
        synchronized(s) { s.tickets[0].resuelto = true }
        soporte()
        hasta { hay("RESUELTO") }
    }
}
