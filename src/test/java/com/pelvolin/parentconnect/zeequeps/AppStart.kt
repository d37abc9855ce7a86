package com.pelvolin.parentconnect.zeequeps

import android.content.Intent
import android.os.Looper.getMainLooper
import com.pelvolin.parentconnect.server.StandInServer
import com.pelvolin.parentconnect.zeequeps.utility.ApiClient
import com.pelvolin.parentconnect.zeequeps.utility.AppSignatureHelper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.URI
import java.time.Duration

/**
 * The app's start here (the README's start command, not a test): the stand-in server on the port
 * of the setting parentconnect.server, then MainActivity, the launcher, in Robolectric.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val hash = AppSignatureHelper(app).getAppSignatures().firstOrNull().orEmpty()
        val server = StandInServer(mapOf(PHONE to "P1"), "1.0", hash, URI(ApiClient.baseUrl).port)
        val splash = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        var next: Intent? = null
        var ticks = 0
        // At most 500 rounds: each sleeps 10 ms so the server's thread can reply, then moves the
        // looper's clock 20 ms so timers such as the splash delay can fire.
        while (next == null && ticks++ < 500) {
            Thread.sleep(10)
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20))
            next = shadowOf(splash).nextStartedActivity
        }
        println("MainActivity asked ${server.url} (calls: ${server.calls}) and opened ${next?.component?.className ?: next}")
        server.stop()
    }
}
