/*
 * Builds the single AppContainer in onCreate; other code can read it, but only this class can
 * assign it.
 */
package eu.lorbedor.fitnessdroid

import android.app.Application

class FitnessDroidApplication : Application() {
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
    }
}
