/*
 * Application class that initializes Firebase when the process starts and keeps an Analytics
 * handle.
 */
package com.lorviro.bestans

import android.app.Application

import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase

class BestansApp : Application() {

    private lateinit var analytics: FirebaseAnalytics

    override fun onCreate() {
        super.onCreate()
        // Must run before Firebase.analytics below, which needs an initialized default app.
        FirebaseApp.initializeApp(this)

        // Initialize Firebase Analytics
        analytics = Firebase.analytics
    }

}
