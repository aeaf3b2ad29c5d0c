/*
 * Routes each launch to ConfiguratorMainActivity when the stored "isFirstStart" flag is true and
 * to SetupActivity otherwise, then finishes itself so Back does not return here.
 */
package xyz.dalvaria.pluvius

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import xyz.dalvaria.pluvius.configurator.ConfiguratorMainActivity
import xyz.dalvaria.pluvius.setup.SetupActivity

class SplashScreenActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing key reads as false, so a fresh install goes to setup; App.onCreate must
        // already have set App.sp.
        if (App.sp.getBoolean("isFirstStart", false)) {
            startActivity(Intent(this, ConfiguratorMainActivity::class.java))
            finish()
        } else {
            startActivity(Intent(this, SetupActivity::class.java))
            finish()
        }
    }
}
