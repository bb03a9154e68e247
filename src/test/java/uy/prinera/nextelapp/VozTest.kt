/*
 * Runs the app's voice self-test. MainActivity is launched with the "pruebaVoz" extra in a build
 * flagged as debuggable, and the test checks what it logs under the "Voz" tag. ShadowMediaCodec
 * supplies either a fake Opus codec or one that fails to configure. The first case checks the
 * logged send counts and the total samples played back, and the second checks that only one error
 * line appears.
 */
package uy.prinera.nextelapp

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.util.Log
import androidx.test.core.app.ActivityScenario
import android.media.MediaCrypto
import android.media.MediaFormat
import android.view.Surface
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaCodec

class VozTest : Prueba() {
    private fun probar(): List<ShadowLog.LogItem> {
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE // compilación depurable
        // The activity is closed right away; the test then waits only on the log lines the run
        // produces.
        ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java).putExtra("pruebaVoz", true)).also { it.close() }
        // Waiting ends on the closing "prueba: total" line or on any error, so a failed run does
        // not hang until the timeout.
        hasta { ShadowLog.getLogsForTag("Voz").any { it.msg.startsWith("prueba: total") || it.type == Log.ERROR } }
        return ShadowLog.getLogsForTag("Voz")
    }

    @Test fun conOpusDelTelefonoMandaYVuelve() {
        // El Opus del teléfono: cada muestra de 16 bits viaja en un byte (el alto), y vuelve.
        ShadowMediaCodec.addEncoder("audio/opus", ShadowMediaCodec.CodecConfig(320, 160) { pcm, sale ->
            val m = pcm.order(ByteOrder.nativeOrder()).asShortBuffer()
            // Only the high byte of each sample survives: 0x1234 is sent as 0x12, and the decoder
            // below turns it back into 0x1200.
            while (m.hasRemaining()) sale.put((m.get().toInt() shr 8).toByte())
        })
        ShadowMediaCodec.addDecoder("audio/opus", ShadowMediaCodec.CodecConfig(160, 320) { paquete, sale ->
            sale.order(ByteOrder.nativeOrder())
            while (paquete.hasRemaining()) sale.putShort((paquete.get().toInt() shl 8).toShort())
        })
        val log = probar().map { it.msg }
        assertEquals("prueba: 20 envíos, 16120 bytes", log[0])
        assertEquals("prueba: envío 0 → 800 muestras a 48000 Hz", log[1])
        assertEquals("prueba: total 16000 muestras (esperadas ~48000)", log.last())
    }

    @Test fun sinOpusSoloAnotaLaFalla() {
        // Robolectric da un códec vacío a cualquier tipo: este hace de teléfono sin Opus, que no lo arranca.
        ShadowMediaCodec.addEncoder("audio/opus", ShadowMediaCodec.CodecConfig(320, 160, object : ShadowMediaCodec.CodecConfig.Codec {
            // process writes nothing, and onConfigured throws, so configuring the encoder fails
            // the way it would on a phone without Opus.
            override fun process(entra: ByteBuffer, sale: ByteBuffer) {}
            override fun onConfigured(f: MediaFormat?, s: Surface?, c: MediaCrypto?, flags: Int) = throw IllegalStateException("sin Opus")
        }))
        val log = probar()
        // Exactly one entry must appear under "Voz", an ERROR reading "prueba"; any other log line
        // fails the test.
        assertEquals(listOf(Log.ERROR to "prueba"), log.map { it.type to it.msg })
    }
}
