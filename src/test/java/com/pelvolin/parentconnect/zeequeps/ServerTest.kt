package com.pelvolin.parentconnect.zeequeps

import android.app.Activity
import android.content.Intent
import android.os.Looper.getMainLooper
import android.view.View
import android.widget.TextView
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.pelvolin.parentconnect.server.StandInServer
import com.pelvolin.parentconnect.zeequeps.utility.ApiClient
import com.pelvolin.parentconnect.zeequeps.utility.ServiceFactory
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The one number the server knows (as parent P1); ten digits.
 */
const val PHONE = "9876543210"

/** Each test runs against its own stand-in server, which the app's setting points at. */
@RunWith(RobolectricTestRunner::class)
abstract class ServerTest {
    val app = RuntimeEnvironment.getApplication()
    lateinit var server: StandInServer

    fun startServer(minimumVersion: String) {
        // The SMS ends with "hash", not the app's real hash.
        server = StandInServer(mapOf(PHONE to "P1"), minimumVersion, "hash")
        // The app reads this setting at each use of baseUrl, so every later request reaches this
        // server.
        System.setProperty("parentconnect.server", server.url)
    }

    @Before
    fun start() = startServer("1.0")

    @After
    fun stop() = server.stop()

    fun api(): ServiceFactory = ApiClient.getClientScalars().create(ServiceFactory::class.java)

    /** Runs the main looper until [done] holds, while the server's replies come in. */
    fun waitFor(done: () -> Boolean) {
        // Up to 500 rounds of 10 ms, about 5 s; replies arrive on other threads and are posted to
        // the main looper, which idle() then runs.
        repeat(500) {
            shadowOf(getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        fail("timed out")
    }

    /**
     * Null while no snackbar is shown.
     */
    fun snackbar(activity: Activity): String? =
        activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()

    /** The splash screen's timer runs out; returns what it opened. */
    fun afterTimer(splash: Activity): Intent? {
        // Advances the looper clock 3 s; a splash delay longer than that would start nothing here.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3))
        return shadowOf(splash).nextStartedActivity
    }

    /** Enters [phone] on the login screen and waits for the server's reply. */
    fun login(activity: LoginActivity, phone: String): LoginActivity {
        activity.findViewById<TextView>(R.id.phoneEdt).text = phone
        activity.findViewById<View>(R.id.loginBtn).performClick()
        // The reply has been handled once the loading layout is hidden again.
        waitFor { activity.findViewById<View>(R.id.loadingLayout).visibility == View.GONE }
        return activity
    }

    /** Play services hands on the SMS that the server sent to [PHONE]. */
    fun deliverSms() {
        app.sendBroadcast(
            Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, server.sms.getValue(PHONE))
        )
        // Runs the receivers the broadcast reached.
        shadowOf(getMainLooper()).idle()
    }

    /** Taps verify on the OTP screen and waits for the server's reply. */
    fun verify(activity: OTPActivity) {
        activity.findViewById<View>(R.id.verifyBtn).performClick()
        waitFor { activity.findViewById<View>(R.id.loadingLayout).visibility == View.GONE }
    }
}
