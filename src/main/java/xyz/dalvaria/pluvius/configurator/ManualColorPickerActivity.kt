/*
 * Lets the user pick a color from a list filtered by the caller's "type" extra and returns it as
 * the activity result.
 */
package xyz.dalvaria.pluvius.configurator

import android.app.Activity
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import xyz.dalvaria.pluvius.R
import xyz.dalvaria.pluvius.configurator.adapter.ManualColorAdapter

class ManualColorPickerActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_manual_color_picker)
        findViewById<RecyclerView>(R.id.recycler).apply {
            layoutManager = LinearLayoutManager(this@ManualColorPickerActivity)
            adapter = ManualColorAdapter(intent.getStringExtra("type"), {
                // The chosen color is added to the launching intent itself, so the caller gets
                // back its original extras plus "color" with RESULT_OK.
                intent.putExtra("color", it.color)
                setResult(Activity.RESULT_OK, intent)
                finish()
            })
        }
    }
}
