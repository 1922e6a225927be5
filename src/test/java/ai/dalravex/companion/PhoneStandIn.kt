package ai.dalravex.companion

import ai.dalravex.companion.accessibility.DalraVexAccessibilityService
import android.accessibilityservice.GestureDescription
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Rect
import android.provider.Settings
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * Stand-in for the phone's side of Accessibility (Robolectric lacks a system to bind the service):
 * enables DalraVexAccessibilityService in Settings.Secure, creates and connects it, and shows it
 * one window of another app, com.example.notes, with a small note screen (two texts, a title
 * field, Save and Delete buttons in a scrollable list). What the service does is recorded: node
 * actions (clicks, text set, scrolls), global actions and gestures. A text set on the field stays
 * in the tree, so the next read shows it. The phone also has a browser, an app that handles a
 * bare VIEW intent, as a phone's does. Call stop() after each test, since the connected service
 * is kept in a static.
 */
class PhoneStandIn private constructor(private val controller: ServiceController<DalraVexAccessibilityService>) {
    /** One performAction on a node of the window: its label, the action id and a text argument. */
    data class NodeAction(val label: String, val action: Int, val text: String? = null)

    val service: DalraVexAccessibilityService get() = controller.get()
    val nodeActions = mutableListOf<NodeAction>()

    /** Labels of the nodes clicked, in order. */
    val clicks: List<String> get() = nodeActions.filter { it.action == AccessibilityNodeInfo.ACTION_CLICK }.map { it.label }

    /** Values set on editable fields, in order. */
    val textsSet: List<String> get() = nodeActions.filter { it.action == AccessibilityNodeInfo.ACTION_SET_TEXT }.mapNotNull { it.text }

    /** GLOBAL_ACTION_* ids performed (back, home, ...). */
    val globalActions: List<Int> get() = shadowOf(service).globalActionsPerformed

    val gestures: List<GestureDescription> get() = shadowOf(service).gesturesDispatched.map { it.description() }

    fun stop() {
        controller.destroy()
    }

    private fun node(
        className: String,
        label: String,
        bounds: Rect,
        text: String? = null,
        configure: AccessibilityNodeInfo.() -> Unit = {},
    ): AccessibilityNodeInfo = AccessibilityNodeInfo.obtain().apply {
        packageName = PACKAGE
        this.className = className
        setBoundsInScreen(bounds)
        isVisibleToUser = true
        isEnabled = true
        this.text = text
        configure()
        val self = this
        shadowOf(this).setOnPerformActionListener { action, arguments ->
            val value = arguments?.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE)?.toString()
            nodeActions += NodeAction(label, action, value)
            if (action == AccessibilityNodeInfo.ACTION_SET_TEXT) {
                self.text = value
                self.isShowingHintText = false
            }
            true
        }
    }

    private fun showNotesWindow() {
        val list = node("android.widget.ScrollView", "list", Rect(0, 0, 320, 470)) { isScrollable = true }
        val title = node("android.widget.TextView", "Shopping list", Rect(16, 16, 304, 56), "Shopping list")
        val body = node("android.widget.TextView", "Milk, eggs, bread", Rect(16, 64, 304, 104), "Milk, eggs, bread")
        val field = node("android.widget.EditText", "Note title", Rect(16, 120, 304, 168)) {
            isEditable = true
            isFocusable = true
            isClickable = true
            hintText = "Note title"
            viewIdResourceName = "$PACKAGE:id/title"
        }
        val save = node("android.widget.Button", "Save", Rect(16, 200, 152, 248), "Save") {
            isClickable = true
            viewIdResourceName = "$PACKAGE:id/save"
        }
        val delete = node("android.widget.Button", "Delete", Rect(168, 200, 304, 248), "Delete") { isClickable = true }
        listOf(title, body, field, save, delete).forEach { shadowOf(list).addChild(it) }
        val window = AccessibilityWindowInfo.obtain()
        shadowOf(window).apply {
            setRoot(list)
            setType(AccessibilityWindowInfo.TYPE_APPLICATION)
            setActive(true)
            setFocused(true)
            setLayer(1)
            setBoundsInScreen(Rect(0, 0, 320, 470))
        }
        shadowOf(service).setWindows(listOf(window))
        shadowOf(service).setRootInActiveWindow(list)
        service.onAccessibilityEvent(
            AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply {
                packageName = PACKAGE
                className = "$PACKAGE.MainActivity"
            },
        )
    }

    companion object {
        const val PACKAGE = "com.example.notes"

        /** Enables and connects the service with the notes window on screen. */
        fun start(): PhoneStandIn {
            val context = ApplicationProvider.getApplicationContext<android.content.Context>()
            Settings.Secure.putString(
                context.contentResolver,
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                ComponentName(context, DalraVexAccessibilityService::class.java).flattenToString(),
            )
            shadowOf(context.packageManager).addResolveInfoForIntent(
                Intent(Intent.ACTION_VIEW),
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.example.browser"; name = "com.example.browser.BrowserActivity" } },
            )
            val controller = Robolectric.buildService(DalraVexAccessibilityService::class.java).create()
            // The system calls onServiceConnected once it has bound the service; here the stand-in does.
            DalraVexAccessibilityService::class.java.getDeclaredMethod("onServiceConnected")
                .apply { isAccessible = true }
                .invoke(controller.get())
            return PhoneStandIn(controller).also { it.showNotesWindow() }
        }
    }
}
