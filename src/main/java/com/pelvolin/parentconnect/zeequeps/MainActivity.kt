/*
 * Acts as the launch screen. When a network is present, it sends the installed versionName to the
 * forceupdate service and then either opens the app's Play Store page or, through startTimer,
 * moves on after three seconds. Each failure path of that request also ends in startTimer, so with
 * a network present the app moves on even if the request fails. startTimer picks WebviewActivity
 * or LoginActivity from the stored login flag and finishes this screen.
 */
package com.pelvolin.parentconnect.zeequeps

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.util.Log
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.app.ActivityOptionsCompat
import com.pelvolin.parentconnect.zeequeps.fcm.BadgeUtils
import com.pelvolin.parentconnect.zeequeps.utility.ApiClient
import com.pelvolin.parentconnect.zeequeps.utility.ServiceFactory
import com.pelvolin.parentconnect.zeequeps.utility.SharedValues
import com.google.android.material.snackbar.Snackbar
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // With no connection only a Snackbar is shown; no timer starts, so the screen does not
        // advance.
        if (checkInternetConnection(this)) {
            val pInfo = packageManager.getPackageInfo(packageName, 0)
            val version = pInfo.versionName
            val stringCall =
                ApiClient.getClientScalars().create(ServiceFactory::class.java).forceupdate(version)
            stringCall.enqueue(object : Callback<String> {
                override fun onResponse(call: Call<String>, response: Response<String>) {
                    try {
                        val jsonObject = JSONObject(response.body())
                        Log.e("MainActivity", jsonObject.toString())
                        // Only the exact string "true" in success opens the store page; this
                        // activity is not finished and no timer is started on that path.
                        if (jsonObject.getString("success").equals("true")) {
                            val intent =
                                Intent(Intent.ACTION_VIEW)
                            intent.data =
                                Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
                            startActivity(intent)
                        } else {
                            startTimer()
                        }
                    } catch (e: Exception) {
                        // Any exception from parsing the body or reading success lands here, and
                        // the user still moves on once the timer finishes.
                        Snackbar.make(findViewById<CoordinatorLayout>(R.id.coordinator),
                            "Please check your internet connection",
                            Snackbar.LENGTH_SHORT).show()
                        startTimer()
                    }
                }

                override fun onFailure(call: Call<String>, t: Throwable) {
                    Snackbar.make(findViewById<CoordinatorLayout>(R.id.coordinator),
                        "Please check your internet connection",
                        Snackbar.LENGTH_SHORT).show()
                    startTimer()
                }
            })
        } else {
            Snackbar.make(findViewById<CoordinatorLayout>(R.id.coordinator),
                "Please check your internet connection",
                Snackbar.LENGTH_SHORT).show()
        }
    }

    private fun checkInternetConnection(context: Context): Boolean {
        val connectivity = context.getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        // Returns true only when an active network exists and reports itself both available and
        // connected; this does not check that the server can be reached.
        if (connectivity.activeNetworkInfo != null && connectivity.activeNetworkInfo
                .isAvailable && connectivity.activeNetworkInfo.isConnected
        ) {
            return true
        }
        return false
    }

    private fun startTimer() {
        // The timer runs 3000 ms with 1000 ms ticks, and onTick does nothing, so it acts as a
        // plain three-second delay before onFinish.
        object : CountDownTimer(3000, 1000) {
            override fun onTick(millisUntilFinished: Long) {}
            override fun onFinish() {
                val intent : Intent
                // login is compared as a string, so only a stored "true" picks WebviewActivity
                // with bypass set; anything else, including the "false" default, goes to
                // LoginActivity.
                if(SharedValues.get(this@MainActivity, "login", "false").equals("true")) {
                    intent = Intent(this@MainActivity, WebviewActivity::class.java).apply {
                        putExtra("bypass", true)
                    }
                } else{
                    intent = Intent(this@MainActivity, LoginActivity::class.java)
                }
                // Animates the iconAnim view into the next screen as a shared element named
                // "profile".
                val options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                    this@MainActivity, findViewById<ImageView>(R.id.iconAnim), "profile"
                )
                startActivity(intent, options.toBundle())
                // finish removes the launch screen, so Back does not return to it.
                finish()
            }
        }.start()
        // Runs as soon as the timer starts, not when it finishes, and resets the badge count to 0.
        BadgeUtils.setBadge(this, 0)
    }
}
