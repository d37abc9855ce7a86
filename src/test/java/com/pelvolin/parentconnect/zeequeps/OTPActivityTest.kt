package com.pelvolin.parentconnect.zeequeps

import android.app.Activity
import android.content.Intent
import android.os.Looper.getMainLooper
import android.view.View
import android.widget.TextView
import com.google.android.gms.auth.api.credentials.Credential
import com.pelvolin.parentconnect.zeequeps.utility.SharedValues
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class OTPActivityTest : ServerTest() {
    /** Signs up as LoginActivity does, then opens the OTP screen with the phone. */
    private fun open() = Robolectric.buildActivity(
        OTPActivity::class.java,
        Intent(app, OTPActivity::class.java).putExtra("phone", PHONE.also { api().signup(it).execute() }),
    ).setup()

    private fun otpField(activity: Activity) = activity.findViewById<TextView>(R.id.otpEdt).text.toString()

    @Test
    fun smsFillsOtpAndVerifyingOpensPortal() {
        val activity = open().get()
        assertEquals("we have sent an OTP on your number $PHONE", activity.findViewById<TextView>(R.id.phoneNumberShow).text)
        deliverSms()
        val otp = otpField(activity)
        // The field must hold the code after the nine characters "<#> Code:"; "<#> Code:4821"
        // followed by the hash gives 4821.
        assertEquals(server.sms.getValue(PHONE).substring(9, 13), otp)
        verify(activity)
        val portal = shadowOf(activity).nextStartedActivity
        assertEquals(WebviewActivity::class.java.name, portal.component?.className)
        assertTrue(portal.getBooleanExtra("bypass", false))
        assertEquals(otp, SharedValues.get(app, "otp", ""))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun wrongOtpShowsServerMessage() {
        val activity = open().get()
        // One digit can never match, as the server's codes run from 1000 to 9999.
        activity.findViewById<TextView>(R.id.otpEdt).text = "0"
        verify(activity)
        assertEquals("The OTP is not valid", snackbar(activity))
    }

    @Test
    fun errorStatusShowsFailure() {
        val activity = open().get()
        // Switched after setup, so only the verify call goes to the unserved path and gets 404.
        System.setProperty("parentconnect.server", server.url + "missing/")
        activity.findViewById<TextView>(R.id.otpEdt).text = "0"
        verify(activity)
        assertEquals("Something went wrong", snackbar(activity))
    }

    @Test
    fun emptyOtpIsRefusedWithoutCall() {
        val activity = open().get()
        activity.findViewById<View>(R.id.verifyBtn).performClick()
        shadowOf(getMainLooper()).idle()
        assertEquals("Please use the OTP", snackbar(activity))
        // Only open()'s signup reached the server; the empty field stopped verify before any
        // request.
        assertEquals(listOf("signup"), server.calls)
    }

    @Test
    fun smsWhilePausedIsDropped() {
        // An SMS arriving while paused must leave the field empty.
        val activity = open().pause().get()
        deliverSms()
        assertEquals("", otpField(activity))
    }

    @Test
    fun pickedNumberIsShown() {
        val activity = open().get()
        // The phone-number hint request the activity sent during setup; replying with a Credential
        // acts as the user picking a number.
        val hint = shadowOf(activity).lastIntentSenderRequest
        val picked = Intent().putExtra(Credential.EXTRA_KEY, Credential.Builder("+911234567890").build())
        shadowOf(activity).callOnActivityResult(hint.requestCode, Activity.RESULT_OK, picked)
        assertEquals("we have sent an OTP on your number +911234567890", activity.findViewById<TextView>(R.id.phoneNumberShow).text)
    }
}
