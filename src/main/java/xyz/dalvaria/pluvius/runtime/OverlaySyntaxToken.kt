/*
 * Sealed root of the parser's line tokens: blank lines, group lines and overlay lines.
 */
package xyz.dalvaria.pluvius.runtime

sealed class OverlaySyntaxToken
