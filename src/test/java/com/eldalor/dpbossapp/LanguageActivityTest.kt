/*
 * Checks with Robolectric that tapping a language on the language screen stores its code under
 * "language" and applies it to the screen's locale. It also checks where the screen goes next: to
 * the dashboard, finishing itself, when the LanguageText extra is Dash, and to the splash screen
 * when the extra is absent.
 */
package com.eldalor.dpbossapp

import android.content.Context
import android.content.Intent
import android.widget.TextView
import com.eldalor.dpbossapp.Dashboard.MainDashboard
import com.eldalor.dpbossapp.Language.LanguageActivity
import com.eldalor.dpbossapp.Login.SplashScreen
import com.eldalor.dpbossapp.Utils.SharedPrefUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LanguageActivityTest {
    /**
     * setup creates, starts and resumes the screen, so its views exist before the click.
     */
    private fun pick(intent: Intent, languageId: Int): LanguageActivity {
        val activity = Robolectric.buildActivity(LanguageActivity::class.java, intent).setup().get()
        activity.findViewById<TextView>(languageId).performClick()
        return activity
    }

    @Test
    fun pickingALanguageFromTheDashboardSavesItAndReturnsThere() {
        val activity = pick(Intent().putExtra("LanguageText", "Dash"), R.id.telugu)
        assertEquals("te", activity.getSharedPreferences(SharedPrefUtils.PREFS_NAME, Context.MODE_PRIVATE)
            .getString("language", null))
        assertEquals("te", activity.resources.configuration.locales[0].language)
        // nextStartedActivity takes the intent off the shadow's queue, so each started screen can
        // be read only once.
        assertEquals(MainDashboard::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun pickingALanguageWithoutTheExtraOpensTheSplashScreen() {
        val activity = pick(Intent(), R.id.kannad)
        assertEquals(SplashScreen::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
