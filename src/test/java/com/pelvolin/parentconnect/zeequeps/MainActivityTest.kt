package com.pelvolin.parentconnect.zeequeps

import android.content.Intent
import android.net.ConnectivityManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class MainActivityTest : ServerTest() {
    private fun splash() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun currentVersionClearsBadgeThenOpensLogin() {
        val activity = splash()
        // The reply comes from the server's thread, so the looper is pumped until the broadcast
        // appears; single() fails if more than one was sent.
        waitFor { shadowOf(app).broadcastIntents.isNotEmpty() }
        val badge = shadowOf(app).broadcastIntents.single()
        assertEquals("android.intent.action.BADGE_COUNT_UPDATE", badge.action)
        assertEquals(0, badge.getIntExtra("badge_count", -1))
        // BadgeUtils takes this name from the launch intent, so MainActivity is the launcher.
        assertEquals(MainActivity::class.java.name, badge.getStringExtra("badge_count_class_name"))
        assertEquals(LoginActivity::class.java.name, afterTimer(activity)?.component?.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun oldVersionOpensStoreListingAndStays() {
        server.stop()
        // Minimum 1.1, unlike the default 1.0, puts the app's version below it, so forceupdate
        // answers success "true".
        startServer("1.1")
        val activity = splash()
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        val store = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("https://play.google.com/store/apps/details?id=${app.packageName}", store.dataString)
        // Once the store opened, the timer must start nothing and the splash stays.
        assertNull(afterTimer(activity))
        assertFalse(activity.isFinishing)
    }

    @Test
    fun unreadableReplyShowsMessageThenTimer() {
        // The 404 comes with an empty body, yet the timer must still open LoginActivity.
        System.setProperty("parentconnect.server", server.url + "missing/")
        val activity = splash()
        waitFor { snackbar(activity) != null }
        assertEquals("Please check your internet connection", snackbar(activity))
        assertEquals(LoginActivity::class.java.name, afterTimer(activity)?.component?.className)
    }

    @Test
    fun serverDownShowsMessageThenTimer() {
        server.stop()
        val activity = splash()
        waitFor { snackbar(activity) != null }
        assertEquals("Please check your internet connection", snackbar(activity))
        assertEquals(LoginActivity::class.java.name, afterTimer(activity)?.component?.className)
    }

    @Test
    fun offlineShowsMessageAndCallsNothing() {
        // With no active network the message shows during setup and no request is made.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val activity = splash()
        assertEquals("Please check your internet connection", snackbar(activity))
        assertNull(afterTimer(activity))
        assertTrue(server.calls.isEmpty())
    }
}
