/*
 * Declares the three form-encoded POST calls the app makes, each answered as a plain string; build
 * it with ApiClient.getClientScalars().create, as ServerTest.api() does.
 */
package com.pelvolin.parentconnect.zeequeps.utility

import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface ServiceFactory {
    @FormUrlEncoded
    @POST("forceupdate")
    fun forceupdate(@Field("version") version: String?): Call<String>

    @FormUrlEncoded
    @POST("signup")
    fun signup(@Field("phone") phone: String): Call<String>

    @FormUrlEncoded
    @POST("otpVerification")
    fun otpVerification(@Field("phone") phone: String?, @Field("otp") otp: String): Call<String>
}
