package com.pelvolin.parentconnect.zeequeps.utility

import android.os.Handler
import android.os.Looper
import retrofit2.Retrofit
import retrofit2.converter.scalars.ScalarsConverterFactory

/**
 * baseUrl is read anew at every use, so a changed setting reaches the next client built; Retrofit
 * needs it to end in a slash.
 */
object ApiClient {
    /** The server's address, from the setting parentconnect.server; this machine by default. */
    val baseUrl: String
        get() = System.getProperty("parentconnect.server", "http://localhost:8080/")

    /** Replies come as plain strings and their callbacks run on the main thread. */
    fun getClientScalars(): Retrofit = Retrofit.Builder()
        .baseUrl(baseUrl)
        .addConverterFactory(ScalarsConverterFactory.create())
        .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
        .build()
}
