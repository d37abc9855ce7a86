/*
 * Collects a phone number, sends it to the signup service and routes the user by the numeric code
 * in the JSON reply. onLoginButtonClickListener checks the length and hands off to callService,
 * which stores the phone, shows the loading overlay and enqueues the Retrofit call. On codes 0 and
 * 2 the reply's parentId is saved to SharedValues before addToken runs. addToken and delete build
 * their Firebase paths from that stored parentId and the stored token. Code 0 continues to
 * OTPActivity and code 2 goes straight to WebviewActivity.
 */
package com.pelvolin.parentconnect.zeequeps

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import com.pelvolin.parentconnect.zeequeps.utility.ApiClient
import com.pelvolin.parentconnect.zeequeps.utility.ServiceFactory
import com.pelvolin.parentconnect.zeequeps.utility.SharedValues
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

class LoginActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
    }

    /**
     * Only the length is checked, so "12345" shows the invalid-phone Snackbar, while any text of
     * ten or more characters, digits or not, goes to callService.
     */
    fun onLoginButtonClickListener(view: View){
        val phone = findViewById<TextInputEditText>(R.id.phoneEdt).text.toString()
        if(phone.length < 10){
            Snackbar.make(findViewById(R.id.coordinator), R.string.invalid_phone, Snackbar.LENGTH_SHORT).show()
        }else{
            callService(phone)
        }
    }

    private fun callService(phone: String) {
        // The phone is saved before the request is made, so it stays stored even when the call
        // fails.
        SharedValues.add(this, "phone", phone)
        // The overlay stays visible until onResponse or onFailure hides it.
        findViewById<RelativeLayout>(R.id.loadingLayout).visibility = View.VISIBLE
            val stringCall =
                ApiClient.getClientScalars().create(ServiceFactory::class.java).signup(phone)
            stringCall.enqueue(object : Callback<String> {
                override fun onResponse(call: Call<String>, response: Response<String>) {
                    // A null body, as with a non-2xx status, is passed to onFailure wrapped in an
                    // HttpException, which hides the overlay and shows the connection message.
                    val jsonObject = JSONObject(response.body() ?: return onFailure(call, HttpException(response)))
                    findViewById<RelativeLayout>(R.id.loadingLayout).visibility = View.GONE
                    // A reply missing either key, or with a code other than 0, 1 or 2, only hides
                    // the overlay and leaves the user on this screen.
                    if (jsonObject.has("code") && jsonObject.has("message")) {
                        if (jsonObject.getInt("code") == 0) {
                            SharedValues.add(
                                this@LoginActivity,
                                "parentId",
                                jsonObject.getString("parentId")
                            )
                            // addToken has to run after the parentId save, because it reads
                            // parentId back from SharedValues to build its path.
                            addToken()
                            startActivity(
                                Intent(
                                    this@LoginActivity,
                                    OTPActivity::class.java
                                ).putExtra("phone", phone)
                            )
                        } else if(jsonObject.getInt("code") == 1) {
                            // Code 1 only shows the server's message and stays on this screen.
                            Snackbar.make(
                                findViewById(R.id.coordinator),
                                jsonObject.getString("message"),
                                Snackbar.LENGTH_SHORT
                            ).show()
                        } else if(jsonObject.getInt("code") == 2) {
                            // Code 2 shows the message, then also saves parentId and registers the
                            // token, and opens WebviewActivity directly without the OTP step.
                            Snackbar.make(
                                findViewById(R.id.coordinator),
                                jsonObject.getString("message"),
                                Snackbar.LENGTH_SHORT
                            ).show()
                            SharedValues.add(
                                this@LoginActivity,
                                "parentId",
                                jsonObject.getString("parentId")
                            )
                            addToken()
                            startActivity(
                                Intent(
                                    this@LoginActivity,
                                    WebviewActivity::class.java
                                )
                            )
                        }
                    }
                }

                // A transport failure or an error status only hides the overlay and shows a message,
                // so the user can tap login again.
                override fun onFailure(call: Call<String>, t: Throwable) {
                    findViewById<RelativeLayout>(R.id.loadingLayout).visibility = View.GONE

                    Snackbar.make(
                        findViewById(R.id.coordinator),
                        "Something went wrong.Please check your connection",
                        Snackbar.LENGTH_SHORT
                    ).show()
                }

            })


    }

    /**
     * Writes the stored token under users/0765/<parentId>/<token>/token and then runs delete; if
     * parentId or token is not stored, the literal "unknown" is used in the path and the value.
     */
    fun addToken() {
        val firebaseDatabase: FirebaseDatabase = FirebaseDatabase.getInstance()
        val databaseReference: DatabaseReference = firebaseDatabase.getReference("users")
            .child("0765").child(
                SharedValues.get(this, "parentId", "unknown").toString()
            ).child(
                SharedValues.get(this, "token", "unknown").toString()
            ).child("token")
        databaseReference.setValue(SharedValues.get(this, "token", "unknown").toString())
        delete()
    }

    private fun delete() {
        val firebaseDatabase: FirebaseDatabase = FirebaseDatabase.getInstance()
        val databaseReference =
            firebaseDatabase.getReference("users").child("0765").child(
                SharedValues.get(this, "parentId", "unknown").toString()
            )
        // Selects the children of this parent's node whose "orderByChild" field equals "token";
        // this runs right after setValue in addToken without waiting for that write to finish.
        val query: Query = databaseReference.orderByChild("orderByChild").equalTo("token")
        query.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // Each matching child is removed; onCancelled ignores errors, so a failed read
                // removes nothing.
                for (snapshot in dataSnapshot.children) snapshot.ref.removeValue()
            }

            override fun onCancelled(databaseError: DatabaseError) {}
        })
    }
}
