/*
 * This receiver answers broadcasts by extracting a palette from the system wallpaper, storing its
 * colors in App.sp and then constructing OverlayUpdateHandler for the keys that the action names.
 * isSameWallpaper compares the wallpaper id with the stored one, so a wallpaper-change broadcast
 * for an unchanged wallpaper stops early. Palette generation is asynchronous, so the trial check
 * at the end of onReceive runs before the palette callback does. When the trial has lapsed, that
 * check disables both overlay features and sends ACTION_TOTAL_WIPEOUT, which comes back through
 * this receiver.
 */
package xyz.dalvaria.pluvius.runtime

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.WallpaperManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.support.v4.app.NotificationCompat
import android.support.v7.graphics.Palette
import timber.log.Timber
import xyz.dalvaria.pluvius.App
import xyz.dalvaria.pluvius.R
import xyz.dalvaria.pluvius.configurator.provider.AppFeatureProvider
import xyz.dalvaria.pluvius.trial.TrialExpiredActivity
import java.util.Date

class PluviusBroadcastReceiver : BroadcastReceiver() {

    /**
     * This pair holds the previous and the new overlay package names, and OverlayUpdateHandler
     * destructures it.
     */
    data class OverlayPair(val old: String, val new: String)

    companion object {
        const val ACTION_INITIAL_SETUP = "dalvaria.pluvius.init"
        const val ACTION_TOTAL_WIPEOUT = "dalvaria.pluvius.wipe"
    }

    /**
     * The manager is obtained on first use from the application context App.app, not from the
     * context passed to onReceive.
     */
    val wallpaperManager: WallpaperManager by lazy {
        WallpaperManager.getInstance(
            App.app
        )
    }

    override fun onReceive(context: Context, intent: Intent) {
        Timber.d("Pluvius Broadcast Received, $intent")
        // isSameWallpaper is the left operand, so it runs for every action and records the current
        // wallpaper id even when the action is not a wallpaper change.
        if (isSameWallpaper() && intent.action == Intent.ACTION_WALLPAPER_CHANGED) return
        (wallpaperManager.drawable as BitmapDrawable)
            .bitmap
            .let { Palette.from(it).maximumColorCount(32) }
            .generate {
                // The colors are saved before any handler is constructed. Palette allows up to 32
                // colors here.
                saveColorValues(it!!)
                // ACTION_INITIAL_SETUP and the notifications key match but do nothing. Wallpaper
                // changes and total wipeout both construct handlers for the accent and systemui
                // keys.
                when(intent.action) {
                    ACTION_INITIAL_SETUP -> {

                    }
                    Intent.ACTION_WALLPAPER_CHANGED -> {
                        OverlayUpdateHandler("dalvaria.overlay.accent")
                        OverlayUpdateHandler("dalvaria.overlay.systemui")
                    }
                    ACTION_TOTAL_WIPEOUT -> {
                        OverlayUpdateHandler("dalvaria.overlay.accent")
                        OverlayUpdateHandler("dalvaria.overlay.systemui")
                    }
                    "dalvaria.overlay.accent" -> OverlayUpdateHandler("dalvaria.overlay.accent")
                    "dalvaria.overlay.systemui" -> OverlayUpdateHandler("dalvaria.overlay.systemui")
                    "dalvaria.overlay.notifications" -> {

                    }
                }
            }
        // NOTIFY TRIAL EXPIRED
        val currentTimestamp = Date().time
        // With no stored creation time, the default is now, which gives zero elapsed days and the
        // full 14 remaining.
        val trialTimestamp = App.sp.getLong("KEY_ACCOUNT_CREATED_TIMESTAMP", currentTimestamp)
        val isPro = App.sp.getBoolean("KEY_IS_PRO_CACHED", false)
        if (AppFeatureProvider.getFeatureEnabled("dalvaria.overlay.accent") || AppFeatureProvider.getFeatureEnabled("dalvaria.overlay.systemui")) {
            // Elapsed time is divided by the milliseconds in a day and truncated. For example,
            // 13.9 days gives 13 and leaves 1 day, while 15.5 days gives 15 and leaves -1, which
            // counts as expired.
            val timeLeft = 14.minus((currentTimestamp - trialTimestamp).div(1000*60*60*24).toInt())
            if (!isPro && timeLeft <= 0) {
                notifyTrialExpired(context)
                AppFeatureProvider.setFeatureEnabled("dalvaria.overlay.accent", false)
                AppFeatureProvider.setFeatureEnabled("dalvaria.overlay.systemui", false)
                // This action reaches onReceive again and constructs handlers for both keys after
                // the features have been switched off.
                context.sendBroadcast(Intent(ACTION_TOTAL_WIPEOUT))
            }
        }
    }

    /**
     * The notification opens TrialExpiredActivity and is tinted with the stored vibrant color, or
     * black if none is stored. Posting it under the fixed id 12459 replaces an earlier copy
     * instead of adding another.
     */
    private fun notifyTrialExpired(context: Context) {
        val CHANNEL_ID = "Notifications"
        val name = "Notifications"
        val description = "Pluvius Runtime Notifications"
        val importance = NotificationManager.IMPORTANCE_HIGH
        val channel = NotificationChannel(CHANNEL_ID, name, importance)
        channel.description = description
// Register the channel with the system; you can't change the importance
// or other notification behaviors after this
        val notificationManager = context.getSystemService(NotificationManager::class.java)
        notificationManager.createNotificationChannel(channel)

        val intent = Intent(context, TrialExpiredActivity::class.java).let {
            PendingIntent.getActivity(context, 0, it, 0)
        }

        val colorVibrant = App.sp.getInt("colorVibrant", Color.BLACK)

        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.palette)
            .setColor(colorVibrant)
            .setContentTitle("Pluvius trial expired :(")
            .setContentText("Trial expired. Runtime disabled. Click here to resolve.")
            .setContentIntent(intent)
            .setAutoCancel(false)

        notificationManager.notify(12459, builder.build())
    }

    /**
     * This returns true only when the stored id matches the current id, using -1 when none is
     * stored. Otherwise it stores the new id and returns false, so only the first call after a
     * change sees a difference.
     */
    private fun isSameWallpaper(): Boolean {
        val wallpaperId = wallpaperManager.getWallpaperId(WallpaperManager.FLAG_SYSTEM)
        return if (App.sp.getInt("wallpaperId", -1) == wallpaperId) true
        else {
            App.sp.edit().putInt("wallpaperId", wallpaperId).apply()
            false
        }
    }

    /**
     * Each swatch the palette lacks is stored as black. These keys are the ones read back
     * elsewhere, such as "colorVibrant" in notifyTrialExpired.
     */
    private fun saveColorValues(it: Palette) {
        val vibrantColor = it.getVibrantColor(Color.BLACK)
        val dominantColor = it.getDominantColor(Color.BLACK)
        val mutedColor = it.getMutedColor(Color.BLACK)
        val darkVibrantColor = it.getDarkVibrantColor(Color.BLACK)
        val darkMutedColor = it.getDarkMutedColor(Color.BLACK)
        val lightMutedColor = it.getLightMutedColor(Color.BLACK)
        val lightVibrantColor = it.getLightVibrantColor(Color.BLACK)
        App.sp.edit()
            .putInt("colorVibrant", vibrantColor)
            .putInt("colorDominant", dominantColor)
            .putInt("colorMuted", mutedColor)
            .putInt("colorDarkVibrant", darkVibrantColor)
            .putInt("colorDarkMuted", darkMutedColor)
            .putInt("colorLightMuted", lightMutedColor)
            .putInt("colorLightVibrant", lightVibrantColor)
            .apply()
    }
}
