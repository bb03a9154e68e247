package uy.prinera.nextelapp

import android.media.AudioTrack
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioTrack

/**
 * La pista de Robolectric solo recibe bytes: lo que la app escribe en shorts se le pasa como bytes, y así
 * avanza su cabezal y llega a los oyentes de ShadowAudioTrack (robolectric.properties la registra).
 */
@Implements(AudioTrack::class)
class PistaEnShorts : ShadowAudioTrack() {
    @Implementation
    protected fun native_write_short(datos: ShortArray, desde: Int, n: Int, formato: Int, bloquea: Boolean): Int {
        val b = ByteBuffer.allocate(n * 2).order(ByteOrder.LITTLE_ENDIAN).apply { asShortBuffer().put(datos, desde, n) }.array()
        return native_write_byte(b, 0, b.size, formato, bloquea) / 2
    }
}
