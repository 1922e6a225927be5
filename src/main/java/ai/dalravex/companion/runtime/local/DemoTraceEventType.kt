/*
 * Kinds of trace event, each carrying a short readable displayName that describes the action.
 */
package ai.dalravex.companion.runtime.local

/**
 * Entries keep this declared order, so each ordinal and the order that values() returns follow
 * this listing; reordering the entries changes them.
 */
enum class DemoTraceEventType(val displayName: String) {
    ViewClicked("tap"),
    ViewLongClicked("long press"),
    ViewSelected("select"),
    ViewTextChanged("type"),
    ViewTextSelectionChanged("move cursor"),
    ViewFocused("focus"),
    ViewScrolled("scroll"),
    WindowContentChanged("content changed"),
    WindowChanged("open screen"),
    TouchInteractionStart("touch start"),
    TouchInteractionEnd("touch end"),
}
