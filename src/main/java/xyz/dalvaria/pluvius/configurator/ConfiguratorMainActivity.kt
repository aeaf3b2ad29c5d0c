/*
 * Lists app features in a grid and opens a bottom sheet for each one, where the user can toggle
 * the feature, pick a color and see a live preview over the current wallpaper. When a sheet opens,
 * showBottomSheet saves the item's enabled state and selected color. If the sheet is dismissed or
 * the state is saved without Apply, those saved values are put back. Apply keeps the changes and
 * broadcasts the item key. Observers on the presenter's LiveData handle trial expiry, pro status
 * and runtime errors, and the error and expiry paths disable both overlays and leave this screen.
 */
package xyz.dalvaria.pluvius.configurator

import android.app.Activity
import android.app.WallpaperManager
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import com.flipboard.bottomsheet.BottomSheetLayout

import kotlin.properties.Delegates

import org.jetbrains.anko.find

import timber.log.Timber

import xyz.dalvaria.pluvius.App
import xyz.dalvaria.pluvius.R
import xyz.dalvaria.pluvius.configurator.adapter.AppFeaturesAdapter
import xyz.dalvaria.pluvius.configurator.adapter.ColorOptionsAdapter
import xyz.dalvaria.pluvius.configurator.model.AppFeatureItem
import xyz.dalvaria.pluvius.configurator.model.ColorOptionItem
import xyz.dalvaria.pluvius.configurator.provider.AppFeatureProvider
import xyz.dalvaria.pluvius.setup.SetupActivity
import xyz.dalvaria.pluvius.trial.TrialExpiredActivity
import xyz.dalvaria.pluvius.util.fetchAccentColor
import xyz.dalvaria.pluvius.util.isTablet
import xyz.dalvaria.pluvius.util.setAppropriateTheme

class ConfiguratorMainActivity : AppCompatActivity() {
	/**
	 * Obtained through ViewModelProviders, so the same presenter instance is returned across
	 * configuration changes of this activity.
	 */
	internal val presenter by lazy {
		ViewModelProviders.of(this).get(ConfiguratorPresenter::class.java)
	}

	/**
	 * currKey, initialSelectedColorOption and initialSelectedState hold the values saved when a
	 * sheet opens. The notNull fields throw if read before showBottomSheet assigns them. The
	 * restore paths read them only when applyClicked is false, which is set after they are
	 * assigned.
	 */
	private var currKey = ""
	private var initialSelectedColorOption by Delegates.notNull<ColorOptionItem>()
	private var initialSelectedState by Delegates.notNull<Boolean>()

	/**
	 * Read once on first use and shared by the feature adapter and every sheet's preview image.
	 */
	internal val wallpaper by lazy { WallpaperManager.getInstance(baseContext).drawable as BitmapDrawable }
	private val inflater by lazy { LayoutInflater.from(this) }

	/**
	 * Used as the peek translation so a newly shown sheet is raised by the full screen height.
	 */
	private val screenHeight by lazy { resources.displayMetrics.heightPixels.toFloat() }
	private val accentColor by lazy { fetchAccentColor() }

	/**
	 * Null until the first sheet opens, false while a sheet is open and not applied, and true
	 * after Apply. The restore paths run only on false.
	 */
	private var applyClicked: Boolean? = null

	private var colorOptionsAdapter: ColorOptionsAdapter by Delegates.notNull()
	/**
	 * Counts down on each long press. With the start value of 5, the first four presses show 4, 3,
	 * 2 and 1, and every later press shows the other message.
	 */
	private var easterEggCounter = 5

	private val appFeatureAdapter by lazy {
		AppFeaturesAdapter(this, wallpaper) { adapter, item -> showBottomSheet(adapter, item) }
	}

	/**
	 * Inflated once and reused for every sheet. showBottomSheet replaces the preview content and
	 * the color adapter each time.
	 */
	private val bottomSheetContainer by lazy {
		val bottomSheetContainer = inflater.inflate(R.layout.layout_botomsheet, find<BottomSheetLayout>(R.id.bottomSheet), false)
		bottomSheetContainer.find<ImageView>(R.id.wallpaperPreview).setImageDrawable(wallpaper)

		val columns = if (isTablet()) 4 else 3
		bottomSheetContainer.find<RecyclerView>(R.id.colorPickerRecycler).layoutManager = GridLayoutManager(this, columns)

		bottomSheetContainer
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// Called before setContentView so the inflated layout uses the chosen theme. The init
		// calls come after it because they look up views in that layout.
		setAppropriateTheme()

		setContentView(R.layout.activity_main)
		find<TextView>(R.id.titleView).setTextColor(accentColor)

		presenter.initBilling(this)

		initAccountDataListener()
		initRecycler()
		initBottomSheetListener()
		initSettingButton()
		initErrorListeners()
		Timber.d("onCreate")
	}

	private fun initErrorListeners() {
		// On any runtime error, turns off both overlay features, resets the stored application
		// mode, clears the first-start flag, broadcasts a wipe and sends the user back to setup.
		presenter.runtimeErrorData.observe(this, Observer {
			AppFeatureProvider.setFeatureEnabled("dalvaria.overlay.accent", false)
			AppFeatureProvider.setFeatureEnabled("dalvaria.overlay.systemui", false)
			App.sp.edit().putString("selectedApplicationMode", "-1").apply()
			App.sp.edit().putBoolean("isFirstStart", false).apply()
			App.app.sendBroadcast(Intent("dalvaria.pluvius.wipe"))
			startActivity(Intent(this, SetupActivity::class.java))
			finish()
		})
	}

	private fun initSettingButton() {
		find<ImageButton>(R.id.settingsButton).setOnClickListener {
			val intent = Intent(this, ConfiguratorSettingsActivity::class.java)
			startActivity(intent)
		}
		find<ImageButton>(R.id.settingsButton).setOnLongClickListener {
			if (--easterEggCounter > 0) {
				Toast.makeText(this, "You onto something... $easterEggCounter!", Toast.LENGTH_LONG).show()
			} else {
				Toast.makeText(this, "Easter egg doesn't really exist!", Toast.LENGTH_LONG).show()
			}
			true
		}
	}

	private fun initRecycler() {
		val columns = if (isTablet()) 2 else 1
		find<RecyclerView>(R.id.recycler).layoutManager = GridLayoutManager(this, columns)
		find<RecyclerView>(R.id.recycler).adapter = appFeatureAdapter
	}

	/**
	 * Fires on any dismissal, including Cancel, swipe and Apply. Apply sets applyClicked to true
	 * before dismissing, so only unapplied sheets are reverted.
	 */
	private fun initBottomSheetListener() = find<BottomSheetLayout>(R.id.bottomSheet).addOnSheetDismissedListener {
		if (applyClicked != null && applyClicked == false) {
			appFeatureAdapter.setItemEnabled(currKey, initialSelectedState)
			colorOptionsAdapter.selectItem(initialSelectedColorOption)
			Timber.d("Restoring key state: isEnabled = ${initialSelectedState}, color = ${initialSelectedColorOption.toString()}")
		}
	}

	private fun initAccountDataListener() {
		presenter.trialData.observe(this, Observer {
			if (it != null) {
				setUpgradeButton(it)
				// Acts only when isPro is known to be false, not null, and no days remain. For
				// example, a value of 0 with isPro false disables the overlays and opens the
				// expired screen.
				if (presenter.isPro.value == false && it <= 0) {
					AppFeatureProvider.setFeatureEnabled("dalvaria.overlay.accent", false)
					AppFeatureProvider.setFeatureEnabled("dalvaria.overlay.systemui", false)
					sendBroadcast(Intent("dalvaria.pluvius.wipe"))
					startActivity(Intent(this, TrialExpiredActivity::class.java))
					finish()
				}
			}
		})

		presenter.isPro.observe(this, Observer {
			if (it != null) {
				// Pro users get the button hidden. Otherwise it is styled with the default count
				// of 14.
				val visibility = if (it) View.GONE else View.VISIBLE
				find<Button>(R.id.upgradeButton).visibility = visibility
				setUpgradeButton()
			}
		})
	}

	private fun setUpgradeButton(daysLeft: Int = 14) {
		find<Button>(R.id.upgradeButton).setTextColor(accentColor)

		// Tints the left compound drawable. mutate() keeps the tint from reaching other users of
		// the same drawable state.
		find<Button>(R.id.upgradeButton).compoundDrawables[0].mutate().setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP)

		find<Button>(R.id.upgradeButton).text = "$daysLeft days left"

		find<Button>(R.id.upgradeButton).setOnClickListener { presenter.showUpgradeDialog() }
	}

	internal fun showBottomSheet(adapter: AppFeaturesAdapter, item: AppFeatureItem) {
		val container = bottomSheetContainer

		// The item's own preview layout replaces whatever the previous sheet showed.
		val view = inflater.inflate(item.previewLayout, find<BottomSheetLayout>(R.id.bottomSheet), false)
		container.find<FrameLayout>(R.id.previewContainer).removeAllViews()
		container.find<FrameLayout>(R.id.previewContainer).addView(view)

		// Each color pick updates the feature adapter and redraws the preview with the new color.
		colorOptionsAdapter = ColorOptionsAdapter(this, item) {
			Timber.d("COLOR SELECTED $it")
			adapter.setColorSelected(it)
			item.previewBehavior(view, item, it)
		}
		container.find<RecyclerView>(R.id.colorPickerRecycler).adapter = colorOptionsAdapter
		// Taken from the new adapter so it reflects the item's current selection before the user
		// changes anything.
		initialSelectedColorOption = colorOptionsAdapter.getSelectedItem()

		initialSelectedState = item.isEnabled
		applyClicked = false
		currKey = item.key

		container.find<TextView>(R.id.bottomSheetTitle).text = item.name
		container.find<Switch>(R.id.bottomSheetSwitch).isChecked = initialSelectedState
		item.previewBehavior(view, item, initialSelectedColorOption)

		// The new state is read from the adapter rather than the switch, so it flips the stored
		// value. Paid features open the upgrade dialog instead when the user is not pro.
		container.find<FrameLayout>(R.id.bottomSheetTitleContainer).setOnClickListener {
			if (item.isPaidFeature && !App.isPro) {
				presenter.showUpgradeDialog()
				return@setOnClickListener
			}

			val newState = !adapter.getItemEnabled(item.key)
			container.find<Switch>(R.id.bottomSheetSwitch).isChecked = newState
			adapter.setItemEnabled(item.key, newState)
			Timber.d("IS CHECKED CLICKED, NEW STATE = $newState for ${item.key}")
		}
		container.find<Button>(R.id.bottomSheetCancelButton).setOnClickListener {
			find<BottomSheetLayout>(R.id.bottomSheet).dismissSheet()
		}
		// applyClicked is set before dismissSheet so the dismiss listener keeps the changes. The
		// broadcast then uses the item key as its action.
		container.find<Button>(R.id.bottomSheetApplyButton).setOnClickListener {
			if (item.isPaidFeature && !App.isPro) {
				presenter.showUpgradeDialog()
				return@setOnClickListener
			}
			applyClicked = true
			find<BottomSheetLayout>(R.id.bottomSheet).dismissSheet()
			sendBroadcast(Intent(item.key))
		}

		find<BottomSheetLayout>(R.id.bottomSheet).showWithSheetView(bottomSheetContainer)
		find<BottomSheetLayout>(R.id.bottomSheet).setPeekSheetTranslation(screenHeight)
	}

	override fun onSaveInstanceState(outState: Bundle?) {
		super.onSaveInstanceState(outState)
		// Uses the same revert as dismissal, so a state save while an unapplied sheet is open puts
		// back the saved enabled state and color.
		if (applyClicked != null && applyClicked == false) {
			appFeatureAdapter.setItemEnabled(currKey, initialSelectedState)
			colorOptionsAdapter.selectItem(initialSelectedColorOption)
			Timber.d("Restoring key state: isEnabled = ${initialSelectedState}, color = ${initialSelectedColorOption.toString()}")
		}
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		// Handles only request 999 with an OK result and data. Missing extras default to 0, which
		// targets position 0 with color value 0. The chosen color then replaces that option and
		// becomes selected.
		if (requestCode == 999 && resultCode == Activity.RESULT_OK && data != null) {
			val position = data.getIntExtra("position", 0)
			val hex = data.getIntExtra("color", 0)

			colorOptionsAdapter.updateItemColor(position, hex)
			colorOptionsAdapter.selectItem(position)
		}
	}
}
