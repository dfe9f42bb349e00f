package com.lorviro.bestans

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.provider.Settings
import org.robolectric.RuntimeEnvironment
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.firebase.StubBackend
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.lorviro.bestans.host.FakeAndroidKeyStore
import java.io.File
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast

/** Puts the host in a device's state and points the Firebase stand-ins at a fresh data file. */
object TestHost {
    const val DEVICE_ID = "device-1"

    val context: Context get() = RuntimeEnvironment.getApplication()

    /** A validated network, an ANDROID_ID, the key store and a test WorkManager; data as given. */
    fun setUp(data: String = File("stubs/sample-data.json").readText(), online: Boolean = true): Context {
        FakeAndroidKeyStore.install()
        useData(data)
        setOnline(online)
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, DEVICE_ID)
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        return context
    }

    /** A new file each time, so the Firestore and Auth stand-ins start anew. */
    fun useData(json: String) {
        val file = File.createTempFile("bestans", ".json").apply { deleteOnExit() }
        file.writeText(json)
        System.setProperty(StubBackend.SETTING, file.path)
    }

    /** The database can't be read, as when offline (the stand-ins start anew). */
    fun cutDatabase() {
        System.setProperty(StubBackend.SETTING, File.createTempFile("bestans", ".missing").apply { delete() }.path)
    }

    fun setOnline(online: Boolean) {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        if (online) {
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /** An account with its users/<uid> document, left signed out; approval is set by test code only. */
    fun createUser(email: String, password: String, approved: Boolean, deviceId: String? = null, name: String = "Test User"): String {
        val auth = FirebaseAuth.getInstance()
        val uid = auth.createUserWithEmailAndPassword(email, password).result.user!!.uid
        val fields = hashMapOf<String, Any>("name" to name, "email" to email, "approved" to approved)
        if (deviceId != null) fields["device_id"] = deviceId
        FirebaseFirestore.getInstance().collection("users").document(uid).set(fields)
        auth.signOut()
        idle()
        return uid
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()
}

/** The latest toast shows the given string. */
fun assertToast(activity: Activity, message: Int) =
    assertEquals(activity.getString(message), ShadowToast.getTextOfLatestToast())
