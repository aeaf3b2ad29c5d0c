package xyz.dalvaria.pluvius.runtime

object OverlayParser {

    /** raw list holds group lines, each followed by its overlay lines
     * example - input:
     *                  android
     *                  [x] com.example.overlay
     * => intermediate step:
     *                  listOf(OverlayGroupItem("android"),
     *                         OverlayItem(isEnabled = true, name = "com.example.overlay"),
     *                  )
     * example - output:
     *                  listOf(OverlayItem("android",
     *                                     isEnabled = true,
     *                                     name = "com.example.overlay")
     *                  )
     */
    fun parse(rawList: List<String>): List<OverlayItem> {
        // Each group line must be followed by at least one overlay line, or its token survives the
        // fold and the final cast throws. E.g. ["android", "[x] a", "[ ] b"] folds to
        // [Group(android)], then [Item(android, a, true)], then adds Item(android, b, false).
        return rawList
                .map { line -> toSyntaxToken(line) } // list<OverlaySyntaxToken>
                                                     // (out of BlankLine, OverlayGroupItem or OverlayItem)
                .fold(initial = emptyList<OverlaySyntaxToken>(),
                      operation = { acc, item -> foldToList(acc, item) })
                .map { elt -> elt as OverlayItem }
    }

    private fun toSyntaxToken(line: String): OverlaySyntaxToken {
        return when {
            line.isBlank() -> BlankLine
            isGroupItem(line) -> OverlayGroupItem(line)
            else -> OverlayItem(
                    name = getOverlayPackageFromLine(line),
                    isEnabled = isOverlayEnabled(line))
        }
    }

    private fun foldToList(acc: List<OverlaySyntaxToken>, item: OverlaySyntaxToken): List<OverlaySyntaxToken> =
            when (item) {
                // Blank lines are dropped, so they may sit anywhere, even between a group and its
                // overlays.
                BlankLine -> acc
                is OverlayGroupItem -> listOf(*acc.toTypedArray(), item)
                is OverlayItem -> {
                    // Throws NoSuchElementException if an overlay line comes before every group
                    // line.
                    when (val lastItem = acc.last()) {
                        // the last item of the input list is a group item
                        // a new item is then a regular item
                        // so we substitute its group and original name
                        is OverlayGroupItem -> listWithLastItemReplaced(acc,
                                                                        OverlayItem(
                                                                                group = lastItem.group,
                                                                                name = item.name,
                                                                                isEnabled = item.isEnabled))
                        // the last item of the input list is a regular item
                        // we substitute the list group and original name
                        // to the new item
                        is OverlayItem -> listWithItemAdded(acc,
                                                            OverlayItem(
                                                                    group = lastItem.group,
                                                                    name = item.name,
                                                                    isEnabled = item.isEnabled))
                        else -> acc
                    }
                }
            }


    private fun listWithItemAdded(acc: List<OverlaySyntaxToken>, item: OverlaySyntaxToken): List<OverlaySyntaxToken> =
            listOf(*acc.toTypedArray(), item)


    // the item is a syntax token but finally always an overlay item :/
    private fun listWithLastItemReplaced(acc: List<OverlaySyntaxToken>, item: OverlaySyntaxToken): List<OverlaySyntaxToken> =
            listOf(*acc.subList(0, acc.size - 1).toTypedArray(), item)

    /**
     * Any non-blank line not starting with "[" is a group, so " [x] a" with a leading space is
     * one.
     */
    private fun isGroupItem(line: String) = !(line.startsWith("["))

    /**
     * Matches "[x]" anywhere in the line; "[X]" counts as disabled.
     */
    private fun isOverlayEnabled(overlay: String) = overlay.contains("[x]")

    // drops the leading "[x] " / "[ ] " marker
    private fun getOverlayPackageFromLine(line: String) = line.substring(4)
}
