/*
 * Small extension helpers. Two wrappers run a Single on the io scheduler and hand its single
 * outcome to one callback, on either the main thread or io. Another reads the theme's accent
 * color, and another checks for a tablet by screen width. The last picks one of six activity
 * themes by RGB distance between the selected accent option and six theme colors.
 */
package xyz.dalvaria.pluvius.util

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlin.math.pow
import timber.log.Timber
import xyz.dalvaria.pluvius.R
import xyz.dalvaria.pluvius.configurator.provider.ColorOptionProvider

/**
 * The caller owns the returned Disposable; the callback gets either the value with a null error or
 * a null value with the error.
 */
@SuppressLint("CheckResult")
fun <T> Single<T>.subscribeOnBackgroundObserveOnMain(onSubscribe: (data: T?, error: Throwable?) -> Unit)
        : Disposable =
        subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onSubscribe)

@SuppressLint("CheckResult")
fun <T> Single<T>.subscribeOnBackgroundObserveOnBackground(onSubscribe: (data: T?, error: Throwable?) -> Unit)
        : Disposable =
        subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(onSubscribe)

fun Context.fetchAccentColor(): Int {
        val typedValue = TypedValue()

        // A fresh TypedValue has data 0, so this reads colorAccent from the context's current
        // theme.
        val typedArray = obtainStyledAttributes(typedValue.data, intArrayOf(R.attr.colorAccent))
        // Yields 0 if the attribute is not set.
        val color = typedArray.getColor(0, 0)

        typedArray.recycle()

        return color
}

fun colorDiff(a: Color, b: Color): Double{
        // Color components are floats in 0..1, so pure red versus black gives 1.0, and the largest
        // possible distance is sqrt(3), about 1.73.
        return Math.sqrt( (a.red().toDouble() - b.red()).pow(2) + (a.green().toDouble() - b.green()).pow(2) + (a.blue().toDouble() - b.blue()).pow(2) )
}

fun Context.isTablet(): Boolean{
        // Uses the width in the current orientation: 1536 px at density 2.0 is 768 dp, which
        // counts as a tablet.
        val widthDp = resources.displayMetrics.widthPixels / resources.displayMetrics.density
        return widthDp >=768
}

// Applies the theme whose main color is closest (RGB distance) to the selected accent color.
fun Activity.setAppropriateTheme(){
        val color: Int = ColorOptionProvider.getSelectedColorOption("dalvaria.overlay.accent").color
        val themeColors: List<Int> = listOf(
                getColor(R.color.amber),
                getColor(R.color.purple),
                getColor(R.color.blue),
                getColor(R.color.green),
                getColor(R.color.red),
                getColor(R.color.black)
        )
        
        // sortedBy is stable, so on equal distances the earlier theme in the list wins.
        val mostSimilarColor = themeColors.map { colorDiff(Color.valueOf(it), Color.valueOf(color)) to it }.sortedBy { it.first }.first().second
        val themeIndex: Int = themeColors.indexOf(mostSimilarColor)
        
        Timber.d("index of BestMatchedTheme = $themeIndex")

        // The branch order must match the themeColors order; index 5 (black) falls to else. Like
        // any setTheme call, this must run before the views are inflated.
        when(themeIndex){
                0 -> setTheme(R.style.MainActivityAmber)
                1 -> setTheme(R.style.MainActivityPurple)
                2 -> setTheme(R.style.MainActivityThemeBlue)
                3 -> setTheme(R.style.MainActivityThemeGreen)
                4 -> setTheme(R.style.MainActivityThemeRed)
                else  -> setTheme(R.style.MainActivityBlack)
        }
}
