/*
 * Gives a Presentation a lazily inflated view binding, created on first read and optionally
 * installed as its content view.
 */
package com.galrevan.link.viewbindingdelegate

import android.app.Presentation
import android.view.LayoutInflater
import androidx.viewbinding.ViewBinding
import kotlin.LazyThreadSafetyMode

@JvmName("viewBindingActivity")
inline fun <T : ViewBinding> Presentation.viewBinding(
    crossinline bindingInflater: (LayoutInflater) -> T,
    setContentView: Boolean = false
): Lazy<T> {
    return lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        bindingInflater.invoke(layoutInflater).also { binding ->
            if (setContentView) {
                // This runs only on the first read of the delegate, not when it is declared.
                setContentView(binding.root)
            }
        }
    }
}
