/*
 * Checks which notifications the app posts for ana. Two direct messages and one group message from
 * beto should leave one notification per conversation. Opening the direct chat removes its
 * notification. A message arriving while that chat is open adds none, and a new contact request
 * adds "Nuevo contacto".
 */
package uy.prinera.nextelapp

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AvisosTest : Prueba() {
    /**
     * The titles are sorted so the expected lists can be compared without depending on posting
     * order.
     */
    private fun titulos() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        .allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE).orEmpty() }.sorted()

    @Test fun mensajesYContactosNuevosAvisan() {
        // The permission is granted before anything else, so the app is allowed to post
        // notifications in the test.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        servidor()
        val ana = Otro("ana"); val beto = Otro("beto")
        beto.pedir("POST", "/api/contactos", """{"alias":"ana"}""")
        // The group is created and ana is added before she signs in with adentro, so her first
        // load already includes it.
        val g = org.json.JSONObject(beto.pedir("POST", "/api/grupos", """{"nombre":"obra"}""")).getLong("id")
        beto.pedir("POST", "/api/grupos/$g/miembros", """{"alias":"ana"}""")
        adentro(ana)
        beto.pedir("POST", "/api/mensajes", """{"texto":"uno","client_id":"1","para":${ana.id}}""")
        beto.pedir("POST", "/api/mensajes", """{"texto":"dos","client_id":"2","para":${ana.id}}""")
        beto.pedir("POST", "/api/mensajes", """{"texto":"tres","client_id":"3","grupo":$g}""")
        // Two direct messages from beto give a single "beto" title, and the group message shows as
        // "obra · beto".
        hasta { titulos() == listOf("beto", "obra · beto") }

        compose.onNodeWithText("@beto").performClick()
        // Opening @beto's conversation clears only its notification. The group notification stays.
        hasta { titulos() == listOf("obra · beto") }
        beto.pedir("POST", "/api/mensajes", """{"texto":"cuatro","client_id":"4","para":${ana.id}}""")
        hasta { hay("cuatro") }
        // Once "cuatro" is on screen, the titles are still unchanged, so a message for the open
        // conversation posts no notification.
        assertEquals(listOf("obra · beto"), titulos())

        Otro("carla").pedir("POST", "/api/contactos", """{"alias":"ana"}""")
        hasta { "Nuevo contacto" in titulos() }
    }
}
