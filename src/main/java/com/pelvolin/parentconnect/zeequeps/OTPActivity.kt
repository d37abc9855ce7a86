/*
 * Runs the OTP verification screen. It shows the number from the "phone" extra and opens the
 * Credentials hint picker. It also starts the SMS Retriever, so a received code can fill the input
 * through the receiver callback. That callback is set only between onResume and onPause, so codes
 * that arrive while the activity is paused are not delivered here. The button sends the phone and
 * code to the server. A "success" of "true" stores the code and opens WebviewActivity; any other
 * value shows the server's message.
 */
package com.pelvolin.parentconnect.zeequeps

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.pelvolin.parentconnect.zeequeps.utility.ApiClient
import com.pelvolin.parentconnect.zeequeps.utility.AppSignatureHelper
import com.pelvolin.parentconnect.zeequeps.utility.ServiceFactory
import com.pelvolin.parentconnect.zeequeps.utility.SharedValues
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.credentials.Credential
import com.google.android.gms.auth.api.credentials.HintRequest
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

class OTPActivity : AppCompatActivity(),
    GoogleApiClient.OnConnectionFailedListener, MySMSBroadcastReceiver.OnOTPReceve {

    /**
     * Called through MySMSBroadcastReceiver's static callback, and it replaces whatever the user
     * has already typed.
     */
    override fun onRes(otp: String) {
        findViewById<TextInputEditText>(R.id.otpEdt).setText(otp)
    }

    private lateinit var apiClient: GoogleApiClient
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_otp)

        findViewById<TextView>(R.id.phoneNumberShow).text = getString(R.string.we_have_send_an_otp_on_your_number_1_s, intent.getStringExtra("phone"))

        GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestId()
                .build()

        // enableAutoManage ties the client's connect and disconnect to this activity's lifecycle
        // and sends failures to onConnectionFailed.
        apiClient = GoogleApiClient
                .Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.CREDENTIALS_API)
                .build()
        // Must come after apiClient is assigned, because requestHint passes it to
        // getHintPickerIntent and reading a lateinit field before assignment throws.
        requestHint()

        val client = SmsRetriever.getClient(this)

        // The retriever listens for a matching SMS only for a limited time after this call, so it
        // starts as soon as the screen is created.
        val task = client.startSmsRetriever()
        // Listen for success/failure of the start Task.
        task.addOnSuccessListener() {
        }

        task.addOnFailureListener() {
        }

    }

    override fun onResume() {
        super.onResume()
        MySMSBroadcastReceiver.callback = this
    }


    override fun onPause() {
        super.onPause()
        // Clearing the static callback stops the receiver from holding or updating a paused
        // activity.
        MySMSBroadcastReceiver.callback = null
    }

    fun onOTPButtonClickListener(view: View) {
        val otp = findViewById<TextInputEditText>(R.id.otpEdt).text.toString()

        // Only empty input is rejected; a non-empty code of any length goes to the server.
        if (otp.length > 0)
            checkOTP(otp)
        else
            Snackbar.make(findViewById<View>(R.id.rootLayout), "Please use the OTP", Snackbar.LENGTH_SHORT).show()
    }

    @SuppressLint("CheckResult")
    private fun checkOTP(otp: String) {
        AppSignatureHelper(this).getAppSignatures()
        val phone = intent.getStringExtra("phone")


        val client = ApiClient.getClientScalars().create(
            ServiceFactory::class.java
        )
        val call = client.otpVerification(phone, otp)
        findViewById<RelativeLayout>(R.id.loadingLayout).visibility = View.VISIBLE

        call.enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                // A null body, which includes non-2xx responses, goes to onFailure with an
                // HttpException, so the loader is hidden and the generic message is shown.
                val jsonObject = JSONObject(response.body() ?: return onFailure(call, HttpException(response)))

                // getString coerces values, so both a JSON boolean true and the string "true"
                // compare equal here.
                if (jsonObject.getString("success") == "true") {
                    SharedValues.add(this@OTPActivity, "otp", otp)
                    val intent = Intent(this@OTPActivity, WebviewActivity::class.java)
                    intent.putExtra("bypass", true)
                    startActivity(intent)
                    // Finishing removes this screen, so pressing back from WebviewActivity does
                    // not return to code entry.
                    finish()
                } else {
                    Snackbar.make(findViewById<View>(R.id.rootLayout), jsonObject.getString("message"), Snackbar.LENGTH_SHORT).show()
                }
                findViewById<RelativeLayout>(R.id.loadingLayout).visibility = View.GONE
            }

            override fun onFailure(call: Call<String>, t: Throwable) {
                findViewById<RelativeLayout>(R.id.loadingLayout).visibility = View.GONE
                Snackbar.make(findViewById<View>(R.id.rootLayout), "Something went wrong", Snackbar.LENGTH_SHORT).show()
            }
        })
    }

    private fun requestHint() {

        val hintRequest = HintRequest.Builder()
                .setPhoneNumberIdentifierSupported(true)
                .build()

        val intent = Auth.CredentialsApi.getHintPickerIntent(
                apiClient, hintRequest)
        // The request code 5846 must match the check in onActivityResult.
        startIntentSenderForResult(intent.intentSender,
                5846, null, 0, 0, 0)

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelling the picker gives a non-OK result, so the text built from the "phone" extra
        // stays.
        if (requestCode == 5846 && resultCode == Activity.RESULT_OK) {

            val credential = data?.getParcelableExtra<Credential>(Credential.EXTRA_KEY) as Credential
            // Only the displayed number changes; checkOTP still sends the "phone" extra.
            findViewById<TextView>(R.id.phoneNumberShow).text = getString(R.string.we_have_send_an_otp_on_your_number_1_s, credential.id)
        }

    }

    override fun onConnectionFailed(p0: ConnectionResult) {

    }

}
