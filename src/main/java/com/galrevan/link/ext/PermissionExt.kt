/*
 * Wraps PermissionUtils in callback-style helpers: each checks the current grant first and calls
 * block at once if it is held, otherwise it requests and reports the outcome through block.
 * Storage access is a two-step chain, where the storage-manager request is followed by runtime
 * permissions chosen by SDK level.
 */
package com.galrevan.link.ext

import android.Manifest
import android.annotation.SuppressLint
import android.os.Build
import com.helper.utils.PermissionUtils

fun requestPermission(
    permission: Array<String>,
    block: (granted: Boolean) -> Unit
) {
    if (PermissionUtils.isGranted(*permission)) {
        block(true)
    } else {
        PermissionUtils.getInstance(*permission)
            .callback(object : PermissionUtils.SimpleCallback {
                override fun onGranted() {
                    block(true)
                }

                override fun onDenied() {
                    block(false)
                }
            }).request()
    }
}

fun requestStoragePermission(
    block: (granted: Boolean) -> Unit
) {
    if (PermissionUtils.isGrantedStorage()) {
        block(true)
    } else {
        PermissionUtils.getInstance().requestStorageManager(object : PermissionUtils.SimpleCallback {
            override fun onGranted() {
                // After the storage-manager grant, SDK 33+ still needs the three media
                // permissions, SDK 30–32 is done, SDK 23–29 needs read and write external storage,
                // and older versions get true since permissions are granted at install.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    val permission = arrayOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO)
                    requestPermission(permission) { block(it) }
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    block(true)
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    val permission = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    requestPermission(permission) { block(it) }
                }else{
                    block(true)
                }
            }

            override fun onDenied() {
                block(false)
            }
        })
    }
}

fun hasPermission(vararg permission: String): Boolean {
    return PermissionUtils.isGranted(*permission)
}

@SuppressLint("MissingPermission")
fun requestWriteSettings(block: () -> Unit) {
    if (PermissionUtils.getInstance().isGrantedWriteSettings()) {
        block()
    } else {
        PermissionUtils.getInstance().requestWriteSettings(object : PermissionUtils.SimpleCallback {
            override fun onGranted() {
                block()
            }

            override fun onDenied() {
                // block runs on denial too and carries no result, so a caller that needs the
                // outcome rechecks isGrantedWriteSettings.
                block()
            }
        })
    }
}
