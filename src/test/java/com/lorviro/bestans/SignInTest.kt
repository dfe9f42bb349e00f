package com.lorviro.bestans

import android.content.Context
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @Before fun setUp() {
        TestHost.setUp()
        TestHost.context.getSharedPreferences("com.lorviro.bestans.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE)
            .edit().putBoolean("INTRODUCTION_SHOWN", true).commit()
    }

    @Test fun approvedUserOnFirstDeviceOpensHome() {
        val uid = TestHost.createUser("a@b.com", "secret1", approved = true)
        val activity = Robolectric.buildActivity(SignInActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.emailEt).setText("a@b.com")
        activity.findViewById<EditText>(R.id.passET).setText("secret1")
        activity.findViewById<android.view.View>(R.id.button).performClick()
        TestHost.idle()
        assertEquals(activity.getString(R.string.sign_in_successful), ShadowToast.getTextOfLatestToast())
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertEquals(TestHost.DEVICE_ID, com.google.firebase.firestore.FirebaseFirestore.getInstance()
            .collection("users").document(uid).get().result.getString("device_id"))
    }
}
