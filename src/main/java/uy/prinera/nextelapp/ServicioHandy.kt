package uy.prinera.nextelapp

import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.Process
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log

import java.util.concurrent.Executors

import androidx.core.content.ContextCompat

import kotlin.concurrent.thread

import kotlinx.coroutines.flow.MutableStateFlow

import okio.ByteString.Companion.toByteString

import org.json.JSONObject

/**
 * El handy como servicio de primer plano: mantiene el audio en las dos vías,
 * los candados de energía y wifi, y la notificación con quien habla.
 */
class ServicioHandy : Service() {

    // --- Audio ---------------------------------------------------------------

    private val principal = Handler(Looper.getMainLooper())

    // Un solo hilo para todo el audio de salida: pitidos y pista van en orden.
    private val salida = Executors.newSingleThreadExecutor()
    @Volatile private var grabando = false
    @Volatile private var oirVoz = false
    /** Mientras el hilo del micrófono corre, es él quien avisa el fin del ptt
     *  al cerrar. */
    @Volatile private var microfonoActivo = false
    private var pista: AudioTrack? = null
    private var pistaHz = 0
    private var abierta = false
    private var escritas = 0
    private var wifi: WifiManager.WifiLock? = null
    private var despierto: PowerManager.WakeLock? = null
    private var receptor: Voz.Receptor? = null

    /**
     * Quiénes hablaron en una charla y cuándo fue la última palabra: quien ya
     * habló dentro de la ventana no vuelve a sonar como llamado.
     */
    private class Charla(val gente: MutableSet<Long> = mutableSetOf(), var ultima: Long = 0)
    private val charlas = mutableMapOf<String, Charla>()
    private var conv: String? = null

    /**
     * Marca a [quien] en la charla [c] y dice si arranca de llamado o de
     * palabra: de palabra si ya había hablado dentro de la ventana.
     */
    private fun inicioDe(c: String, quien: Long): ShortArray {
        conv = c
        val charla = charlas.getOrPut(c) { Charla() }
        val ahora = SystemClock.elapsedRealtime()
        // After 30 s of silence the set is emptied. Someone whose last word was 31 s ago rings as
        // a call again.
        if (ahora - charla.ultima > VENTANA) charla.gente.clear()
        // This is checked before the add, so the first speaker in a window always gets the call
        // chirp.
        val ya = charla.gente.any { it == quien }
        charla.gente.add(quien)
        charla.ultima = ahora
        return if (ya) Chirrido.canal else Chirrido.llamada
    }

    /** Hubo voz en esta charla: se cuenta para la ventana. */
    private fun actividad() {
        conv?.let { charlas[it]?.let { c -> c.ultima = SystemClock.elapsedRealtime() } }
    }

    private fun nombreGrupo(id: Long): String =
        Nucleo.datos.value?.grupos?.firstOrNull { it.id == id }?.nombre ?: "el grupo"

    // --- Ciclo de vida -------------------------------------------------------

    /**
     * La acción "salir" apaga el servicio; si no, queda en primer plano
     * escuchando.
     */
    override fun onStartCommand(i: Intent?, flags: Int, id: Int): Int {
        if (i?.action == "salir") {
            // Availability is cleared before stopping so observers see the change right away.
            Nucleo.disponible.value = false
            stopSelf()
            return START_NOT_STICKY
        }
        val mi = Avisos.deServicio("Escuchando. Abrí la app para hablar")
        try {
            if (Build.VERSION.SDK_INT >= 30)
                // From API 30 the foreground types must declare both the microphone and playback
                // uses.
                startForeground(Avisos.ID_SERVICIO, mi,
                    android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or
                    android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
            else startForeground(Avisos.ID_SERVICIO, mi)
        } catch (e: Exception) {
            // Sin primer plano no hay servicio: se avisa y se para.
            Log.e("Handy", "no arrancó", e)
            Nucleo.errores.tryEmit("Abrí la app para quedar disponible")
            stopSelf()
            return START_NOT_STICKY
        }
        // The hooks and locks are set up once per instance. Repeated start commands only refresh
        // the foreground notification.
        if (actual == null) preparar()
        return START_NOT_STICKY
    }

    private fun preparar() {
        actual = this
        Nucleo.disponible.value = true

        Nucleo.oyente = { mensaje(it) }
        Nucleo.oyenteAudio = { bytes ->
            // Solo se reproduce la voz de una charla ya establecida.
            if (oirVoz) salida.execute { reproducir(bytes) }
        }

        val pm = getSystemService(POWER_SERVICE) as PowerManager
        despierto = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "nextelapp:handy")
            .apply { acquire() }
        val wm = applicationContext.getSystemService(WIFI_SERVICE) as WifiManager
        val modo = if (Build.VERSION.SDK_INT >= 29)
            WifiManager.WIFI_MODE_FULL_LOW_LATENCY else WifiManager.WIFI_MODE_FULL_HIGH_PERF
        wifi = wm.createWifiLock(modo, "nextelapp:handy").apply {
            // Not reference-counted: the single release in onDestroy frees the lock however many
            // times it was acquired.
            setReferenceCounted(false)
            acquire()
        }
    }

    // --- Mensajes ------------------------------------------------------------

    /** La charla en curso como destino, mientras siga dentro de la ventana:
     *  un grupo si la clave empieza con "g", si no un contacto. */
    private fun enCurso(): Destino? {
        val clave = conv ?: return null
        if (SystemClock.elapsedRealtime() -
            (charlas[clave]?.ultima ?: 0) > VENTANA) return null
        // The first character is the kind prefix. "g12" becomes group 12, and "u7" becomes contact
        // 7.
        val id = clave.drop(1).toLongOrNull() ?: return null
        return if (clave.startsWith("g")) Destino(grupo = id) else Destino(contacto = id)
    }

    private fun apretar() {
        if (apretado) return
        apretado = true
        Avisos.sinLlamada()
        // A quién se le habla: el destino elegido o, si no hay, la charla en curso.
        val d = Nucleo.destino.value ?: enCurso()
        if (d == null) {
            apretado = false
            vibrar(200)
            Nucleo.errores.tryEmit("Abrí un contacto o un grupo para hablar")
            return
        }
        destino = d
        val pedido = obj("t" to "ptt", "on" to true, "a" to d.contacto, "g" to d.grupo)
        if (!Nucleo.enviar(pedido)) {
            vibrar(400)
            sonar(Chirrido.ocupado)
            // apretado stays true here. The later liberar() then clears this "Sin conexión" state,
            // which is the only OCUPADO state it resets.
            estado.value = EstadoHandy(Canal.OCUPADO, quien = "Sin conexión")
            return
        }
        estado.value = EstadoHandy(Canal.PIDIENDO, clave = d.clave)
    }

    private fun liberar() {
        if (!apretado) return
        Log.d("Handy", "soltar (estado ${estado.value.canal})")
        apretado = false
        grabando = false
        // While the mic thread runs, its finally block sends "ptt off" once it has stopped.
        // Sending here as well would send it twice.
        if (!microfonoActivo) Nucleo.enviar(obj("t" to "ptt", "on" to false))
        if (estado.value.canal == Canal.HABLO) {
            vibrar(30)
            sonar(Chirrido.fin)
            actividad()
        }
        val ce = estado.value
        // OCUPADO means someone else holds the channel. Releasing must not erase that, except for
        // the local no-connection marker.
        if (ce.canal != Canal.OCUPADO || ce.quien == "Sin conexión")
            estado.value = EstadoHandy()
    }

    private fun mensaje(m: JSONObject) {
        when (m.optString("t")) {
            "ptt_ok" -> {
                // The grant arrived after the button was released, so the server is told to end
                // the turn at once.
                if (!apretado) {
                    Nucleo.enviar(obj("t" to "ptt", "on" to false))
                    return
                }
                // Con el destino que se pidió al apretar, no con el de ahora.
                val d = destino ?: return
                val grupoNom = d.grupo?.let { nombreGrupo(it) }
                vibrar(60)
                // -1 stands in when the own id is not yet known.
                val inicio = inicioDe(d.clave, Nucleo.datos.value?.yo?.id ?: -1L)
                estado.value = EstadoHandy(
                    Canal.HABLO, llamada = inicio === Chirrido.llamada,
                    clave = d.clave, grupo = grupoNom)
                // Primero el pitido y después el micrófono.
                salida.execute {
                    Chirrido.sonar(inicio)
                    principal.post {
                        when {
                            // Un llamado solo suena; la palabra sigue con el micrófono.
                            inicio === Chirrido.llamada -> liberar()
                            apretado && estado.value.canal == Canal.HABLO -> grabar()
                        }
                    }
                }
            }
            "ptt_no" -> {
                apretado = false
                vibrar(400)
                sonar(Chirrido.ocupado)
                Nucleo.errores.tryEmit(m.optString("motivo"))
                // The state is only reset if it still shows this request, so a newer state is left
                // alone.
                if (estado.value.canal == Canal.PIDIENDO) estado.value = EstadoHandy()
            }
            "ptt_fin" -> {
                // El servidor cortó la transmisión.
                Log.w("Handy", "el servidor cortó la transmisión")
                grabando = false
                apretado = false
                vibrar(400)
                sonar(Chirrido.fin)
                estado.value = EstadoHandy()
            }
            "habla" -> {
                // La propia voz no se anuncia.
                if (m.optLong("id") == Nucleo.datos.value?.yo?.id) return
                val quien = m.optString("alias")
                val gid = if (m.isNull("g")) null else m.optLong("g")
                // Keys are "g" plus the group id, or "u" plus the speaker id, the same form
                // enCurso() parses.
                val clave = gid?.let { "g$it" } ?: "u${m.optLong("id")}"
                val grupoNom = gid?.let { nombreGrupo(it) }
                if (m.optBoolean("on")) {
                    val inicio = inicioDe(clave, m.optLong("id"))
                    // A call plays only its chirp. Its voice frames are dropped by oyenteAudio
                    // until a later turn inside the window.
                    oirVoz = inicio !== Chirrido.llamada
                    estado.value = EstadoHandy(Canal.OCUPADO, quien,
                        llamada = !oirVoz, clave = clave, grupo = grupoNom)
                    // Si es un llamado se avisa; si no, se quita el aviso.
                    if (!oirVoz) Avisos.llamada(quien, grupoNom) else Avisos.sinLlamada()
                    // pista, abierta, escritas and receptor are only touched from tasks on salida,
                    // so they need no locking.
                    salida.execute { abrirPista(inicio) }
                } else {
                    val cur = estado.value
                    if (cur.llamada) {
                        // Un llamado sin contestar queda a la vista 30 s, salvo
                        // que el estado cambie antes.
                        val libre = cur.copy(canal = Canal.LIBRE)
                        estado.value = libre
                        principal.postDelayed({
                            // The check is by identity because copy() made a new object. Any later
                            // state, even an equal one, cancels the reset.
                            if (estado.value === libre) {
                                estado.value = EstadoHandy()
                                // The notification is refreshed to match the cleared state.
                                notificar()
                            }
                        }, VENTANA)
                    } else {
                        estado.value = EstadoHandy()
                    }
                    actividad()
                    salida.execute { cerrarPista() }
                }
                notificar()
            }
            "desconectado" -> {
                grabando = false
                apretado = false
                estado.value = EstadoHandy()
                salida.execute { cerrarPista() }
            }
        }
    }

    private fun notificar() {
        val cur = estado.value
        val grupo = cur.grupo?.let { " en $it" } ?: ""
        val texto = when {
            cur.canal == Canal.OCUPADO && cur.llamada -> "Te llama ${cur.quien}$grupo"
            cur.canal == Canal.OCUPADO -> "Habla ${cur.quien}$grupo"
            cur.llamada -> "Te llama ${cur.quien}$grupo · abrí la app para contestar"
            else -> "Escuchando. Abrí la app para hablar"
        }
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(Avisos.ID_SERVICIO, Avisos.deServicio(texto))
    }

    // --- Micrófono -----------------------------------------------------------

    private fun grabar() {
        if (grabando) return
        grabando = true
        microfonoActivo = true
        thread(name = "handy-mic") {
            // Urgent-audio priority keeps reads ahead of the recorder buffer.
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)
            var rec: AudioRecord? = null
            var opus: Voz.Emisor? = null

            try {
                val min = AudioRecord.getMinBufferSize(HZ,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
                val r = AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION,
                    HZ, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, maxOf(min, TRAMA * 4))
                rec = r
                check(r.state == AudioRecord.STATE_INITIALIZED) { "micrófono no disponible" }
                // Con Opus se manda lo que dé su emisor; sin él, ADPCM por trama entera.
                opus = if (Voz.hayOpus) runCatching {
                    Voz.Emisor { Nucleo.enviarAudio(it.toByteString()) }
                }.onFailure { Log.w("Handy", "sin Opus", it) }.getOrNull() else null
                val codec = if (opus == null) Adpcm.Codificador() else null
                r.startRecording()
                val buf = ShortArray(TRAMA)
                while (grabando) {
                    var n = 0
                    while (n < TRAMA && grabando) {
                        val leidas = r.read(buf, n, TRAMA - n)
                        // A negative count is an error code. The throw ends recording through the
                        // catch below.
                        check(leidas >= 0) { "lectura $leidas" }
                        n += leidas
                    }
                    // A partial frame appears only when grabando drops mid-read. Opus takes any
                    // non-empty remainder, but the ADPCM path only ever encodes whole 640-sample
                    // frames, so with ADPCM the tail is dropped.
                    if (n != TRAMA && !(opus != null && n > 0)) continue
                    if (opus != null) opus.empujar(buf, n)
                    else Nucleo.enviarAudio((byteArrayOf(Voz.ADPCM) +
                        codec!!.codificar(buf, n)).toByteString())
                }
            } catch (e: Exception) {
                Log.e("Handy", "micrófono", e)
                Nucleo.errores.tryEmit("No se pudo usar el micrófono")
                // liberar() touches state owned by the main thread, so it is posted rather than
                // called from this thread.
                principal.post { liberar() }
            } finally {
                runCatching { opus?.cerrar() }
                runCatching { rec?.stop() }
                rec?.release()
                // This is cleared before the post below, so a liberar() that runs after it sends
                // "ptt off" itself, and the posted check covers one that ran before.
                microfonoActivo = false
                // Si ya se soltó, el fin del ptt lo avisa este hilo.
                principal.post { if (!apretado) Nucleo.enviar(obj("t" to "ptt", "on" to false)) }
            }
        }
    }

    private fun abrirPista(inicio: ShortArray? = null) {
        // This closes without waiting or a "fin" chirp, so a new turn starts immediately.
        cerrarPista(avisar = false)
        abierta = true
        escritas = 0
        // El pitido de inicio, en la misma cola que el audio.
        inicio?.let { Chirrido.sonar(it) }
    }

    /** Pone las tramas del otro sobre la pista, creándola según el Hz que venga. */
    private fun reproducir(b: ByteArray) {
        // A frame needs one header byte plus at least one byte of payload.
        if (b.size < 2) return
        if (!abierta) abrirPista()
        val (pcm, hz) = try {
            when (b[0]) {
                Voz.OPUS -> {
                    val rx = receptor ?: Voz.Receptor().also { receptor = it }
                    rx.decodificar(b) to rx.hz
                }
                // Header 65 is stripped before ADPCM decoding. For header 79 the receiver gets the
                // whole array.
                Voz.ADPCM -> Adpcm.decodificar(b.copyOfRange(1, b.size)) to HZ
                else -> return // cabecera desconocida: mejor callar
            }
        } catch (e: Exception) { Log.w("Handy", "audio", e); return }
        if (Log.isLoggable("Voz", Log.DEBUG)) Log.d("Voz",
            "recibido ${b.size} bytes → ${pcm.size} muestras a $hz Hz, pista=${pista != null}, escritas=$escritas")
        if (pcm.isEmpty()) return
        // A new sample rate needs a new track. escritas is reset because the new track's head
        // starts at zero.
        val t = pista?.takeIf { pistaHz == hz } ?: run {
            pista?.release()
            pistaHz = hz
            escritas = 0
            val t = AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                .setAudioFormat(AudioFormat.Builder()
                    .setSampleRate(hz)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                .setBufferSizeInBytes(maxOf(hz, AudioTrack.getMinBufferSize(hz,
                    AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)))
                .setTransferMode(AudioTrack.MODE_STREAM).build()
            if (Build.VERSION.SDK_INT >= 31)
                // The threshold is hz / 4 frames: 4000 at 16 kHz, which is 250 ms. It matches the
                // manual start below.
                runCatching { t.setStartThresholdInFrames(hz / 4) }
            pista = t
            t
        }
        t.write(pcm, 0, pcm.size)
        escritas += pcm.size
        // Se arranca al acumular ~1/4 s, no con cada trama.
        if (t.playState != AudioTrack.PLAYSTATE_PLAYING && escritas >= hz / 4) t.play()
    }

    /** [avisar]: que espere a que se vacíe la pista y suene "fin" al cerrar. */
    private fun cerrarPista(avisar: Boolean = true) {
        if (Log.isLoggable("Voz", Log.DEBUG))
            Log.d("Voz", "cerrar pista: abierta=$abierta escritas=$escritas reproducidas=${pista?.playbackHeadPosition}")
        if (!abierta) return
        abierta = false
        receptor?.cerrar()
        receptor = null
        val t = pista
        if (t != null) {
            pista = null
            runCatching {
                // A track that never reached its 1/4 s start is played first. stop() in stream
                // mode then plays out what was already written instead of dropping it.
                if (t.playState != AudioTrack.PLAYSTATE_PLAYING) t.play()
                t.stop()
                // Con aviso, espera hasta 2,5 s a que suene lo escrito.
                val fin = SystemClock.elapsedRealtime() + 2500
                // With avisar, this polls every 20 ms until the head reaches every sample written,
                // capped at 2.5 s, so "fin" sounds after the last word.
                while (avisar && t.playbackHeadPosition < escritas &&
                    SystemClock.elapsedRealtime() < fin) Thread.sleep(20)
            }
            t.release()
        }
        if (avisar) Chirrido.sonar(Chirrido.fin)
    }

    private var apretado = false
    private var destino: Destino? = null

    private fun sonar(pcm: ShortArray) {
        // After onDestroy shuts salida down, execute() would throw RejectedExecutionException.
        if (!salida.isShutdown) salida.execute { Chirrido.sonar(pcm) }
    }

    private fun vibrar(ms: Long) = runCatching {
        val v = getSystemService(VIBRATOR_SERVICE) as Vibrator
        if (Build.VERSION.SDK_INT >= 26)
            v.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE))
        else @Suppress("DEPRECATION") v.vibrate(ms)
    }

    override fun onDestroy() {
        grabando = false
        // Only the registered instance clears the shared hooks, so an older instance being
        // destroyed does not unhook a newer one.
        if (actual === this) {
            actual = null
            Nucleo.disponible.value = false
            Nucleo.oyente = null
            Nucleo.oyenteAudio = null
            estado.value = EstadoHandy()
        }
        runCatching { despierto?.release() }
        runCatching { wifi?.release() }
        // shutdown() still runs tasks already queued, so this final close is executed.
        salida.execute { cerrarPista(avisar = false) }
        salida.shutdown()
        super.onDestroy()
    }

    override fun onBind(i: Intent?): Nothing? = null

    companion object {
        private const val HZ = 16_000

        private const val TRAMA = 640 // 40 ms en muestras a 16 kHz

        /** Cuánto vive una charla sin que nadie hable. */
        const val VENTANA = 30_000L

        @Volatile private var actual: ServicioHandy? = null
        val estado = MutableStateFlow(EstadoHandy())

        fun arrancar(c: Context) {
            ContextCompat.startForegroundService(c, Intent(c, ServicioHandy::class.java))
        }

        fun parar(c: Context) {
            c.stopService(Intent(c, ServicioHandy::class.java))
        }

        /**
         * These may be called from any thread. The work is posted to the main looper, where
         * apretado and destino are handled.
         */
        fun pulsar() { actual?.run { principal.post { apretar() } } }

        fun soltar() { actual?.run { principal.post { liberar() } } }
    }
}
