/*
 * Singleton token for a blank line, which the parser's fold discards.
 */
package xyz.dalvaria.pluvius.runtime

object BlankLine : OverlaySyntaxToken()
