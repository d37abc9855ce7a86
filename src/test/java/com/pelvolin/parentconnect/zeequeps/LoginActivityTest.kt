package com.pelvolin.parentconnect.zeequeps

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.pelvolin.parentconnect.zeequeps.fcm.MyFirebaseMessagingService
import com.pelvolin.parentconnect.zeequeps.utility.SharedValues
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class LoginActivityTest : ServerTest() {
    private fun login(phone: String) = login(Robolectric.buildActivity(LoginActivity::class.java).setup().get(), phone)

    /** How many children of [path] hold [value] at [child]. */
    private fun matches(path: String, child: String, value: String): Int {
        // Starts at -1 and stays there if no callback runs; it is set before return only because
        // the stub database answers synchronously.
        var count = -1
        FirebaseDatabase.getInstance().getReference(path).orderByChild(child).equalTo(value)
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    count = dataSnapshot.children.count()
                }

                override fun onCancelled(databaseError: DatabaseError) {}
            })
        return count
    }

    @Test
    fun shortPhoneIsRefusedWithoutCall() {
        // Nine digits are refused before any request, so the server sees no calls.
        val activity = login("987654321")
        assertEquals(app.getString(R.string.invalid_phone), snackbar(activity))
        assertEquals(emptyList<String>(), server.calls)
    }

    @Test
    fun knownPhoneSavesTokenAndOpensOtp() {
        // Seeds token-0 as a new Firebase token, and below it an older entry under P1 that logging
        // in must remove.
        Robolectric.setupService(MyFirebaseMessagingService::class.java).onNewToken("token-0")
        FirebaseDatabase.getInstance().getReference("users/0765/P1/old/orderByChild").setValue("token")
        val activity = login(PHONE)
        assertEquals("P1", SharedValues.get(app, "parentId", ""))
        // Exactly one parent under users/0765 must now hold token-0 at token-0/token.
        assertEquals(1, matches("users/0765", "token-0/token", "token-0"))
        assertEquals(0, matches("users/0765/P1", "orderByChild", "token"))
        val otp = shadowOf(activity).nextStartedActivity
        assertEquals(OTPActivity::class.java.name, otp.component?.className)
        assertEquals(PHONE, otp.getStringExtra("phone"))
    }

    @Test
    fun unknownPhoneShowsServerMessage() {
        val activity = login("0123456789")
        assertEquals("This number is not registered", snackbar(activity))
        assertEquals(null, shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun verifiedPhoneOpensPortal() {
        api().signup(PHONE).execute()
        // "<#> Code:" is nine characters, so characters 9 to 12 are the four-digit code; once
        // verified, the next signup answers Welcome back with code 2.
        api().otpVerification(PHONE, server.sms.getValue(PHONE).substring(9, 13)).execute()
        val activity = login(PHONE)
        assertEquals("Welcome back", snackbar(activity))
        assertEquals(WebviewActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun errorStatusShowsFailure() {
        System.setProperty("parentconnect.server", server.url + "missing/")
        assertEquals("Something went wrong.Please check your connection", snackbar(login(PHONE)))
    }

    @Test
    fun serverDownShowsFailure() {
        // With nothing listening the connection itself fails, yet the same text must show.
        server.stop()
        val activity = login(PHONE)
        assertEquals("Something went wrong.Please check your connection", snackbar(activity))
    }
}
