/*
 * Builds the fixed list of rows for the settings screen: category headers, each followed by the
 * clickable preference items shown under it. Each item carries a click lambda that receives the
 * context and the item itself. The three overlay actions first go through showConfirmationDialog,
 * which runs the action only when Confirm is pressed. The two disable actions hand their work to
 * subscribeOnBackgroundObserveOnMain, so the callbacks run after the work ends. The remaining
 * items only launch intents for links, the Play Store listing or a share chooser.
 */
package xyz.dalvaria.pluvius.configurator.provider

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.widget.Toast
import com.yarolegovich.lovelydialog.LovelyStandardDialog
import xyz.dalvaria.pluvius.R
import xyz.dalvaria.pluvius.configurator.model.AppSettingsItem
import xyz.dalvaria.pluvius.configurator.model.PreferenceCategoryItem
import xyz.dalvaria.pluvius.configurator.model.PreferenceItem
import xyz.dalvaria.pluvius.runtime.disableAllOverlays
import xyz.dalvaria.pluvius.update.RuntimeUpdateActivity
import xyz.dalvaria.pluvius.util.fetchAccentColor
import xyz.dalvaria.pluvius.util.subscribeOnBackgroundObserveOnMain

/**
 * A Kotlin object, so there is one shared instance. It holds no fields, and everything it returns
 * is built fresh inside provideSettings.
 */
object SettingsProvider {
    /**
     * The list order is the display order. A PreferenceCategoryItem heads the PreferenceItems that
     * follow it until the next category, so moving an entry can move it under a different header.
     */
    fun provideSettings(): List<AppSettingsItem> {
        // The explicit type argument makes the result List<AppSettingsItem>, so category rows and
        // preference rows can share one list.
        return listOf<AppSettingsItem>(
                PreferenceCategoryItem("Runtime"),
                PreferenceItem(
                        title = "Disable all Pluvius overlays",
                        summary = "Disable all overlays that are part of Pluvius runtime",
                        icon = R.drawable.overlays_off2,
                        clickListener = { context, preference ->
                            showConfirmationDialog(context, preference) {
                                // The package names are gathered directly when Confirm is pressed.
                                // Only the disable call after it goes through the background
                                // subscription.
                                val overlaysToDisable = OverlayProvider.provideAllPluviusOverlays()
                                        .map { it.pkgName }
                                // The feature flags and the broadcast run in the completion
                                // callback, so they come after the disable call, and only when
                                // it succeeded.
                                disableAllOverlays(overlaysToDisable)
                                        .subscribeOnBackgroundObserveOnMain { _, error ->
                                            if (error != null) return@subscribeOnBackgroundObserveOnMain
                                            // This is reached only when the disable call reported
                                            // no error. On failure the early return leaves both
                                            // flags and the broadcast untouched.
                                            AppFeatureProvider.setFeatureEnabled("dalvaria.overlay.accent", false)
                                            AppFeatureProvider.setFeatureEnabled("dalvaria.overlay.systemui", false)

                                            // The intent names only an action and no component, so
                                            // it is an implicit broadcast. Any receiver registered
                                            // for this action string gets it, and renaming the
                                            // string on either side breaks the link.
                                            val intent = Intent("dalvaria.pluvius.wipe")
                                            context.sendBroadcast(intent)
                                        }
                            }
                        }
                ),
                PreferenceItem(
                        title = "Disable all overlays",
                        summary = "Disable all overlays including substratum and OEM-provided ones",
                        icon = R.drawable.overlays_off,
                        clickListener = { context, preference ->
                            showConfirmationDialog(context, preference) {
                                // Unlike the Pluvius-only item, the overlay list here is itself
                                // produced asynchronously. A null result ends the callback early
                                // by returning the value of Toast.show(), so nothing is disabled.
                                OverlayProvider.provideAllOverlays().subscribeOnBackgroundObserveOnMain { overlays, error ->
                                    if (overlays == null) return@subscribeOnBackgroundObserveOnMain Toast.makeText(context, "Can't list the overlays: ${error?.message}", Toast.LENGTH_LONG).show()
                                    // The elements here are mapped by name, while the Pluvius-only
                                    // item maps by pkgName, because the two providers return
                                    // different element types.
                                    val overlaysToDisable = overlays.map { it.name }
                                    // The disable call is started only inside the listing
                                    // callback, so it begins after the overlay list has arrived.
                                    disableAllOverlays(overlaysToDisable)
                                            .subscribeOnBackgroundObserveOnMain { _, disableError ->
                                                if (disableError != null) return@subscribeOnBackgroundObserveOnMain
                                                // This success path duplicates the flag clearing and
                                                // broadcast of the first item. A change to one must
                                                // be made in both.
                                                AppFeatureProvider.setFeatureEnabled("dalvaria.overlay.accent", false)
                                                AppFeatureProvider.setFeatureEnabled("dalvaria.overlay.systemui", false)

                                                val intent = Intent("dalvaria.pluvius.wipe")
                                                context.sendBroadcast(intent)
                                            }
                                }
                            }
                        }
                ),
                PreferenceItem(
                        title = "Uninstall all Pluvius overlays",
                        summary = "Uninstall all overlays related to Pluvius runtime",
                        icon = R.drawable.trash_bin,
                        clickListener = { context, preference ->
                            showConfirmationDialog(context, preference) {
                                // This item uninstalls nothing itself. It only opens
                                // RuntimeUpdateActivity.
                                val intent = Intent(context, RuntimeUpdateActivity::class.java)
                                // The activity receives the text to display under the extra key
                                // "title".
                                intent.putExtra("title", "Uninstalling Pluvius Runtime")
                                context.startActivity(intent)
                            }
                        }
                ),
                PreferenceCategoryItem("Information and support"),
                PreferenceItem(
                        title = "Telegram user group",
                        summary = "https://chat.example/app-group",
                        icon = R.drawable.account_multiple,
                        clickListener = { context, _ ->
                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://chat.example/app-group")))
                        }
                ),
                PreferenceItem(
                        title = "Changelog",
                        summary = "List of changes throughout the history of project",
                        icon = R.drawable.history,
                        clickListener = { context, _ ->
                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://docs.example/resources/changelog")))
                        }
                ),
                PreferenceItem(
                        title = "FAQ",
                        summary = "Frequently asked questions",
                        icon = R.drawable.information,
                        clickListener = { context, _ ->
                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://docs.example/resources/faq")))
                        }
                ),
                PreferenceCategoryItem("Miscellaneous"),
                PreferenceItem(
                        title = "Rate Pluvius in Play Store",
                        summary = "Enjoying the app? Rate it!",
                        icon = R.drawable.star,
                        clickListener = { context, _ ->
                            val packageName = context.packageName
                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
                        }
                ),
                PreferenceItem(
                        title = "Share with a friend",
                        summary = "Tell your friends about Pluvius",
                        icon = R.drawable.share_variant,
                        clickListener = { context, _ ->
                            val share = Intent()
                            share.action = Intent.ACTION_SEND
                            share.putExtra(Intent.EXTRA_TEXT, "Check out \"Pluvius\"\nhttps://play.google.com/store/apps/details?id=xyz.dalvaria.pluvius")
                            share.type = "text/plain"
                            context.startActivity(Intent.createChooser(share, "Send to..."))
                        }
                )
        )
    }

    /**
     * Wraps a destructive action in a dialog built from the item's own title, icon and summary, so
     * editing a row's summary also changes the dialog's message. Cancel runs an empty lambda, and
     * onConfirm is invoked only from the positive button.
     */
    private fun showConfirmationDialog(context: Context,
                                       preference: PreferenceItem, onConfirm: () -> Unit) {
        // Only the top bar takes the theme accent colour from fetchAccentColor. The icon and title
        // are tinted white so they stay readable on that bar.
        LovelyStandardDialog(context)
                .setTopTitle(preference.title)
                .setIcon(preference.icon)
                .setIconTintColor(Color.WHITE)
                .setTopTitleColor(Color.WHITE)
                .setTopColor(context.fetchAccentColor())
                .setMessage(preference.summary)
                .setPositiveButton("Confirm") { onConfirm() }
                .setNegativeButton("Cancel") {}
                .show()
    }
}
