/*
 * Plays the device and network for Robolectric tests. WallpaperShadow turns the stored wallpaper
 * bitmap into a drawable; TestHost resets the shell fake, signs out, paints a two-colour wallpaper
 * and installs fake overlay packages whose metadata matches what it registers with the shell.
 * startServer serves files from the stubs directory and publishes its URL in a system property, so
 * it must run before the app reads that property. waitFor and await pump the main looper in a
 * polling loop so work posted from background threads gets delivered.
 */
package xyz.dalvaria.pluvius

import android.app.WallpaperManager
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Looper
import com.google.firebase.auth.FirebaseAuth
import eu.chainfire.libsuperuser.Shell
import io.reactivex.Single
import java.io.File
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWallpaperManager

/** Robolectric's WallpaperManager keeps the bitmap it is given but hands out no drawable. */
@Implements(WallpaperManager::class)
class WallpaperShadow : ShadowWallpaperManager() {
    /**
     * Returns null when no system wallpaper bitmap has been set.
     */
    @Implementation
    protected fun getDrawable(): Drawable? = getBitmap(WallpaperManager.FLAG_SYSTEM)?.let { BitmapDrawable(null, it) }
}

/** The host's part: the phone's wallpaper, its overlay packages, the sign-in and the server. */
object TestHost {
    /**
     * Each entry is package name, feature key and colour, two per feature; setUp installs all
     * four.
     */
    val overlays = listOf(
            Triple("dalvaria.overlay.accent.red", "dalvaria.overlay.accent", Color.parseColor("#F44336")),
            Triple("dalvaria.overlay.accent.blue", "dalvaria.overlay.accent", Color.parseColor("#2196F3")),
            Triple("dalvaria.overlay.systemui.dark", "dalvaria.overlay.systemui", Color.parseColor("#212121")),
            Triple("dalvaria.overlay.systemui.black", "dalvaria.overlay.systemui", Color.BLACK))

    /** A fresh phone: rooted, a blue and red wallpaper, one installed overlay package per colour above. */
    fun setUp() {
        Shell.Phone.reset()
        FirebaseAuth.getInstance().signOut()
        setWallpaper(Color.parseColor("#1565C0"), Color.parseColor("#E53935"))
        overlays.forEach { (pkg, feature, color) -> installOverlay(pkg, feature, color) }
    }

    fun setWallpaper(top: Int, bottom: Int) {
        val bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)
        // Rows 0 to 39 take the top colour and rows 40 to 63 the bottom, so the top colour covers
        // 40 of the 64 rows.
        for (y in 0 until 64) for (x in 0 until 64) bitmap.setPixel(x, y, if (y < 40) top else bottom)
        WallpaperManager.getInstance(RuntimeEnvironment.getApplication()).setBitmap(bitmap)
    }

    fun installOverlay(pkg: String, feature: String, color: Int) {
        // Features ending in systemui target the SystemUI package; every other feature targets the
        // framework package.
        val target = if (feature.endsWith("systemui")) "com.android.systemui" else "android"
        shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply {
                packageName = pkg
                metaData = Bundle().apply {
                    putString("dalvaria.overlay.feature", feature)
                    putString("dalvaria.overlay.target", target)
                    putInt("dalvaria.overlay.value", color)
                }
            }
        })
        // Registers the overlay with the shell fake as disabled.
        Shell.Phone.addOverlay(pkg, target, false)
    }

    /** Serves stubs/server/resources on this machine and points the app at it. */
    fun startServer(): MockWebServer {
        val root = File(System.getProperty("pluvius.stubs", "stubs"), "server")
        val server = MockWebServer()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // The path maps onto a file under root, e.g. /a/b.txt to root/a/b.txt; anything
                // that is not a regular file answers 404.
                val file = File(root, request.path!!.trimStart('/'))
                return if (file.isFile) MockResponse().setBody(Buffer().write(file.readBytes()))
                else MockResponse().setResponseCode(404)
            }
        }
        server.start()
        System.setProperty("pluvius.baseUrl", server.url("/").toString())
        return server
    }

    /** Subscribes as the app does and runs the main looper until the answer comes. */
    fun <T> Single<T>.await(): T {
        var answer: T? = null
        // The callback gets a value or an error; with no value it throws the error rather than
        // storing it, so answer is set only on success.
        subscribe { value, error -> answer = value ?: throw error }
        waitFor { answer != null }
        return answer!!
    }

    /** Runs the main looper until [done] holds, while background work goes on. */
    fun waitFor(done: () -> Boolean) {
        // Polls for up to 10 seconds with 10 ms sleeps; done is checked after each idle, so a
        // condition that is already true still runs the looper once, and passing the deadline
        // raises IllegalStateException.
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(10)
        }
    }
}
