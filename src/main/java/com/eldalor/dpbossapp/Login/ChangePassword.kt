/*
 * Sets a new password and sends it to the server through Retrofit. onCreate shows the stored
 * WhatsApp number as a tappable link and checks the two password fields. PasswordChange then posts
 * the new password with the apikey, appkey, mid and userid read from SharedPrefUtils;
 * ForgotPass_OTP stores the userid and apikey there before opening this screen. A reply with
 * status "success" leads to LoginActivity and closes this screen. The other handled outcomes stay
 * here and pass a message to showSnackBarRed.
 */
package com.eldalor.dpbossapp.Login

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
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

class ChangePassword : BaseActivity() {
  private  lateinit var password: EditText;
  private  lateinit var confirmpassword: EditText;
  private  lateinit var changepass_btn: TextView;
  private  lateinit var phone: TextView;
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_password)
        password = findViewById(R.id.password)
        confirmpassword = findViewById(R.id.confirmpassword)
        changepass_btn = findViewById(R.id.changepass_btn)
        phone = findViewById(R.id.phone)
        phone.text = SharedPrefUtils.getWhatsapp(this)
        // The number is read again from SharedPrefUtils on each tap and appended to the WhatsApp
        // send link, which ACTION_VIEW hands to the system to open.
        phone.setOnClickListener(View.OnClickListener {
            val openURL = Intent(Intent.ACTION_VIEW)
            openURL.data =
                Uri.parse("http://api.whatsapp.com/send?phone=" + SharedPrefUtils.getWhatsapp(this))
            startActivity(openURL)
        })
        changepass_btn.setOnClickListener {
            // An empty password is refused; otherwise the two entries have to be equal.
            if (password.text.toString().length == 0){
                password.error = "Enter Password"
            }
            else if (password.text.toString() == confirmpassword.text.toString()){
                PasswordChange(
                    password.text.toString()
                )
            }
            else{
                Toast.makeText(this@ChangePassword, "Password Not Match", Toast.LENGTH_SHORT).show()
            }
        }
    }
    fun PasswordChange(Password:String){
        val retrofitAPI: ApiPlaceHolder = ApiClient.buildService(ApiPlaceHolder::class.java)
        val jsonObject = JsonObject()
        jsonObject.addProperty("apikey", SharedPrefUtils.getApikey(this))
        jsonObject.addProperty("appkey", SharedPrefUtils.getAppKey(this))
        jsonObject.addProperty("mid", SharedPrefUtils.getMid(this))
        jsonObject.addProperty("userid", SharedPrefUtils.getUserid(this))
        jsonObject.addProperty("pass", Password)

        // ChangePass is declared in ApiPlaceHolder; enqueue runs the request asynchronously and
        // reports back through the callback below.
        val call: Call<ResponseBody?> = retrofitAPI.ChangePass(
            jsonObject
        )
        call.enqueue(object : Callback<ResponseBody?> {
            override fun onResponse(
                call: Call<ResponseBody?>,
                response: Response<ResponseBody?>
            ) {
                // Only exactly 200 counts, so 201 or 500 both end in the last else. The body is
                // read once with string() and parsed as JSON. A missing "status" or "message" key,
                // or malformed text, throws JSONException, which is caught below.
                if (response.code() == 200) {
                    if (response.body() != null) {
                        try {
                            val responseObj = JSONObject(response.body()!!.string())

                            if (responseObj.getString("status") == "success") {

                                val intent = Intent(this@ChangePassword, LoginActivity::class.java)
                                startActivity(intent)
                                finish()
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

            // Called when no HTTP response arrives, such as on a network error, as opposed to a
            // reply with a code other than 200.
            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                showSnackBarRed("Fail")
            }
        })
    }
}
