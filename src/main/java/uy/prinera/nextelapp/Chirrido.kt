package uy.prinera.nextelapp

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import java.nio.ByteBuffer
import java.nio.ByteOrder

// Avisos sonoros: salen de res/raw y, si un archivo falta o no se decodifica,
// se generan con notas.
object Chirrido {
    /**
     * Generated tones and WAV samples both play at this rate. The WAV header is not read, so files
     * must already be 22050 Hz mono 16-bit.
     */
    private const val HZ = 22050

    // melodía generada por si falta el archivo
    val canal: ShortArray by lazy {
        wav(R.raw.canal) ?: notas(listOf(
            1760.0 to 45, 0.0 to 18, 2093.0 to 45, 0.0 to 18, 2637.0 to 70))
    }

    val llamada: ShortArray by lazy { // si falta el archivo: dos tandas seguidas del canal
        wav(R.raw.llamada) ?: (canal + canal)
    }

    val fin: ShortArray by lazy {
        wav(R.raw.fin) ?: notas(listOf(
            1568.0 to 50, 0.0 to 15, 1175.0 to 80), volumen = 0.45)
    }

    val ocupado: ShortArray by lazy {
        notas(listOf(440.0 to 140, 0.0 to 40, 330.0 to 220), volumen = 0.6)
    }

    // PCM 16 bits del chunk "data" de un WAV; null si falta o no se puede leer.
    private fun wav(id: Int): ShortArray? = runCatching {
        val raw = Nucleo.app.resources.openRawResource(id).use { it.readBytes() }
        val b = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN)
        // Skips the 12-byte RIFF/WAVE header to reach the first chunk.
        var p = 12
        while (p + 8 <= raw.size) {
            val tipo = String(raw, p, 4, Charsets.US_ASCII)
            val largo = b.getInt(p + 4)
            if (tipo == "data") {
                // Limited to the bytes actually present, so a truncated file yields fewer samples.
                // Each sample takes 2 bytes.
                val n = minOf(largo, raw.size - p - 8) / 2
                return@runCatching ShortArray(n) { b.getShort(p + 8 + it * 2) }
            }
            // An odd-sized chunk is followed by one pad byte.
            p += 8 + largo + (largo and 1)  // los chunks van alineados a par
        }
        null
    }.getOrNull()

    val duracionCanalMs get() = canal.size * 1000L / HZ

    // (frecuencia, ms); 0 Hz es silencio. Seno con armónicos y borde en cero
    // por nota para que no chasquee al arranque y al cierre de cada tecla.
    private fun notas(lista: List<Pair<Double, Int>>, volumen: Double = 0.7): ShortArray {
        val partes = lista.map { (f, ms) ->
            val n = ms * HZ / 1000
            // Fade of at most 88 samples (about 4 ms), or a quarter of a short note.
            val borde = minOf(n / 4, 88)
            ShortArray(n) { i ->
                if (f == 0.0) return@ShortArray 0
                // maxOf(borde, 1) prevents a division by zero when n < 4.
                val env = minOf(1.0, minOf(i, n - 1 - i).toDouble() / maxOf(borde, 1))
                val w = 2 * Math.PI * f * i / HZ
                val s = Math.sin(w) + Math.sin(3 * w) / 3 + Math.sin(5 * w) / 5
                (0.8 * s * env * volumen * Short.MAX_VALUE).toInt()
                    .coerceIn(-32767, 32767).toShort()
            }
        }
        return ShortArray(partes.sumOf { it.size }).also { out ->
            var p = 0
            for (parte in partes) { parte.copyInto(out, p); p += parte.size }
        }
    }

    fun sonar(pcm: ShortArray) = runCatching {
        val track = AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
            .setAudioFormat(AudioFormat.Builder()
                .setSampleRate(HZ).setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
            .setBufferSizeInBytes(pcm.size * 2)
            .setTransferMode(AudioTrack.MODE_STATIC)
            .build()
        try {
            track.write(pcm, 0, pcm.size)
            track.play()
            // Blocks the calling thread for the clip length plus 30 ms before release. Example:
            // 22050 samples wait 1030 ms.
            Thread.sleep(pcm.size * 1000L / HZ + 30)
        } finally {
            // stop() can throw if playback never started. release() still runs, and runCatching
            // swallows any failure.
            runCatching { track.stop() }; track.release()
        }
    }
}
