/*
 * Receives SMS Retriever broadcasts and passes the one-time code from a successful retrieval to
 * the listener held in the companion's callback.
 */
package com.pelvolin.parentconnect.zeequeps

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status

class MySMSBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (SmsRetriever.SMS_RETRIEVED_ACTION == intent.action) {

            val extras = intent.extras
            val status = extras!![SmsRetriever.EXTRA_STATUS] as Status

            // Status codes other than SUCCESS, such as a timeout, fall through the when and are
            // ignored.
            when (status.statusCode) {
                CommonStatusCodes.SUCCESS -> {
                    // Get SMS message contents
                    var message = extras[SmsRetriever.EXTRA_SMS_MESSAGE] as String
                    // Extract one-time code from the message and hand it to the callback.
                    if (message.startsWith("<#>")) {
                        // Keeps the text after the first colon up to the first newline, so "<#>
                        // Code:1234\nabc" gives "1234"; when no callback is set, the code is
                        // dropped.
                        message = message.substring(message.indexOf(":")+1, message.indexOf("\n"))
                        callback?.onRes(message)
                    }
                }
            }
        }
    }


    interface OnOTPReceve {
        fun onRes(otp : String)
    }

    companion object {
        /**
         * Shared by all receiver instances; a screen has to assign it before the SMS arrives in
         * order to get the code.
         */
        var callback: OnOTPReceve? = null
    }
}
