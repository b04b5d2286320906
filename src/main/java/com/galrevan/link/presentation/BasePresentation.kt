/*
 * Base for Presentation dialogs on a secondary display, tracked in one static stack shared by all
 * subclasses. Subclasses supply a view binding plus initView and business, which onCreate runs
 * after setting the content view. show pushes the instance to the top and dismisses every other
 * stacked entry whose isDestroyBySingleTask returns true. The dismiss listener unregisters from
 * EventBus and removes the instance from the stack. TouchEvent posts arrive on the main thread,
 * and only the top entry dispatches them.
 */
package com.galrevan.link.presentation

import android.app.Presentation
import android.content.Context
import android.os.Bundle
import android.view.Display
import androidx.viewbinding.ViewBinding
import com.galrevan.link.control.TouchEvent
import java.util.Stack
import kotlin.jvm.JvmOverloads
import lie.assist.xlog.XLog
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

abstract class BasePresentation<VB : ViewBinding> @JvmOverloads constructor(
    outerContext: Context?,
    display: Display?,
) : Presentation(outerContext, display) {
    companion object {
        /**
         * Created on first use; the most recently shown presentation is the element peek returns.
         */
        private val stack: Stack<BasePresentation<*>> by lazy { Stack() }

        // Moves the presentation to the top and dismisses the others that are destroyed by single task
        private fun show(presentation: BasePresentation<*>) {
            // Removing first keeps one entry per instance, so re-showing moves it to the top
            // instead of duplicating it.
            if (stack.contains(presentation)) {
                stack.remove(presentation)
            }
            for (other in stack) {
                if (other.isDestroyBySingleTask()) {
                    other.dismiss()
                }
            }
            stack.push(presentation)
            print()
        }

        fun dismiss(presentation: BasePresentation<*>) {
            stack.remove(presentation)
            print()
        }

        fun isTop(presentation: BasePresentation<*>): Boolean {
            return top() == presentation
        }

        fun isTop(clazz: Class<out BasePresentation<*>>): Boolean {
            return top()?.javaClass == clazz
        }

        fun top(): BasePresentation<*>? {
            return try {
                // peek throws on an empty stack, which becomes null here.
                stack.peek()
            } catch (e: Exception) {
                null
            }
        }

        fun popTop() {
            pop(top())
        }

        /**
         * A null target is ignored; removal from the stack happens later in the dismiss listener,
         * not here.
         */
        fun pop(presentation: BasePresentation<*>?, destroy: Boolean = false) {
            val target = presentation ?: return
            if (destroy || target.isDestroyBySingleTask()) {
                target.dismiss()
            }
        }

        private fun print() {
            val sb = StringBuilder()
            sb.append("[")
            for (presentation in stack) {
                sb.append("${presentation::class.java.simpleName}, ")
            }
            sb.append("]")
            XLog.d(sb.toString())
        }
    }

    var isActivate = false

    /**
     * Falls back to 0 when no display is attached.
     */
    protected val displayWidth: Int
        get() = display?.width ?: 0
    protected val displayHeight: Int
        get() = display?.height ?: 0
    protected abstract val binding: VB

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (isRegisterEventBus()) {
            EventBus.getDefault().register(this)
        }
        setContentView(binding.root)
        XLog.d("${javaClass.simpleName} Display === $displayWidth x $displayHeight")
        binding.initView()
        business()
        // Runs on every dismissal, including back and dismissals triggered by another
        // presentation's show.
        setOnDismissListener {
            XLog.d("${javaClass.simpleName} onDismiss")
            isActivate = false
            if (EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().unregister(this)
            }
            onDismiss()
            dismiss(this@BasePresentation)
        }
    }

    override fun show() {
        super.show()
        // Showing again after a dismiss skips onCreate, so the event bus is registered here again.
        if (isRegisterEventBus() && !EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        isActivate = true
        show(this)
    }

    abstract fun VB.initView()
    abstract fun business()
    open fun onDismiss() {}

    open fun isRegisterEventBus(): Boolean {
        return true
    }

    open fun isDestroyBySingleTask(): Boolean {
        return true
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun control(event: TouchEvent) {
        // Every registered presentation receives each TouchEvent; only the top one forwards it to
        // its own views.
        if (isTop(this)) {
            dispatchTouchEvent(event.me)
        }
    }

    open fun back() {
        dismiss()
    }
}
