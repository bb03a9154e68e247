/*
 * Tests the Adpcm encoder and decoder. The first test checks that encoding a signal in three
 * 640-sample blocks with one Codificador decodes the same as encoding it in one call. The second
 * checks the output size and early samples for an odd sample count. The third checks that a
 * full-scale square wave decodes close to the 16-bit limits.
 */
package uy.prinera.nextelapp

import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AdpcmTest {
    /**
     * 1920 samples fill exactly three 640-sample blocks. The sine has amplitude 9000 and a period
     * of about 44 samples (2π·7).
     */
    private val senal = ShortArray(1920) { (9000 * sin(it / 7.0)).toInt().toShort() }

    @Test fun losBloquesLlevanElEstadoDelCodificador() {
        val c = Adpcm.Codificador()
        // All three blocks go through the same encoder c but are decoded separately. Equality with
        // a single-call encode shows the encoder's state carries from one codificar call to the
        // next.
        val enBloques = (0 until 3).flatMap { k -> Adpcm.decodificar(c.codificar(senal.copyOfRange(k * 640, k * 640 + 640), 640)).toList() }
        assertEquals(Adpcm.decodificar(Adpcm.Codificador().codificar(senal, senal.size)).toList(), enBloques)
    }

    @Test fun unNumeroImparDeMuestras() {
        val b = Adpcm.Codificador().codificar(senal, 5)
        // Five samples encode to 7 bytes. The first five decoded samples must match those from
        // encoding six, so an odd final sample does not change earlier output.
        assertEquals(7, b.size)
        assertEquals(Adpcm.decodificar(Adpcm.Codificador().codificar(senal, 6)).take(5), Adpcm.decodificar(b).take(5))
    }

    @Test fun seRecortaEnLosLimitesDe16Bits() {
        // The square wave switches between Short.MAX_VALUE and Short.MIN_VALUE every 100 samples.
        val cuadrada = ShortArray(800) { if (it / 100 % 2 == 0) Short.MAX_VALUE else Short.MIN_VALUE }
        val d = Adpcm.decodificar(Adpcm.Codificador().codificar(cuadrada, cuadrada.size))
        // Checks the last sample of segments 0 to 6 (indices 99, 199 … 699). Segments from
        // even-numbered blocks of 100, where k is odd, must exceed 30 000, and the others must be
        // below −30 000, so the decoded value neither falls short nor wraps.
        for (k in 1..7) assertTrue("tramo $k: ${d[k * 100 - 1]}", if (k % 2 == 1) d[k * 100 - 1] > 30_000 else d[k * 100 - 1] < -30_000)
    }
}
