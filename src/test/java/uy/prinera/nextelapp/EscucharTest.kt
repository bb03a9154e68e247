/*
 * Tests how ana's device plays beto's push-to-talk turns. A Robolectric audio listener records
 * every 16 kHz write into voz. The first test checks that the first turn in a window only shows
 * and announces a call with no sound, that a turn inside the window is heard with a small ADPCM
 * error, that after 31 seconds of silence the next turn is a call again, and that losing the
 * socket resets ServicioHandy.estado. The second test checks the online and offline labels and, in
 * a group, which member is marked as speaking.
 */
package uy.prinera.nextelapp

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.Collections
import kotlin.math.abs
import kotlin.math.sin
import okio.ByteString.Companion.toByteString
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowSystemClock

class EscucharTest : Prueba() {
    /**
     * The list is synchronized because the listener appends to it while the test reads its size
     * and samples.
     */
    private val voz = Collections.synchronizedList(mutableListOf<Short>())
    private val oido = ShadowAudioTrack.OnAudioDataWrittenListener { _, b, f ->
        if (f.sampleRate == 16_000) voz += ShortArray(b.size / 2).also { ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(it) }.toList()
    }
    @Before fun oir() = ShadowAudioTrack.addAudioDataListener(oido)
    @After fun dejarDeOir() = ShadowAudioTrack.removeAudioDataListener(oido)

    /**
     * A 300 Hz tone at 16 kHz with amplitude 6000. The same index-based function builds what is
     * sent and what the played audio is compared against.
     */
    private fun tono(i: Int) = (6000 * sin(2 * Math.PI * 300 * i / 16_000)).toInt().toShort()
    private fun avisos() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
        .map { it.extras.getString(Notification.EXTRA_TITLE) + "|" + it.extras.getString(Notification.EXTRA_TEXT) }

    @Test fun llamadoPalabraVozYLaVentanaDe30Segundos() {
        permisos(); val s = servidor()
        val ana = Otro("ana"); val beto = Otro("beto").conectar()
        ana.pedir("POST", "/api/contactos", """{"alias":"beto"}""")
        adentro(ana); servicio()
        compose.onNodeWithText("@beto").performClick()
        // turno sends a ptt on or off frame addressed to ana. After "on" it waits for ptt_ok so
        // audio is not sent before the turn is granted.
        fun turno(on: Boolean) { beto.ws.send("""{"t":"ptt","on":$on,"a":${ana.id}}"""); if (on) beto.esperar("ptt_ok") }
        val codificador = Adpcm.Codificador()
        // Each call sends 25 frames of 640 samples, which is 16 000 samples or one second at 16
        // kHz. Each frame is the byte 65 followed by ADPCM data. The codificador is shared, so its
        // state carries across both calls.
        fun hablar() = repeat(25) { k ->
            beto.ws.send((byteArrayOf(65) + codificador.codificar(ShortArray(640) { tono(k * 640 + it) }, 640)).toByteString())
        }

        turno(true) // primero en la ventana: un llamado, sin voz
        hasta { hay("TE LLAMA BETO · APRETÁ HABLAR") }
        assertTrue("Te llama beto|Abrí la conversación y apretá HABLAR para contestar" in avisos())
        assertTrue("Nextra App · disponible|Te llama beto" in avisos())
        hablar()
        turno(false)
        hasta { hay("TE LLAMÓ BETO · APRETÁ HABLAR") }
        // Audio sent during the call turn was not played.
        assertEquals(0, voz.size)

        turno(true) // dentro de la ventana: se oye
        hasta { hay("HABLA BETO") && "Nextra App · disponible|Habla beto" in avisos() }
        hablar()
        // The test waits until one second of voice has been played.
        hasta { voz.size >= 16_000 }
        turno(false)
        hasta { !hay("HABLA BETO") }
        // Mean absolute error against the original tone over samples 640 to 15 999, skipping the
        // first 640. The limit of 200 is small next to the tone's amplitude of 6000.
        val error = (640 until 16_000).sumOf { abs(voz[it] - tono(it)) } / (16_000 - 640)
        assertTrue("error medio $error", error < 200)

        // Advancing the clock 31 seconds goes past the 30-second window in the test's name, so the
        // next turn is treated as a call again.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31)) // silencio: vuelve a ser llamado
        turno(true)
        hasta { hay("TE LLAMA BETO · APRETÁ HABLAR") }

        s.parar() // se corta el socket: el handy vuelve a cero
        // EstadoHandy() with default values is the idle state the test expects after the server
        // stops.
        hasta { ServicioHandy.estado.value == EstadoHandy() }
    }

    @Test fun laPantallitaMuestraElGrupoYQuienHabla() {
        permisos(); servidor()
        val ana = Otro("ana"); val beto = Otro("beto").conectar()
        ana.pedir("POST", "/api/contactos", """{"alias":"beto"}""")
        val g = org.json.JSONObject(ana.pedir("POST", "/api/grupos", """{"nombre":"obra"}""")).getLong("id")
        ana.pedir("POST", "/api/grupos/$g/miembros", """{"alias":"beto"}""")
        adentro(ana); servicio()
        compose.onNodeWithText("@beto").performClick()
        // The contact's status is expected to read EN LÍNEA, then DESCONECTADO once beto closes
        // his socket with code 1000.
        hasta { hay("EN LÍNEA") }
        beto.ws.close(1000, null)
        hasta { hay("DESCONECTADO") }
        beto.conectar()
        // beto reconnects before the group is opened, so he counts as present there.
        compose.onNodeWithText("CERRAR").performClick()
        compose.onNodeWithText("obra").performClick()
        hasta { hay("vos") && hay("beto") }
        beto.ws.send("""{"t":"ptt","on":true,"g":$g}"""); beto.esperar("ptt_ok")
        // When beto takes a group turn, exactly one member is described as "habla" and the other,
        // ana, as "callado".
        hasta { compose.onAllNodesWithContentDescription("habla").fetchSemanticsNodes().size == 1 }
        assertEquals(1, compose.onAllNodesWithContentDescription("callado").fetchSemanticsNodes().size)
    }
}
