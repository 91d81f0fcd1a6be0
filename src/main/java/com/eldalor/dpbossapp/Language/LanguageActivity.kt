/*
 * Lets the user pick one of four languages, applies it to the process default locale and to this
 * activity's resources, stores the code, then moves on. Each text view calls updateLanguage with a
 * fixed code. The caller's "LanguageText" extra decides whether the next screen is MainDashboard
 * or SplashScreen.
 */
package com.eldalor.dpbossapp.Language

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.widget.TextView
import com.eldalor.dpbossapp.Dashboard.MainDashboard
import com.eldalor.dpbossapp.Login.SplashScreen
import com.eldalor.dpbossapp.R
import com.eldalor.dpbossapp.Utils.BaseActivity
import com.eldalor.dpbossapp.Utils.SharedPrefUtils
import java.util.Locale

class LanguageActivity : BaseActivity() {

    private lateinit var english: TextView
   private lateinit var hindi: TextView
   private lateinit var telugu: TextView
   private lateinit var kannad: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_language)

        english = findViewById(R.id.english)
        hindi = findViewById(R.id.hindi)
        telugu = findViewById(R.id.telugu)
        kannad = findViewById(R.id.kannad)

        // English Sele
        english.setOnClickListener { updateLanguage("en") }
        // Hindi Sele
        hindi.setOnClickListener { updateLanguage("hi") }
        // Telugu Sele
        telugu.setOnClickListener { updateLanguage("te") }
        // Kannad Sele
        kannad.setOnClickListener { updateLanguage("kn") }

    }

    /**
     * The code is saved through SharedPrefUtils before leaving, so the next screen can read it.
     * Kotlin's equals on a nullable String returns false for null, so a missing extra leads to
     * SplashScreen, as does any value other than "Dash". In both branches finish removes this
     * screen from the back stack.
     */
    fun updateLanguage(lang: String) {
        val locale = Locale(lang)
        Locale.setDefault(locale)
        val config = Configuration()
        config.locale = locale
        resources.updateConfiguration(config, resources.displayMetrics)

        // Save selected language
        SharedPrefUtils.setLanguage(this, lang)

        // Check which activity to redirect
        val languageText: String? = intent.getStringExtra("LanguageText")
        if (languageText.equals("Dash")){
            val intent = Intent(this, MainDashboard::class.java)
            startActivity(intent)
            finish()
        }else{
            val intent = Intent(this, SplashScreen::class.java)
            startActivity(intent)
            finish()
        }
    }
}
