/*
 * A minimal host for the library. The activity hands a phone number and a Callback to
 * EyInitializer on create, calls started on every start, and releases on destroy. Callback events
 * are printed. applyDisplay opens a CarScreen presentation, a single line of white text on black,
 * on the display it is given. screen exposes the shown presentation so the example run can poll
 * it.
 */
package com.galrevan.link.example

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.Display
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import com.galrevan.link.Callback
import com.galrevan.link.EyInitializer
import com.galrevan.link.presentation.BasePresentation

/**
 * The host's part: start the library on create, ask for the projection on start, release on
 * destroy, and show a presentation on the car's display when the library hands one over.
 */
class HostActivity : Activity() {

    /**
     * Set only by applyDisplay and stays null until a display arrives; it is read-only from
     * outside.
     */
    var screen: CarScreen? = null
        private set

    private val callback = object : Callback {
        override fun onConnectSuccess() = println("host: onConnectSuccess")
        override fun onDisConnect() = println("host: onDisConnect")
        override fun mirrorOn() = println("host: mirrorOn")
        override fun mirrorOff() = println("host: mirrorOff")
        override fun receive(requestID: String?, message: String) = println("host: receive $requestID $message")

        override fun applyDisplay(display: Display?, isNewDisplay: Boolean) {
            println("host: applyDisplay ${display?.name} new=$isNewDisplay")
            // A null display is only logged, and any screen already shown is left as it is.
            display ?: return
            // A new display always gets a fresh presentation. The same display offered again only
            // gets one when none has been shown yet, so repeated calls do not stack presentations.
            if (isNewDisplay || screen == null) screen = CarScreen(this@HostActivity, display).apply { show() }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EyInitializer.eyInitializer.initializer("13800000000", callback)
    }

    override fun onStart() {
        super.onStart()
        EyInitializer.eyInitializer.started()
    }

    override fun onDestroy() {
        EyInitializer.eyInitializer.release()
        super.onDestroy()
    }
}

/**
 * Lets a TextView built in code serve as the presentation's ViewBinding, with no layout to
 * inflate.
 */
class TextBinding(private val root: TextView) : ViewBinding {
    override fun getRoot() = root
}

/** What the car shows: one line of text. */
class CarScreen(context: Context, display: Display) : BasePresentation<TextBinding>(context, display) {
    /**
     * Built lazily, on first access rather than during construction.
     */
    override val binding by lazy { TextBinding(TextView(context)) }

    override fun TextBinding.initView() {
        root.text = "Hello from the phone"
        root.setTextColor(Color.WHITE)
        root.setBackgroundColor(Color.BLACK)
    }

    override fun business() = println("host: CarScreen shown on ${displayWidth}x$displayHeight")
}
