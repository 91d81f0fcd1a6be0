/*
 * Checks an OTP code for the phone number stored in SharedPrefUtils and, once the server accepts
 * it, saves the returned user id and apikey and opens ChangePassword. A 60-second countdown starts
 * when the screen opens. When it ends the resend link appears, and tapping it restarts the
 * countdown and asks the server for a new code via ResendOTP. VerifyOTP and ResendOTP both post
 * JSON with the stored appkey and mid through Retrofit, read a "status" field from the reply and
 * send errors to showSnackBarRed. onDestroy cancels the countdown, and Back returns to
 * Forgot_Password.
 */
package com.eldalor.dpbossapp.Login

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.gson.JsonObject
import com.eldalor.dpbossapp.R
import com.eldalor.dpbossapp.Utils.ApiClient
import com.eldalor.dpbossapp.Utils.ApiPlaceHolder
import com.eldalor.dpbossapp.Utils.BaseActivity
import com.eldalor.dpbossapp.Utils.SharedPrefUtils
import okhttp3.ResponseBody
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ForgotPass_OTP : BaseActivity() {
    private lateinit var otp: EditText;
    private lateinit var verify_otp: TextView;
    private lateinit var resend_otp: TextView;
    private lateinit var timer: TextView;
    private lateinit var phone: TextView;
    /**
     * Holds the running countdown so a resend or onDestroy can cancel it; it stays null until
     * countDownFun first runs.
     */
    private var countDownTimer: CountDownTimer? = null;
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot_pass_otp)
        otp = findViewById(R.id.otp)
        verify_otp = findViewById(R.id.verify_otp)
        resend_otp = findViewById(R.id.resend_otp)
        timer = findViewById(R.id.timer)
        phone = findViewById(R.id.phone)
        // Same WhatsApp contact link as on the change-password screen: the stored number is shown
        // and opened through ACTION_VIEW.
        phone.text = SharedPrefUtils.getWhatsapp(this)
        phone.setOnClickListener(View.OnClickListener {
            val openURL = Intent(Intent.ACTION_VIEW)
            openURL.data =
                Uri.parse("http://api.whatsapp.com/send?phone=" + SharedPrefUtils.getWhatsapp(this))
            startActivity(openURL)
        })
        countDownFun()
        verify_otp.setOnClickListener {
            if (otp.text.toString().length == 0){
                otp.error = "Enter OTP"
            }
            else{
                // Concatenating with an empty string turns the stored phone into a non-null
                // String; a null stored value becomes the text "null".
                VerifyOTP(otp.text.toString(), ""+SharedPrefUtils.getPhone(this))
            }
        }
        // Restarting the countdown before the request means the 60 s run from the tap, not from
        // the server's reply.
        resend_otp.setOnClickListener {
            countDownFun()
            ResendOTP()
        }
    }
    private fun countDownFun(){
        // 60000 ms in 1000 ms steps. onTick gets the remaining milliseconds and integer division
        // drops the fraction, so 45800 shows "45 s". A countdown still running is cancelled first.
        countDownTimer?.cancel()
        countDownTimer = object : CountDownTimer(60000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                timer.text = (millisUntilFinished / 1000).toString() + " s"
            }

            override fun onFinish() {
                timer.setTextColor(Color.RED)
                resend_otp.visibility = View.VISIBLE
            }
        }.start()
    }
    /**
     * Sends the entered code with the phone, appkey and mid. The phone is passed in rather than
     * read here. On success the user id and apikey are written to SharedPrefUtils for
     * ChangePassword's request.
     */
    fun VerifyOTP(otp:String, phone:String){
        val retrofitAPI: ApiPlaceHolder = ApiClient.buildService(ApiPlaceHolder::class.java)
        val jsonObject = JsonObject()
        jsonObject.addProperty("appkey", SharedPrefUtils.getAppKey(this))
        jsonObject.addProperty("mid", SharedPrefUtils.getMid(this))
        jsonObject.addProperty("phone", phone)
        jsonObject.addProperty("otpcode", otp)
        val call: Call<ResponseBody?> = retrofitAPI.VerifyOTP(
            jsonObject
        )
        call.enqueue(object : Callback<ResponseBody?> {
            override fun onResponse(
                call: Call<ResponseBody?>,
                response: Response<ResponseBody?>
            ) {
                // Same checks as in the other requests: exactly 200, then a body, then status
                // "success". The body text is consumed by the single string() call.
                if (response.code() == 200) {
                    if (response.body() != null) {
                        try {
                            val responseObj = JSONObject(response.body()!!.string())

                            if (responseObj.getString("status") == "success") {
                                // "data" is turned back into text and parsed again, which works
                                // whether the server sends it as a nested object or as a string
                                // holding JSON. Each value inside is itself an object with "id"
                                // and "apikey".
                                val data_string = responseObj["data"]
                                    .toString()
                                val data_jobj = JSONObject(data_string)
                                val iterator = data_jobj.keys()
                                while (iterator.hasNext()) {
                                    val key = iterator.next()
                                    val value =
                                        data_jobj[key].toString()
                                    val json_obj = JSONObject(value)
                                    // Every entry overwrites the same two keys, so the last entry
                                    // in iteration order wins: with
                                    // {"a":{"id":5,...},"b":{"id":7,...}} the stored userid ends
                                    // as "7". An empty "data" object saves nothing, opens nothing
                                    // and shows no message. A missing "id" or "apikey" throws
                                    // JSONException and ends in "Catch".
                                    SharedPrefUtils.setUserid(
                                        this@ForgotPass_OTP,
                                        json_obj["id"].toString()
                                    )
                                    SharedPrefUtils.setApikey(
                                        this@ForgotPass_OTP,
                                        json_obj["apikey"].toString()
                                    )

                                    // After the last entry, ChangePassword opens once and reads the
                                    // userid and apikey saved just above.
                                    if (!iterator.hasNext()) {
                                        val intent = Intent(this@ForgotPass_OTP, ChangePassword::class.java)
                                        startActivity(intent)
                                        finish()
                                    }
                                }
                            } else {
                                showSnackBarRed(responseObj.getString("message"))
                            }
                        } catch (e: JSONException) {
                            showSnackBarRed("Catch")
                        }
                    } else {
                        showSnackBarRed("Response Body Error")
                    }
                } else {
                    showSnackBarRed("Response 200 Error")
                }
            }

            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                showSnackBarRed("Fail")
            }
        })
    }
    fun ResendOTP(){
        val retrofitAPI: ApiPlaceHolder = ApiClient.buildService(ApiPlaceHolder::class.java)
        val jsonObject = JsonObject()
        jsonObject.addProperty("appkey", SharedPrefUtils.getAppKey(this))
        jsonObject.addProperty("mid", SharedPrefUtils.getMid(this))
        jsonObject.addProperty("phone", SharedPrefUtils.getPhone(this))
        val call: Call<ResponseBody?> = retrofitAPI.ResendOTP(
            jsonObject
        )
        call.enqueue(object : Callback<ResponseBody?> {
            override fun onResponse(
                call: Call<ResponseBody?>,
                response: Response<ResponseBody?>
            ) {
                if (response.code() == 200) {
                    if (response.body() != null) {
                        try {
                            val responseObj = JSONObject(response.body()!!.string())

                            if (responseObj.getString("status") == "success") {
                                // The reply nests a second status under "otpsent", parsed in the
                                // same two-step way. Only when both statuses say "success" is the
                                // resend link hidden and the verify button shown. If the inner
                                // status differs, nothing is shown.
                                val otp_string = responseObj["otpsent"]
                                    .toString()
                                val otp_jobj = JSONObject(otp_string)
                                if (otp_jobj.getString("status") == "success") {
                                    resend_otp.visibility = View.GONE
                                    verify_otp.visibility = View.VISIBLE
                                }
                            } else {
                                showSnackBarRed(responseObj.getString("message"))
                            }
                        } catch (e: JSONException) {
                            showSnackBarRed("Catch")
                        }
                    } else {
                        showSnackBarRed("Response Body Error")
                    }
                } else {
                    showSnackBarRed("Response 200 Error")
                }
            }

            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                showSnackBarRed("Fail")
            }
        })
    }

    /**
     * Cancelling stops onTick and onFinish from updating timer and resend_otp after the activity
     * is gone.
     */
    override fun onDestroy() {
        countDownTimer?.cancel()
        super.onDestroy()
    }

    /**
     * super.onBackPressed finishes this activity by default; the explicit intent then opens
     * Forgot_Password in its place.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        val intent = Intent(this, Forgot_Password::class.java)
        startActivity(intent)
        finish()
    }

}
