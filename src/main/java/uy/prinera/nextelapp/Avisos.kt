/*
 * Builds and posts the app's notifications on three channels: a low-importance one for the ongoing
 * service, a high-importance call channel that vibrates without sound, and a message channel. Each
 * post goes through avisar, which returns early without POST_NOTIFICATIONS on Android 13+, makes
 * sure the channels exist and swallows a SecurityException. Message notifications get one ID per
 * conversation key, so mensaje replaces and leido cancels the same one. abierta suppresses
 * messages for the conversation on screen.
 */
package uy.prinera.nextelapp

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import org.json.JSONObject

// Los canales se crean una sola vez en el sistema; volver a llamar es inocuo.
object Avisos {
    const val SERVICIO = "servicio"
    private const val MENSAJES = "mensajes"
    private const val LLAMADA = "llamada"

    const val ID_SERVICIO = 1
    private const val ID_LLAMADA = 2

    // Clave de la conversación que está en pantalla: sus mensajes no se notifican.
    var abierta: String? = null

    private val nm get() = Nucleo.app.getSystemService(Context.NOTIFICATION_SERVICE)
            as NotificationManager

    fun canales() {
        // Notification channels exist only from API 26, so there is nothing to create below it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        nm.createNotificationChannel(NotificationChannel(SERVICIO, "Disponible",
            NotificationManager.IMPORTANCE_LOW))
        nm.createNotificationChannel(NotificationChannel(LLAMADA, "Llamadas",
            NotificationManager.IMPORTANCE_HIGH).apply {
                setSound(null, null)
                enableVibration(true)
                vibrationPattern = longArrayOf(0, 250, 120, 250)
        })
        nm.createNotificationChannel(NotificationChannel(MENSAJES, "Mensajes",
            NotificationManager.IMPORTANCE_HIGH))
    }

    /**
     * Uses request code 0 and no extras, so every tap reuses the same PendingIntent that opens
     * MainActivity.
     */
    private fun abrir() = PendingIntent.getActivity(Nucleo.app, 0,
        Intent(Nucleo.app, MainActivity::class.java),
        PendingIntent.FLAG_IMMUTABLE)

    private fun permitido() =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                Nucleo.app.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED

    private fun avisar(id: Int, canal: String, titulo: String, texto: String,
                       ajustes: (NotificationCompat.Builder) -> Unit = {}) {
        if (!permitido()) return
        canales()
        try {
            NotificationManagerCompat.from(Nucleo.app).notify(id, NotificationCompat.Builder(
                Nucleo.app, canal)
                .setSmallIcon(R.drawable.ic_aviso)
                .setContentTitle(titulo)
                .setContentText(texto)
                .setStyle(NotificationCompat.BigTextStyle().bigText(texto))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(abrir())
                .apply(ajustes)
                .build())
        } catch (e: SecurityException) {}  // permiso revocado en vuelo
    }

    /**
     * Builds the service notification without posting it and skips avisar, so no permission check
     * applies here.
     */
    fun deServicio(texto: String): Notification {
        canales()
        // La acción "No disponible" le manda "salir" al servicio.
        val apagar = PendingIntent.getService(Nucleo.app, 1,
            Intent(Nucleo.app, ServicioHandy::class.java).setAction("salir"),
            PendingIntent.FLAG_IMMUTABLE)
        return NotificationCompat.Builder(Nucleo.app, SERVICIO)
            .setSmallIcon(R.drawable.ic_aviso)
            .setContentTitle("Nextra App · disponible")
            .setContentText(texto)
            .setOngoing(true)
            .setContentIntent(abrir())
            .addAction(0, "No disponible", apagar)
            .setSilent(true)
            .build()
    }

    fun llamada(quien: String, grupo: String?) = avisar(ID_LLAMADA, LLAMADA,
        if (grupo != null) "$quien llama a $grupo" else "Te llama $quien",
        "Abrí la conversación y apretá HABLAR para contestar") {
        // Call notifications are dismissed after 30 seconds, and sinLlamada can cancel them
        // earlier through ID_LLAMADA.
        it.setCategory(NotificationCompat.CATEGORY_CALL).setTimeoutAfter(30_000)
    }

    fun sinLlamada() = NotificationManagerCompat.from(Nucleo.app).cancel(ID_LLAMADA)

    fun mensaje(m: JSONObject) {
        // The key is g plus the group id or u plus the sender id. For example, grupo 7 gives "g7",
        // the format abierta and leido must match.
        val grupo = if (m.isNull("grupo")) null else m.optLong("grupo")
        val clave = if (grupo != null) "g$grupo" else "u${m.optLong("de")}"
        if (clave == abierta) return
        val titulo = if (grupo != null) "${m.optString("nombre")} · ${m.optString("alias")}"
        else m.optString("alias")
        // una notificación por conversación: la siguiente reemplaza a la anterior
        avisar(1000 + (clave.hashCode() and 0xFFF), MENSAJES, titulo, m.optString("texto"))
    }

    // ID fijo: un aviso nuevo de contacto reemplaza al anterior en vez de apilarse.
    fun contacto(alias: String) = avisar(900, MENSAJES, "Nuevo contacto",
        "$alias te agregó a sus contactos")

    /**
     * Needs the same key format that mensaje builds so the hash-derived ID matches.
     */
    fun leido(clave: String) =
        NotificationManagerCompat.from(Nucleo.app).cancel(1000 + (clave.hashCode() and 0xFFF))
}
