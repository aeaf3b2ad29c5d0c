/*
 * Extension properties that look up each view of the mode-select layout by id under the fragment's
 * root view. Nothing is cached: every read runs findViewById, and view!! throws a
 * NullPointerException when read before onCreateView has produced a view or after it is destroyed.
 */
package kotlinx.android.synthetic.main.fragment_mode_select

import android.support.v4.app.Fragment
import android.view.View
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.TextView
import xyz.dalvaria.pluvius.R

/**
 * The views of fragment_mode_select, by id, as the Kotlin Android Extensions plugin would give
 * them (it runs under Gradle only).
 */
val Fragment.systemMode: View get() = view!!.findViewById(R.id.systemMode)
val Fragment.magiskMode: View get() = view!!.findViewById(R.id.magiskMode)
val Fragment.pmMode: View get() = view!!.findViewById(R.id.pmMode)
/**
 * The property type is the cast applied to the lookup, so a view of another class under this id
 * fails at the read.
 */
val Fragment.pmModeTitle: TextView get() = view!!.findViewById(R.id.pmModeTitle)
val Fragment.pmModeSummary: TextView get() = view!!.findViewById(R.id.pmModeSummary)
val Fragment.pmModeRadioButton: RadioButton get() = view!!.findViewById(R.id.pmModeRadioButton)
val Fragment.noRootModeRadioButton: RadioButton get() = view!!.findViewById(R.id.noRootModeRadioButton)
val Fragment.systemModeRadioButton: RadioButton get() = view!!.findViewById(R.id.systemModeRadioButton)
val Fragment.magiskModeRadioButton: RadioButton get() = view!!.findViewById(R.id.magiskModeRadioButton)
val Fragment.progressBar: ProgressBar get() = view!!.findViewById(R.id.progressBar)
