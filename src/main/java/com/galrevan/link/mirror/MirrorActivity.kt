/*
 * Passes an activity result to a listener injected through OnActivityResultCallback, then closes
 * itself once that result has been handled.
 */
package com.galrevan.link.mirror

import android.app.Activity
import android.content.Intent

@Suppress("DEPRECATION")
class MirrorActivity : Activity(), OnActivityResultCallback {

    var callback: OnActivityResultCallback.OnActivityResultListener? = null

    override fun injectCallback(callback: OnActivityResultCallback.OnActivityResultListener) {
        this.callback = callback
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // With no injected listener, the result is dropped, but the activity still finishes.
        callback?.onActivityResult(requestCode, resultCode, data)
        finish()
    }
}
