/*
 * Drives the uninstall screen. On creation it starts the presenter's wipe and observes the mode
 * string the presenter posts. For the system mode it enables a reboot button. For the
 * package-manager mode it goes back to the splash screen, broadcasts the wipe action and closes.
 * For the Magisk mode it sends the user to Magisk to disable the module.
 */
package xyz.dalvaria.pluvius.update

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import xyz.dalvaria.pluvius.R
import xyz.dalvaria.pluvius.SplashScreenActivity
import xyz.dalvaria.pluvius.runtime.rebootDevice

class RuntimeUpdateActivity : AppCompatActivity() {

    /**
     * Lazy so the lookup happens only after the activity exists; ViewModelProviders hands back the
     * same presenter when this activity is recreated, so its wipe flag and last posted value carry
     * over.
     */
    val presenter: RuntimeUpdatePresenter by lazy { ViewModelProviders.of(this).get(RuntimeUpdatePresenter::class.java) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update)
        // If the launching intent carries no "title" extra this is null and the title view shows
        // empty text.
        val title = intent.getStringExtra("title")
        findViewById<TextView>(R.id.updateTitle).text = title
        findViewById<Button>(R.id.buttonRestart).text = "Reboot Device"

        // Started before observing; every result arrives through postValue, so it is delivered to
        // the observer registered below within this same onCreate.
        presenter.wipePluvius()

        // Only these three mode strings change the screen; when the wipe returns early or the
        // removal from the system fails, nothing is posted and the progress bar keeps showing.
        presenter.onWipeCompleted.observe(this, Observer {
            when (it) {
                "APPLICATION_MODE_SYSTEM" -> {
                    findViewById<TextView>(R.id.updateTitle).text = "Uninstall Completed!"
                    findViewById<Button>(R.id.buttonRestart).isEnabled = true
                    findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                    findViewById<Button>(R.id.buttonRestart).setOnClickListener {
                        rebootDevice()
                    }
                }
                "APPLICATION_MODE_PM" -> {
                    // The presenter already broadcast the wipe action before uninstalling, so this
                    // sends it a second time after the overlays are handled.
                    startActivity(Intent(this, SplashScreenActivity::class.java))
                    sendBroadcast(Intent("dalvaria.pluvius.wipe"))
                    finish()
                }
                "APPLICATION_MODE_MAGISK" -> {
                    findViewById<TextView>(R.id.updateTitle).text = "Runtime is provided by Magisk. Disable Pluvius Module there and reboot."
                    findViewById<Button>(R.id.buttonRestart).text = "Open Magisk"
                    findViewById<Button>(R.id.buttonRestart).isEnabled = true
                    findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                    // Opens the modules section of the Magisk Manager app
                    findViewById<Button>(R.id.buttonRestart).setOnClickListener {
                        val launchIntent = Intent(Intent.ACTION_MAIN)
                        launchIntent.component = ComponentName("com.topjohnwu.magisk", "com.topjohnwu.magisk.MainActivity")
                        launchIntent.putExtra("section", "modules")
                        startActivity(launchIntent)
                    }
                }
            }
        })
    }
}
