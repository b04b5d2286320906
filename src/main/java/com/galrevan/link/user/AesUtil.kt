package com.galrevan.link.user

import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * Encrypts what the account server is sent: AES with the library's key, as Base64 text.
 */
object AesUtil {
    private const val KEY = "GalrevanEyLink41"
    private const val TRANSFORMATION = "AES/ECB/PKCS5Padding"

    fun encode(content: String): String {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(KEY.toByteArray(Charsets.UTF_8), "AES"))
        return Base64.encodeToString(cipher.doFinal(content.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
    }
}
