/*
 * Declares the password reset flow's POST endpoints; each sends a JSON object as the body and
 * hands back the raw, unparsed response.
 */
package com.eldalor.dpbossapp.Utils

import com.google.gson.JsonObject
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface ApiPlaceHolder {
    @POST("api/verify_otp")
    fun VerifyOTP(@Body body: JsonObject): Call<ResponseBody?>

    @POST("api/resend_otp")
    fun ResendOTP(@Body body: JsonObject): Call<ResponseBody?>

    @POST("api/change_password")
    fun ChangePass(@Body body: JsonObject): Call<ResponseBody?>
}
