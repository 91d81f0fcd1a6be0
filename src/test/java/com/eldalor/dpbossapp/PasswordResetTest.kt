/*
 * Drives the OTP and change-password screens under Robolectric, with ApiClient pointed at a local
 * MockWebServer and the preferences seeded before each test. A test queues a reply before
 * clicking, because the server answers requests in queue order. It then pumps the main looper
 * until the screen reacts. Last, it checks the request the server received and what the screen
 * showed or opened.
 */
package com.eldalor.dpbossapp

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.eldalor.dpbossapp.Login.ChangePassword
import com.eldalor.dpbossapp.Login.ForgotPass_OTP
import com.eldalor.dpbossapp.Login.Forgot_Password
import com.eldalor.dpbossapp.Login.LoginActivity
import com.eldalor.dpbossapp.Utils.ApiClient
import com.eldalor.dpbossapp.Utils.SharedPrefUtils
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PasswordResetTest {
    /**
     * JUnit makes a new instance per test method, so each test gets its own server, port and reply
     * queue.
     */
    private val server = MockWebServer()

    @Before
    fun setUp() {
        server.start()
        // Set before any screen is built, since ApiClient reads baseUrl only when a service is
        // built.
        ApiClient.baseUrl = server.url("/").toString()
        // commit writes synchronously, so the values are in place before a screen reads them; the
        // expected request bodies below are built from exactly these values.
        RuntimeEnvironment.getApplication().getSharedPreferences(SharedPrefUtils.PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putString("phone", "9876543210").putString("whatsapp", "919000000000")
            .putString("appkey", "app-1").putString("mid", "m-1").putString("userid", "7").putString("apikey", "k7")
            .commit()
    }

    @After
    fun tearDown() = server.shutdown()

    private fun reply(body: String) = server.enqueue(MockResponse().setBody(body))

    /** Runs the main looper until the reply has been handled there. */
    private fun await(done: () -> Boolean) {
        // Polls for up to five seconds and returns quietly on timeout; the assertions that follow
        // report the failure instead.
        val end = System.currentTimeMillis() + 5000
        while (!done() && System.currentTimeMillis() < end) {
            // The reply arrives on a network thread and its callback is posted to the main looper,
            // which Robolectric runs only when the test idles it, so each pass sleeps briefly and
            // then idles.
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun assertSent(path: String, body: String) {
        // The !! fails the test if no request arrived within five seconds.
        val request = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals(path, request.path)
        assertEquals(body, request.body.readUtf8())
    }

    private fun redBar(activity: Activity): String? {
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
        // showSnackBarRed adds its bar as the content frame's last child, so this reads the newest
        // bar, or null when that child is not a TextView.
        return (content.getChildAt(content.childCount - 1) as? TextView)?.text?.toString()
    }

    /**
     * Takes the next started intent off the queue, so a second call sees the one after it.
     */
    private fun opened(activity: Activity) = shadowOf(activity).nextStartedActivity.component!!.className

    private fun otpScreen() = Robolectric.buildActivity(ForgotPass_OTP::class.java).setup().get()

    @Test
    fun verifyingTheOtpSavesTheUserAndOpensChangePassword() {
        val activity = otpScreen()
        activity.findViewById<TextView>(R.id.verify_otp)!!.performClick()
        assertEquals("Enter OTP", activity.findViewById<EditText>(R.id.otp)!!.error)
        // An empty OTP must send nothing; the short wait confirms no request arrived.
        assertNull(server.takeRequest(300, TimeUnit.MILLISECONDS))

        // Two entries under data; the assertions below expect the id and apikey of the one under
        // key "1" to be saved.
        reply("""{"status":"success","data":{"0":{"id":"41","apikey":"old"},"1":{"id":"42","apikey":"fresh"}}}""")
        activity.findViewById<EditText>(R.id.otp)!!.setText("1234")
        activity.findViewById<TextView>(R.id.verify_otp)!!.performClick()
        await { activity.isFinishing }
        assertSent("/api/verify_otp", """{"appkey":"app-1","mid":"m-1","phone":"9876543210","otpcode":"1234"}""")
        assertEquals("42", SharedPrefUtils.getUserid(activity))
        assertEquals("fresh", SharedPrefUtils.getApikey(activity))
        assertEquals(ChangePassword::class.java.name, opened(activity))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun theCountdownEndsInResendWhichAsksForANewCode() {
        val activity = otpScreen()
        val timer = activity.findViewById<TextView>(R.id.timer)!!
        val resend = activity.findViewById<TextView>(R.id.resend_otp)!!
        assertEquals("59 s", timer.text.toString())
        assertEquals(View.GONE, resend.visibility)
        // Advancing the paused looper by 60 seconds runs the whole countdown without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        assertEquals(Color.RED, timer.currentTextColor)
        assertEquals(View.VISIBLE, resend.visibility)

        reply("""{"status":"success","otpsent":{"status":"success"}}""")
        resend.performClick()
        // Resend hiding again marks the handled reply; the screen then shows Verify again and
        // restarts the countdown at 60 s.
        await { resend.visibility == View.GONE }
        assertSent("/api/resend_otp", """{"appkey":"app-1","mid":"m-1","phone":"9876543210"}""")
        assertEquals(View.VISIBLE, activity.findViewById<TextView>(R.id.verify_otp)!!.visibility)
        assertEquals("60 s", timer.text.toString())
    }

    @Test
    fun changingThePasswordNeedsTwoEqualEntriesThenOpensLogin() {
        val activity = Robolectric.buildActivity(ChangePassword::class.java).setup().get()
        activity.findViewById<TextView>(R.id.changepass_btn)!!.performClick()
        assertEquals("Enter Password", activity.findViewById<EditText>(R.id.password)!!.error)
        activity.findViewById<EditText>(R.id.password)!!.setText("new-pass")
        activity.findViewById<EditText>(R.id.confirmpassword)!!.setText("new-pas")
        activity.findViewById<TextView>(R.id.changepass_btn)!!.performClick()
        assertEquals("Password Not Match", ShadowToast.getTextOfLatestToast())
        assertNull(server.takeRequest(300, TimeUnit.MILLISECONDS))

        reply("""{"status":"success"}""")
        activity.findViewById<EditText>(R.id.confirmpassword)!!.setText("new-pass")
        activity.findViewById<TextView>(R.id.changepass_btn)!!.performClick()
        await { activity.isFinishing }
        // userid and apikey come from preferences, where the OTP step saves them.
        assertSent("/api/change_password",
            """{"apikey":"k7","appkey":"app-1","mid":"m-1","userid":"7","pass":"new-pass"}""")
        assertEquals(LoginActivity::class.java.name, opened(activity))
    }

    @Test
    fun failedRepliesShowOnTheRedBar() {
        val activity = otpScreen()
        activity.findViewById<EditText>(R.id.otp)!!.setText("0000")
        // Each pair is a server behaviour and the bar text expected: a failed status shows the
        // server's message, while a 500 reply, an unparsable body and an unreachable server each
        // show fixed text.
        val replies = listOf(
            MockResponse().setBody("""{"status":"failed","message":"Invalid OTP"}""") to "Invalid OTP",
            MockResponse().setResponseCode(500) to "Response 200 Error",
            MockResponse().setBody("<html>") to "Catch",
            null to "Fail")
        for ((response, message) in replies) {
            // null shuts the server down so the click cannot connect; it must come last since
            // nothing restarts the server.
            if (response == null) server.shutdown() else server.enqueue(response)
            activity.findViewById<TextView>(R.id.verify_otp)!!.performClick()
            // Waits for this entry's exact text because earlier bars may still sit in the frame.
            await { redBar(activity) == message }
            assertEquals(message, redBar(activity))
        }
        assertFalse(activity.isFinishing)
    }

    @Test
    fun thePhoneFieldOfBothScreensOpensWhatsApp() {
        // Both screens show the saved whatsapp number and open it as a WhatsApp link with
        // ACTION_VIEW.
        for (screen in listOf(ForgotPass_OTP::class.java, ChangePassword::class.java)) {
            val activity = Robolectric.buildActivity(screen).setup().get()
            val phone = activity.findViewById<TextView>(R.id.phone)!!
            assertEquals("919000000000", phone.text.toString())
            phone.performClick()
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals("http://api.whatsapp.com/send?phone=919000000000", intent.dataString)
        }
    }

    @Test
    fun backFromTheOtpScreenOpensForgotPassword() {
        val screen = Robolectric.buildActivity(ForgotPass_OTP::class.java).setup()
        val activity = screen.get()
        activity.onBackPressed()
        assertEquals(Forgot_Password::class.java.name, opened(activity))
        assertTrue(activity.isFinishing)
        // After destroy, 60 seconds of looper time leave the timer at 59 s, so destroying the
        // screen stops its countdown.
        screen.destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        assertEquals("59 s", activity.findViewById<TextView>(R.id.timer)!!.text.toString())
    }
}
