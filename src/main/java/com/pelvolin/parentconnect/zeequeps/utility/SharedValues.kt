/*
 * Keeps string settings in a private preferences file; add uses apply, so the value is readable at
 * once while the disk write finishes later.
 */
package com.pelvolin.parentconnect.zeequeps.utility

import android.content.Context

object SharedValues {
    private fun preferences(context: Context) =
        context.getSharedPreferences("parentconnect", Context.MODE_PRIVATE)

    fun add(context: Context, key: String, value: String) =
        preferences(context).edit().putString(key, value).apply()

    fun get(context: Context, key: String, default: String): String? =
        preferences(context).getString(key, default)
}
