/*
 * Builds Retrofit services that encode and decode bodies with Gson and post their callbacks to the
 * main looper.
 */
package com.eldalor.dpbossapp.Utils

import android.os.Handler
import android.os.Looper
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * baseUrl is read only when buildService runs, so a service built before baseUrl changes keeps
 * calling the old server.
 */
object ApiClient {
    /** The API server: the stand-in in stubs/ on this machine unless -Dapi.url says otherwise. */
    var baseUrl: String = System.getProperty("api.url", "http://127.0.0.1:8080/")

    /** Callbacks run on the main thread, as Retrofit does on a device, so they may touch views. */
    fun <T> buildService(type: Class<T>): T = Retrofit.Builder()
        .baseUrl(baseUrl)
        .addConverterFactory(GsonConverterFactory.create())
        .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
        .build()
        .create(type)
}
