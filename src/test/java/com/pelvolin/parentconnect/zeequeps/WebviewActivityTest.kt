/*
 * Walks a whole first start, splash to login to OTP to portal, each activity built from the intent
 * the previous one started, then checks that a second splash goes straight to the portal.
 */
package com.pelvolin.parentconnect.zeequeps

import android.app.Activity
import android.webkit.WebView
import com.pelvolin.parentconnect.zeequeps.utility.SharedValues
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class WebviewActivityTest : ServerTest() {
    /**
     * Builds the activity from the intent that from started last, so it gets extras such as phone
     * or bypass.
     */
    private inline fun <reified T : Activity> opened(from: Activity): T =
        Robolectric.buildActivity(T::class.java, shadowOf(from).nextStartedActivity).setup().get()

    private fun splash() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        .also { waitFor { shadowOf(app).broadcastIntents.isNotEmpty() } }

    @Test
    fun verifiedParentSeesPortalAndSkipsLoginAtNextStart() {
        val firstStart = splash()
        // Clears the first splash's badge broadcast so the second splash()'s wait looks for a new
        // one.
        shadowOf(app).clearBroadcastIntents()
        val login = Robolectric.buildActivity(LoginActivity::class.java, afterTimer(firstStart)).setup().get()
        val otp = opened<OTPActivity>(login(login, PHONE))
        deliverSms()
        verify(otp)
        val portal = opened<WebviewActivity>(otp)
        assertEquals(server.url + "portal?parentId=P1", shadowOf(portal.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        assertEquals("true", SharedValues.get(app, "login", ""))
        val next = afterTimer(splash())
        assertEquals(WebviewActivity::class.java.name, next?.component?.className)
        assertTrue(next!!.getBooleanExtra("bypass", false))
    }
}
