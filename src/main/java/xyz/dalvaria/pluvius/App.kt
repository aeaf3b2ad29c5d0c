/*
 * Exposes the application instance and its default SharedPreferences through companion properties
 * assigned in onCreate, so other classes reach them statically.
 */
package xyz.dalvaria.pluvius

import android.app.Application
import android.content.SharedPreferences
import android.preference.PreferenceManager
import kotlin.properties.Delegates
import xyz.dalvaria.pluvius.util.KEY_IS_PRO_CACHED

class App : Application() {

    companion object {
        val isPro: Boolean
            get() = sp.getBoolean(KEY_IS_PRO_CACHED, false)

        /**
         * Delegates.notNull throws IllegalStateException if read before onCreate assigns it.
         */
        var sp: SharedPreferences by Delegates.notNull()
        var app: App by Delegates.notNull()
    }

    override fun onCreate() {
        super.onCreate()
        sp = PreferenceManager.getDefaultSharedPreferences(this)

        app = this
    }
}
