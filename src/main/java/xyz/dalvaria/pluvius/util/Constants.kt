/*
 * Shared string constants: a log tag, keys for the seven palette color slots, three
 * application-mode values plus the preference key that stores the chosen one, and preference keys
 * for cached status, initial activation and setup state.
 */
package xyz.dalvaria.pluvius.util

const val LOG_TAG = "PLUVIVS"
const val COLOR_VIBRANT = "colorVibrant"
const val COLOR_LIGHT_MUTED = "colorLightMuted"
const val COLOR_MUTED = "colorMuted"
const val COLOR_DOMINANT = "colorDominant"
const val COLOR_DARK_VIBRANT = "colorDarkVibrant"
const val COLOR_LIGHT_VIBRANT = "colorLightVibrant"
const val COLOR_DARK_MUTED = "colorDarkMuted"
const val APPLICATION_MODE_MAGISK = "APPLICATION_MODE_MAGISK"
const val APPLICATION_MODE_SYSTEM = "APPLICATION_MODE_SYSTEM"
const val APPLICATION_MODE_PM = "APPLICATION_MODE_PM"
const val SELECTED_APPLICATION_MODE = "selectedApplicationMode"
const val KEY_IS_PRO_CACHED = "KEY_IS_PRO_CACHED"
const val KEY_INITIAL_ACTIVATION = "KEY_ACCOUNT_CREATED_TIMESTAMP"
const val KEY_IS_SETUP_FINISHED = "isFirstStart"
