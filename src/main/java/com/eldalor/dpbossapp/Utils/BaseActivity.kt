/*
 * Gives every screen showSnackBarRed, which lays a red bar with white text across the bottom of
 * the content frame and removes that bar again after three seconds.
 */
package com.eldalor.dpbossapp.Utils

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

/**
 * Base of every screen. Material's Snackbar can't be had here, so the red bar is a platform
 * TextView laid over the bottom of the content for a few seconds.
 */
open class BaseActivity : Activity() {
    fun showSnackBarRed(message: String) {
        val content: FrameLayout = findViewById(android.R.id.content)
        val bar = TextView(this)
        bar.text = message
        bar.setTextColor(Color.WHITE)
        bar.setBackgroundColor(Color.RED)
        bar.setPadding(32, 32, 32, 32)
        // Added as the frame's last child, so it draws over the content and over any earlier bar
        // still showing.
        content.addView(bar, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        bar.postDelayed({ content.removeView(bar) }, 3000)
    }
}
