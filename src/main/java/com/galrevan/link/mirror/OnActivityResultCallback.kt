/*
 * Lets an activity accept a listener that receives its activity results, as MirrorActivity does.
 */
package com.galrevan.link.mirror

import android.content.Intent

interface OnActivityResultCallback {
    fun injectCallback(callback: OnActivityResultListener)
    interface OnActivityResultListener {
        fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    }
}
