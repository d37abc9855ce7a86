package com.pelvolin.parentconnect.zeequeps.fcm

import com.google.firebase.messaging.FirebaseMessagingService
import com.pelvolin.parentconnect.zeequeps.utility.SharedValues

class MyFirebaseMessagingService : FirebaseMessagingService() {
    /** LoginActivity.addToken() saves this token under the parent in the database. */
    override fun onNewToken(token: String) {
        // Overwrites any earlier token; only the newest one is kept.
        SharedValues.add(this, "token", token)
    }
}
