package com.pelvolin.parentconnect.zeequeps.utility

import android.content.Context
import android.content.ContextWrapper
import android.content.pm.PackageManager
import android.util.Base64
import android.util.Log
import java.security.MessageDigest

/** The app's hashes that the SMS Retriever expects at the end of an SMS meant for this app. */
class AppSignatureHelper(context: Context) : ContextWrapper(context) {
    fun getAppSignatures(): ArrayList<String> {
        val signatures = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures
        // No signatures gives an empty list; otherwise there is one hash per signature.
        return signatures.orEmpty().mapTo(ArrayList()) { signature ->
            val digest = MessageDigest.getInstance("SHA-256")
                .digest("$packageName ${signature.toCharsString()}".toByteArray())
            // 9 bytes are 72 bits, which Base64 writes as 12 characters; the first 11 are kept.
            Base64.encodeToString(digest.copyOf(9), Base64.NO_PADDING or Base64.NO_WRAP).substring(0, 11)
                .also { Log.d("AppSignatureHelper", "$packageName hash: $it") }
        }
    }
}
