/*
 * Shows a back button and a vertical list of per-app settings supplied by AppSettingsAdapter.
 */
package xyz.dalvaria.pluvius.configurator

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.widget.ImageButton
import xyz.dalvaria.pluvius.R
import xyz.dalvaria.pluvius.configurator.adapter.AppSettingsAdapter
import xyz.dalvaria.pluvius.util.setAppropriateTheme

class ConfiguratorSettingsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme is applied before setContentView so the inflated layout picks it up.
        setAppropriateTheme()

        setContentView(R.layout.activity_settings)
        // The back button just runs the normal back navigation.
        findViewById<ImageButton>(R.id.backButton).setOnClickListener { onBackPressed() }
        findViewById<RecyclerView>(R.id.recycler).apply {
            layoutManager = LinearLayoutManager(this@ConfiguratorSettingsActivity)
            adapter = AppSettingsAdapter()
        }
    }
}
