/*
 * Tests ana's push-to-talk sending side. A stubbed microphone delivers a 440 Hz tone at real-time
 * pace, and every AudioTrack write is recorded with its sample rate, so the chirps can be matched
 * at 22050 Hz. In a new conversation the first press only sends a call that ends by itself, and
 * the second press transmits voice that beto decodes close to the tone. Other tests cover the
 * volume key inside a dialog, leaving the conversation mid-turn, having no conversation open,
 * nobody online or no connection, and the server ending a long turn.
 */
package uy.prinera.nextelapp

import android.view.KeyEvent
import android.view.View
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Collections
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.sin
import okio.ByteString
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack

class HablarTest : Prueba() {
    /** Lo que suena: muestras por cada escritura, con su frecuencia de muestreo. */
    private val sonado = Collections.synchronizedList(mutableListOf<Pair<Int, ShortArray>>())
    private val oido = ShadowAudioTrack.OnAudioDataWrittenListener { _, b, f ->
        sonado += f.sampleRate to ShortArray(b.size / 2).also { ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(it) }
    }
    /** El micrófono: un tono de 440 Hz, de a 40 ms como llega de verdad. */
    private fun tono(i: Int) = (8000 * sin(2 * Math.PI * 440 * i / 16_000)).toInt().toShort()
    /**
     * A running sample index, so the tone continues across reads instead of restarting with each
     * buffer.
     */
    private var dicho = 0

    @Before fun preparar() {
        ShadowAudioTrack.addAudioDataListener(oido)
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(a: ShortArray, desde: Int, n: Int, bloquea: Boolean): Int {
                // Sleeping n / 16 ms matches real time at 16 kHz. A read of 640 samples takes 40
                // ms.
                Thread.sleep(n / 16L)
                for (k in 0 until n) a[desde + k] = tono(dicho++)
                return n
            }
        })
    }
    @After fun soltarAudio() { ShadowAudioTrack.removeAudioDataListener(oido); ShadowAudioRecord.clearSource() }

    /**
     * Matches only a single write at 22 050 Hz whose samples equal the given chirp exactly.
     */
    private fun sono(pcm: ShortArray) = hasta { sonado.any { it.first == 22050 && it.second.contentEquals(pcm) } }
    private lateinit var beto: Otro
    /**
     * Kept so tests can stop the server halfway through.
     */
    private lateinit var s: uy.prinera.nextelapp.stubs.Servidor

    /** Ana adentro con el servicio andando, y beto conectado. */
    private fun ana(conversacion: Boolean = true, limite: Long = 60_000): Otro {
        // limite is passed to the stub server. The default is 60 000, and
        // elServidorCortaUnTurnoLargo passes 1500 so the turn is cut while the button is still
        // held.
        permisos(); s = servidor(limite)
        val ana = Otro("ana"); beto = Otro("beto").conectar()
        ana.pedir("POST", "/api/contactos", """{"alias":"beto"}""")
        adentro(ana); servicio()
        if (conversacion) compose.onNodeWithText("@beto").performClick()
        return ana
    }
    private val hablar get() = compose.onNodeWithText("HABLAR")
    /** El primer apretón solo llama (y termina solo); el segundo, sin soltar, ya transmite. */
    private fun transmitir() {
        hablar.performTouchInput { down(center) }
        // The first press plays the call chirp, and the test waits for the channel to be free
        // before releasing and pressing again.
        sono(Chirrido.llamada)
        hasta { ServicioHandy.estado.value.canal == Canal.LIBRE }
        hablar.performTouchInput { up() }
        hablar.performTouchInput { down(center) }
        // The second press must reach HABLO before a test goes on, so audio is being sent.
        hasta { ServicioHandy.estado.value.canal == Canal.HABLO }
    }

    @Test fun laPrimeraVezLlamaYDespuesMandaLaVoz() {
        ana()
        hablar.performTouchInput { down(center) }
        // The press first sends habla on to beto. Then the call chirp plays and habla off follows
        // while the button is still down.
        assertTrue(beto.esperar("habla").getBoolean("on"))
        sono(Chirrido.llamada)
        assertTrue(!beto.esperar("habla").getBoolean("on")) // el llamado termina solo
        hablar.performTouchInput { up() }

        compose.onNodeWithText("HABLAR").performTouchInput { down(center) }
        beto.esperar("habla")
        sono(Chirrido.canal)
        val voz = mutableListOf<Short>()
        repeat(2000) {
            if (voz.size >= 16_000) return@repeat
            // Polls beto's queue in 5 ms steps, up to 2000 times, until 16 000 samples arrive.
            // Anything that is not a ByteString is skipped.
            val b = beto.recibido.poll(5, TimeUnit.MILLISECONDS) as? ByteString ?: return@repeat
            // Each binary frame starts with 'A', and the bytes after it are ADPCM that
            // Adpcm.decodificar turns back into samples.
            assertEquals('A'.code.toByte(), b[0])
            voz += Adpcm.decodificar(b.substring(1).toByteArray()).toList()
        }
        // While transmitting, the button's text is HABLANDO, so the release targets that node.
        compose.onNodeWithText("HABLANDO").performTouchInput { up() }
        assertTrue(!beto.esperar("habla").getBoolean("on"))
        sono(Chirrido.fin)
        // Lo que llegó es el tono del micrófono, con el error chico del ADPCM.
        val error = voz.indices.drop(640).sumOf { abs(voz[it] - tono(it)) } / (voz.size - 640)
        assertTrue("error medio $error", error < 200)
    }

    @Test fun laTeclaDeVolumenHablaTambienDentroDeUnDialogo() {
        ana()
        // Key events go to the root view of the window that holds the button, which the test name
        // places inside a dialog.
        val dialogo = (hablar.fetchSemanticsNode().root as View).rootView
        // Volume down acts like pressing HABLAR: habla on, call chirp, and habla off on release.
        dialogo.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN))
        assertTrue(beto.esperar("habla").getBoolean("on"))
        sono(Chirrido.llamada)
        dialogo.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN))
        assertTrue(!beto.esperar("habla").getBoolean("on"))
    }

    @Test fun dejarLaConversacionConElBotonApretadoCortaElTurno() {
        ana()
        val hoja = (hablar.fetchSemanticsNode().root as View).rootView
        transmitir()
        hoja.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        hoja.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        // Back closes the conversation while the turn is active. The test expects the handy state
        // back at its default and the end chirp.
        hasta { !hay("HABLAR") && ServicioHandy.estado.value == EstadoHandy() } // cerrada, y el turno cortado
        sono(Chirrido.fin)
    }

    @Test fun sinConversacionOcupadoYSinConexion() {
        ana(conversacion = false)
        val inicio = (compose.onNodeWithText("@beto").fetchSemanticsNode().root as View).rootView
        inicio.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN))
        // With no conversation open, volume down gives only a toast.
        hasta { toast() == "Abrí un contacto o un grupo para hablar" }
        inicio.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN))

        compose.onNodeWithText("@beto").performClick()
        beto.ws.close(1000, null)
        // The test waits until no contact is online, so the press below gets the "No hay nadie
        // conectado" toast and the busy chirp.
        hasta { Nucleo.datos.value!!.contactos.none { it.en_linea } }
        hablar.performTouchInput { down(center) }
        hasta { toast() == "No hay nadie conectado" }
        sono(Chirrido.ocupado)
        hablar.performTouchInput { up() }

        s.parar()
        hasta { !Nucleo.conectado.value }
        hablar.performTouchInput { down(center) }
        // With no connection, the state is OCUPADO with quien "Sin conexión" while the button is
        // held, and returns to the default on release.
        hasta { ServicioHandy.estado.value == EstadoHandy(Canal.OCUPADO, quien = "Sin conexión") }
        hablar.performTouchInput { up() }
        hasta { ServicioHandy.estado.value == EstadoHandy() }
    }

    @Test fun elServidorCortaUnTurnoLargo() {
        ana(limite = 1500)
        transmitir()
        // With limite 1500, the channel goes back to LIBRE and the end chirp plays while the
        // button is still pressed.
        hasta { ServicioHandy.estado.value.canal == Canal.LIBRE } // ptt_fin, con el botón apretado
        sono(Chirrido.fin)
        hablar.performTouchInput { up() }
    }
}
