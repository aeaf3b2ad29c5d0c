package xyz.dalvaria.pluvius

import android.app.Application
import android.content.SharedPreferences
import android.preference.PreferenceManager
import kotlin.properties.Delegates

class App : Application() {

    companion object {
        val isPro: Boolean
            get() = sp.getBoolean("isProApp", true)

        var sp: SharedPreferences by Delegates.notNull()
        var app: App by Delegates.notNull()
    }

    override fun onCreate() {
        super.onCreate()
        sp = PreferenceManager.getDefaultSharedPreferences(this)

        app = this
    }
}
