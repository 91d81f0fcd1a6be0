/*
 * Reads and writes string values in one private preferences file, one key per value. Getters
 * return null for a key never saved. Setters use apply, so reads in the same process see the new
 * value at once while the disk write happens later.
 */
package com.eldalor.dpbossapp.Utils

import android.content.Context

/**
 * The app's stored values, in one preferences file. phone, whatsapp, appkey and mid are saved by
 * screens of the larger app before the reset screens open.
 */
object SharedPrefUtils {
    /**
     * Tests open this same file by name to seed and read values, so renaming it breaks them.
     */
    const val PREFS_NAME = "dpboss_prefs"

    private fun get(context: Context, key: String): String? =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(key, null)

    private fun set(context: Context, key: String, value: String) =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply()

    fun setLanguage(context: Context, lang: String) = set(context, "language", lang)
    fun getWhatsapp(context: Context) = get(context, "whatsapp")
    fun getPhone(context: Context) = get(context, "phone")
    fun getAppKey(context: Context) = get(context, "appkey")
    fun getMid(context: Context) = get(context, "mid")
    fun getUserid(context: Context) = get(context, "userid")
    fun setUserid(context: Context, userid: String) = set(context, "userid", userid)
    fun getApikey(context: Context) = get(context, "apikey")
    fun setApikey(context: Context, apikey: String) = set(context, "apikey", apikey)
}
