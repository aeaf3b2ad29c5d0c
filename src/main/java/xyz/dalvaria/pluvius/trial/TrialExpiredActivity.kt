/*
 * Shows the trial-expired screen with two actions. The user can buy the upgrade through
 * TrialPresenter's billing flow, or confirm a dialog that opens RuntimeUpdateActivity to
 * uninstall. The screen watches the presenter's isPro LiveData and, once it turns true, replaces
 * itself with ConfiguratorMainActivity.
 */
package xyz.dalvaria.pluvius.trial

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.FrameLayout
import android.widget.LinearLayout

import com.yarolegovich.lovelydialog.LovelyStandardDialog

import xyz.dalvaria.pluvius.App
import xyz.dalvaria.pluvius.R
import xyz.dalvaria.pluvius.configurator.ConfiguratorMainActivity
import xyz.dalvaria.pluvius.update.RuntimeUpdateActivity
import xyz.dalvaria.pluvius.util.fetchAccentColor

class TrialExpiredActivity : AppCompatActivity() {

    private val presenter by lazy {
        ViewModelProviders.of(this).get(TrialPresenter::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trial)

        // The background uses the stored colorVibrant preference, falling back to Color.BLUE when
        // none is saved.
        val color = App.sp.getInt("colorVibrant", Color.BLUE)
        findViewById<FrameLayout>(R.id.rootContainer).setBackgroundColor(color)

        // Must run before the buy button can be tapped, because showUpgradeDialog uses the billing
        // handler created here.
        presenter.initBilling(this)

        findViewById<LinearLayout>(R.id.buyPro)
                .setOnClickListener { presenter.showUpgradeDialog() }

        findViewById<LinearLayout>(R.id.uninstallRuntime).setOnClickListener {
            showConfirmationDialog(
                "Uninstall",
                "Are you sure you want to uninstall Pluvius Runtime?",
                R.drawable.trash_bin
            ) {
                val intent = Intent(this, RuntimeUpdateActivity::class.java)
                intent.putExtra("title", "Uninstalling Pluvius Runtime")
                startActivity(intent)
            }
        }
        // The observer is bound to this activity's lifecycle and ignores null and false. Calling
        // finish removes the trial screen from the back stack once any purchase is reported.
        presenter.isPro.observe(this, object : Observer<Boolean> {
            override fun onChanged(t: Boolean?) {
                if (t == true) {
                    startActivity(Intent(this@TrialExpiredActivity, ConfiguratorMainActivity::class.java))
                    finish()
                }
            }
        })
    }

    /**
     * Builds a confirmation dialog in which onConfirm runs only on the positive button, while
     * Cancel just dismisses.
     */
    fun showConfirmationDialog(title: String, summary: String, icon: Int, onConfirm: () -> Unit) {
        LovelyStandardDialog(this)
                .setTopTitle(title)
                .setIcon(icon)
                .setIconTintColor(Color.WHITE)
                .setTopTitleColor(Color.WHITE)
                .setTopColor(fetchAccentColor())
                .setMessage(summary)
                .setPositiveButton("Confirm") { onConfirm() }
                .setNegativeButton("Cancel") { }
                .show()
    }

}
