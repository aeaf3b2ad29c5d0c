/*
 * The group an OverlayItem gets when it is built without one.
 */
package xyz.dalvaria.pluvius.runtime

const val DEFAULT_GROUP_NAME = "EMPTY_GROUP_NAME"
