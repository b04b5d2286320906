/*
 * Tests the BasePresentation stack and the viewBinding delegate on a virtual presentation display.
 * HostScreen is a minimal subclass whose dispatchTouchEvent records events, so touches posted on
 * the EventBus show which screen receives them. The stack test pushes three screens and pops them
 * through the static helpers, running the main looper between steps. The second test checks that
 * the delegate builds its binding once and attaches the root only when asked.
 */
package com.galrevan.link

import android.app.Presentation
import android.content.Context
import android.hardware.display.DisplayManager
import android.os.Looper
import android.view.Display
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.viewbinding.ViewBinding
import com.galrevan.link.control.TouchEvent
import com.galrevan.link.presentation.BasePresentation
import com.galrevan.link.viewbindingdelegate.viewBinding
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Wraps any given view, so the tests need no layout file.
 */
class RootBinding(private val root: View) : ViewBinding {
    override fun getRoot() = root
}

/** A host's presentation; it notes the touches it dispatches. */
class HostScreen(context: Context, display: Display, private val singleTask: Boolean) :
    BasePresentation<RootBinding>(context, display) {
    val touches = mutableListOf<MotionEvent>()
    /**
     * Without setContentView = true the root stays unattached, as the second test shows for the
     * same call form.
     */
    override val binding by viewBinding({ RootBinding(View(it.context)) })
    override fun RootBinding.initView() = Unit
    override fun business() = Unit
    override fun isDestroyBySingleTask() = singleTask
    /**
     * Returns the result of add, which is true, so every touch counts as handled.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean = touches.add(ev)
}

@RunWith(RobolectricTestRunner::class)
class PresentationTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The presentation flag lets a Presentation be shown on this 800x480, density-160 display.
     */
    private val display = app.getSystemService(DisplayManager::class.java)
        .createVirtualDisplay("car", 800, 480, 160, null, DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION).display

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun stackKeepsTheLastShownOnTopAndOnlyItTakesTouches() {
        val under = HostScreen(app, display, singleTask = false).apply { show() }
        // Showing the next single-task screen is expected to dismiss this one, while the
        // non-single-task screen below stays.
        val first = HostScreen(app, display, singleTask = true).apply { show() }
        val top = HostScreen(app, display, singleTask = true).apply { show() }
        idle()
        assertFalse(first.isShowing)
        assertTrue(under.isShowing)
        assertTrue(BasePresentation.isTop(top) && BasePresentation.isTop(HostScreen::class.java))

        // Sent over the EventBus rather than to a view, the touch reaches only the top screen.
        EventBus.getDefault().post(TouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0)))
        assertEquals(1, top.touches.size)
        assertEquals(0, under.touches.size)

        BasePresentation.popTop()
        idle()
        assertSame(under, BasePresentation.top())
        // Popping the last screen without the second argument leaves it in place; pop(under, true)
        // removes it.
        BasePresentation.pop(under)
        idle()
        assertSame(under, BasePresentation.top())
        BasePresentation.pop(under, true)
        idle()
        assertNull(BasePresentation.top())

        // Calling back() right after show() dismisses the screen and leaves the stack empty.
        val again = HostScreen(app, display, singleTask = false).apply { show(); back() }
        idle()
        assertNull(BasePresentation.top())

        // shown again after a dismiss, it takes touches again
        again.show()
        EventBus.getDefault().post(TouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0)))
        assertEquals(1, again.touches.size)
    }

    @Test
    fun viewBindingInflatesOnceAndSetsContentOnlyWhenAsked() {
        var inflated = 0
        val presentation = object : Presentation(app, display) {
            // inflated counts factory calls, so two reads with one inflation show the binding is
            // built once and kept.
            val shown by viewBinding({ inflated++; RootBinding(View(it.context)) }, setContentView = true)
            val kept by viewBinding({ RootBinding(View(it.context)) })
        }
        assertSame(presentation.shown, presentation.shown)
        assertEquals(1, inflated)
        val content = presentation.findViewById<ViewGroup>(android.R.id.content)
        assertSame(presentation.shown.root, content.getChildAt(0))
        assertNull(presentation.kept.root.parent)
    }
}
