package uy.prinera.nextelapp

import android.media.MediaCodec
import android.media.MediaCodecList
import android.media.MediaFormat
import android.util.Log
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin

/**
 * Voz del chat: [Emisor] codifica PCM de [HZ] a opus y [Receptor] lo decodifica.
 *
 * Cada envío empieza con un byte que dice el códec ([OPUS], [ADPCM]) y sigue con los
 * paquetes, cada uno precedido por su largo en un byte.
 */
object Voz {

    const val HZ = 16_000

    /** Códigos de códec que encabezan cada envío. */
    const val OPUS:  Byte = 0x4F // 'O'
    const val ADPCM: Byte = 0x41 // 'A'

    private const val TIPO = "audio/opus"
    private const val BITS = 12_000

    /** Paquetes opus que se juntan en cada envío. */
    private const val POR_ENVIO = 5

    /** Si el teléfono tiene algún codificador opus. */
    val hayOpus: Boolean by lazy {
        // Any failure while listing codecs counts as no opus.
        runCatching {
            MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.any { codec ->
                codec.isEncoder && codec.supportedTypes.any { it.equals(TIPO, true) }
            }
        }.getOrDefault(false)
    }

    /**
     * Codifica un tono de 440 Hz y lo vuelve a decodificar, dejando en el log cuántos
     * envíos, bytes y muestras salieron.
     */
    fun probar() {
        val cosas = mutableListOf<ByteArray>()
        val emisor = Emisor { cosas += it }
        val pcm = ShortArray(640)
        repeat(25) { bloque ->
            for (i in pcm.indices) pcm[i] = (8000 * sin(2 * PI * 440 * (bloque * 640 + i) / HZ)).toInt().toShort()
            emisor.empujar(pcm, pcm.size)
        }
        emisor.cerrar()
        Log.i("Voz", "prueba: ${cosas.size} envíos, ${cosas.sumOf { it.size }} bytes")

        val decodificador = Receptor()
        var total = 0
        cosas.forEachIndexed { n, cosa ->
            val pcm = decodificador.decodificar(cosa)
            total += pcm.size
            Log.i("Voz", "prueba: envío $n → ${pcm.size} muestras a ${decodificador.hz} Hz")
        }
        decodificador.cerrar()
        // One second decoded at 48 kHz gives about 48_000 samples.
        Log.i("Voz", "prueba: total $total muestras (esperadas ~48000)")
    }

    /**
     * Codificador opus. [empujar] recibe PCM y [enviar] recibe los envíos ya armados:
     * [OPUS] adelante y de a [POR_ENVIO] paquetes, cada uno precedido por su largo.
     */
    class Emisor(private val enviar: (ByteArray) -> Unit) {

        private val codec = MediaCodec.createEncoderByType(TIPO).apply {
            configure(MediaFormat.createAudioFormat(TIPO, HZ, 1).apply {
                setInteger(MediaFormat.KEY_BIT_RATE, BITS)
            }, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            start()
        }
        private val info = MediaCodec.BufferInfo()
        private var tiempo = 0L
        private var cuantos = 0
        private val juntos = ByteArrayOutputStream()

        fun empujar(pcm: ShortArray, n: Int) {
            var hecho = 0
            while (hecho < n) {
                val dentro = codec.dequeueInputBuffer(20_000)
                // With no input buffer after 20 ms, draining the output frees one up before
                // retrying the same samples.
                if (dentro < 0) { sacar(); continue } // sin lugar: vaciar la salida y reintentar
                val b = codec.getInputBuffer(dentro)!!.order(ByteOrder.nativeOrder())
                b.clear()
                // Two bytes per sample, e.g. a 4096-byte buffer takes up to 2048 samples.
                val quepan = minOf(n - hecho, b.remaining() / 2)
                b.asShortBuffer().put(pcm, hecho, quepan)
                codec.queueInputBuffer(dentro, 0, quepan * 2, tiempo, 0)
                // Timestamps are in microseconds, e.g. 640 samples × 1_000_000 / 16_000 = 40_000
                // µs.
                tiempo += quepan * 1_000_000L / HZ
                hecho += quepan
                sacar()
            }
        }

        fun cerrar() {
            // Drains with a 5 ms wait and sends any remainder. Wrapped so that stop and release
            // still run if this throws.
            runCatching { sacar(5_000); mandar() }
            runCatching { codec.stop() }
            codec.release()
        }

        /** Saca los paquetes listos hasta que el códec no tenga más; los de configuración no se mandan. */
        private fun sacar(espera: Long = 0) {
            while (true) {
                val están = codec.dequeueOutputBuffer(info, espera)
                if (están < 0) return
                // A one-byte length prefix only holds 1..255. Config buffers and packets outside
                // that range are released without being sent.
                if ((info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size in 1..255) {
                    val b = codec.getOutputBuffer(están)!!
                    b.position(info.offset); b.limit(info.offset + info.size)
                    val paquete = ByteArray(info.size).also { b.get(it) }
                    juntos.write(info.size); juntos.write(paquete) // un byte de largo antecede su paquete
                    cuantos++
                }
                codec.releaseOutputBuffer(están, false)
                // Checked after each packet, so every send carries exactly POR_ENVIO packets; only
                // the last one from cerrar can carry fewer.
                if (cuantos >= POR_ENVIO) mandar()
            }
        }

        private fun mandar() {
            if (cuantos == 0) return
            enviar(byteArrayOf(OPUS) + juntos.toByteArray())
            if (Log.isLoggable("Voz", Log.DEBUG))
                // The +1 counts the leading OPUS byte.
                Log.d("Voz", "envío opus ${juntos.size() + 1} bytes, $cuantos paquetes")
            juntos.reset(); cuantos = 0
        }
    }

    /** Decodificador opus de los envíos que arma [Emisor]. */
    class Receptor {

        private val codec = MediaCodec.createDecoderByType(TIPO).apply {
            val tasaOriginal = 48_000
            // Cabecera OpusHead: versión 1, un canal, sin preskip, 16 kHz de origen, ganancia 0, mapeo 0.
            val inicial = ByteBuffer.allocate(19).order(ByteOrder.LITTLE_ENDIAN)
                .put("OpusHead".toByteArray()).put(1).put(1).putShort(0).putInt(HZ).putShort(0).put(0).flip() as ByteBuffer
            configure(MediaFormat.createAudioFormat(TIPO, tasaOriginal, 1).apply {
                    setByteBuffer("csd-0", inicial)
                    // csd-1: preskip en nanosegundos; csd-2: seek preroll de 80 ms en nanosegundos.
                    setByteBuffer("csd-1", ByteBuffer.allocate(8).order(ByteOrder.nativeOrder()).putLong(0).flip() as ByteBuffer)
                    setByteBuffer("csd-2", ByteBuffer.allocate(8).order(ByteOrder.nativeOrder()).putLong(80_000_000L).flip() as ByteBuffer)
            }, null, null, 0)
            start()
        }
        private val info = MediaCodec.BufferInfo()
        private var tiempo = 0L

        /** La tasa de salida, según el último cambio de formato que avisó el decodificador. */
        var hz = 48_000
            private set

        /** Decodifica un envío (byte de códec + paquetes con su largo) y devuelve el PCM. */
        fun decodificar(envio: ByteArray): ShortArray {
            val salida = mutableListOf<ShortArray>()
            // Starts at 1 to skip the codec byte, which is not checked here.
            var p = 1
            while (p < envio.size) {
                val tam = envio[p].toInt() and 0xFF
                // A zero length or a packet running past the end stops parsing, e.g. [O, 3, a, b]
                // stops since 1+1+3 > 4.
                if (tam == 0 || p + 1 + tam > envio.size) break
                val dentro = codec.dequeueInputBuffer(20_000)
                // If no input buffer frees up within 20 ms, the packet is skipped but p still
                // advances.
                if (dentro >= 0) {
                    codec.getInputBuffer(dentro)!!.apply { clear(); put(envio, p + 1, tam) }
                    codec.queueInputBuffer(dentro, 0, tam, tiempo, 0)
                    // Assumes every packet is a 20 ms frame.
                    tiempo += 20_000 // microsegundos: cuadros de 20 ms
                }
                p += 1 + tam
                sacar(salida, espera = 0)
            }
            sacar(salida, espera = 3_000)
            // A single part is returned as is. No output at all gives an empty array.
            return when (salida.size) {
                1    -> salida[0]
                else -> ShortArray(salida.sumOf { it.size }).also { todo ->
                    var k = 0; for (parte in salida) { parte.copyInto(todo, k); k += parte.size }
                }
            }
        }

        private fun sacar(a: MutableList<ShortArray>, espera: Long) {
            while (true) {
                val están = codec.dequeueOutputBuffer(info, espera)
                // A format change carries no buffer, so hz is updated and the loop continues
                // without releasing anything.
                if (están == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) { hz = codec.outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE); continue }
                if (están < 0) return
                if (info.size > 0) {
                    val b = codec.getOutputBuffer(están)!!.order(ByteOrder.nativeOrder())
                    b.position(info.offset); b.limit(info.offset + info.size)
                    val pcm = ShortArray(info.size / 2).also { b.asShortBuffer().get(it) }
                    a.add(pcm)
                }
                codec.releaseOutputBuffer(están, false)
            }
        }

        fun cerrar() {
            runCatching { codec.stop() }
            runCatching { codec.release() }.onFailure { Log.w("Voz", "decodificador", it) }
        }
    }
}
