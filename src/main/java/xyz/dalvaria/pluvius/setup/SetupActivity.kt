/*
 * Runs a swipeable setup wizard made of three parts: a ViewPager backed by SetupPagerAdapter, a
 * circle indicator bound to the same pager, and a Next button that moves forward one page. While
 * the user scrolls, the root background blends between per-page colors. Pages can lock both
 * swiping and the button through setPageScrollEnabled. A successful activity result hands the
 * signed-in Firebase user to the shared SetupPresenter.
 */
package xyz.dalvaria.pluvius.setup

import android.app.Activity
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.widget.Button
import android.widget.FrameLayout

import com.google.firebase.auth.FirebaseAuth

import me.relex.circleindicator.CircleIndicator

import xyz.dalvaria.pluvius.R

class SetupActivity : AppCompatActivity() {

    /**
     * Scoped to this activity through ViewModelProviders, so the same instance is kept across
     * configuration changes.
     */
    val presenter by lazy {
        ViewModelProviders.of(this).get(SetupPresenter::class.java)
    }

    val adapter by lazy { SetupPagerAdapter(supportFragmentManager) }
    val actionButton by lazy { findViewById<Button>(R.id.buttonNext) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_setup)
        setViewPager()
        sendBroadcast(Intent("dalvaria.pluvius.init"))
    }

    private fun setViewPager() {
        // Seven colors, one per page, matching the seven pages the adapter reports from getCount.
        val colors = arrayOf(
                Color.parseColor("#F44336"),
                Color.parseColor("#FF9800"),
                Color.parseColor("#FFC107"),
                Color.parseColor("#4CAF50"),
                Color.parseColor("#03A9F4"),
                Color.parseColor("#3F51B5"),
                Color.parseColor("#9C27B0")
        )
        findViewById<ViewPager>(R.id.viewPager).adapter = adapter
        findViewById<ViewPager>(R.id.viewPager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {}

            // Blends the background from the current page's color towards the next one's while scrolling
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
                // The modulo wraps the last page's neighbour back to the first color: at position
                // 6, (6 + 1) % 7 gives index 0.
                val color1 = colors[position % colors.size]
                val color2 = colors[(position + 1) % colors.size]

                val R1 = Color.red(color1)
                val G1 = Color.green(color1)
                val B1 = Color.blue(color1)

                val R2 = Color.red(color2)
                val G2 = Color.green(color2)
                val B2 = Color.blue(color2)

                val dR = R2 - R1
                val dG = G2 - G1
                val dB = B2 - B1

                // Each channel is blended linearly: with R1 = 100, R2 = 200 and positionOffset
                // 0.25, red becomes 100 + 100 * 0.25 = 125, and toInt drops any fraction.
                findViewById<FrameLayout>(R.id.rootContainer).setBackgroundColor(
                    Color.rgb(
                        (R1 + dR * positionOffset).toInt(),
                        (G1 + dG * positionOffset).toInt(),
                        (B1 + dB * positionOffset).toInt()
                    )
                )
            }

            override fun onPageSelected(position: Int) {}
        })
        findViewById<CircleIndicator>(R.id.indicator)
            .setViewPager(findViewById<ViewPager>(R.id.viewPager))
        actionButton.setOnClickListener { goToNextPage() }
    }

    /**
     * Returning true from the touch listener consumes every touch. Passing false therefore blocks
     * swiping and disables the Next button together, and passing true restores both.
     */
    fun setPageScrollEnabled(isEnabled: Boolean) {
        actionButton.isEnabled = isEnabled
        findViewById<ViewPager>(R.id.viewPager).setOnTouchListener { _, _ -> !isEnabled }
    }

    fun goToNextPage() {
        if (findViewById<ViewPager>(R.id.viewPager).currentItem <= adapter.count)
            findViewById<ViewPager>(R.id.viewPager).currentItem =
                    findViewById<ViewPager>(R.id.viewPager).currentItem + 1
    }

    /**
     * Any request code that comes back with RESULT_OK is treated as a completed sign-in, and the
     * !! throws if FirebaseAuth has no current user.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_OK) {
            presenter.registerFirebaseResponse(FirebaseAuth.getInstance().currentUser!!)
        }
    }


}
