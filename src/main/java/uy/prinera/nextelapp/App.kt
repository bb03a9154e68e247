/*
 * Application subclass that hands itself to Nucleo.iniciar in onCreate.
 */
package uy.prinera.nextelapp

import android.app.Application

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        Nucleo.iniciar(this)
    }
}
