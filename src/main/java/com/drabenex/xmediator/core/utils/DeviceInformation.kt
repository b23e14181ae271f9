/*
 * Derives a device id by hashing Settings.Secure ANDROID_ID with MD5 into 32 uppercase hex
 * characters, or returns an empty string when there is no id.
 */
package com.drabenex.xmediator.core.utils

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import android.text.TextUtils

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

class DeviceInformation(
    private val context: Context,
) {

    @SuppressLint("HardwareIds")
    fun getDeviceId(): String {
        // Null or empty gives "".
        val androidId =
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        return if (TextUtils.isEmpty(androidId))
            ""
        else md5(androidId).uppercase()
    }

    private fun md5(s: String): String {
        try {
            val digest = MessageDigest.getInstance("MD5")
            // toByteArray encodes the string as UTF-8.
            digest.update(s.toByteArray())
            val messageDigest: ByteArray = digest.digest()
            val hexString = StringBuilder()
            for (aMessageDigest: Byte in messageDigest) {
                // Masking with 0xFF turns the signed byte into 0 to 255: byte -1 becomes 255,
                // which is "ff", and byte 10 becomes "a", which the loop pads to "0a".
                var h = Integer.toHexString(0xFF and aMessageDigest.toInt())
                while (h.length < 2) {
                    h = "0$h"
                }
                hexString.append(h)
            }
            return hexString.toString()

        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        }
        // Reached only when MD5 is unavailable, giving the same result as a missing id.
        return ""
    }
}
