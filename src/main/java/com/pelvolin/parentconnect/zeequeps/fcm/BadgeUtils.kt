package com.pelvolin.parentconnect.zeequeps.fcm

import android.content.Context
import android.content.Intent

object BadgeUtils {
    /** Tells the launcher the count to show on the app's icon; 0 clears it. */
    fun setBadge(context: Context, count: Int) {
        // With no launch activity there is no class name to send, so no broadcast goes out.
        val launcher = context.packageManager.getLaunchIntentForPackage(context.packageName)?.component ?: return
        context.sendBroadcast(
            Intent("android.intent.action.BADGE_COUNT_UPDATE")
                .putExtra("badge_count", count)
                .putExtra("badge_count_package_name", context.packageName)
                .putExtra("badge_count_class_name", launcher.className)
        )
    }
}
