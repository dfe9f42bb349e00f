/*
 * Exercises SignInActivity against accounts and users documents that TestHost creates. It covers
 * sign-in outcomes by approval and bound device, the start-time check of an already signed-in
 * user, the language switch, the password-reset dialog and the subscribe link. setUp resets the
 * host and marks the introduction as shown, so the activity stays on the sign-in form. signIn
 * fills the form, clicks and idles the main looper so the auth and Firestore callbacks finish
 * before any assertion. assertRefused and assertOpensHome check the two outcomes the tests expect.
 */
package com.lorviro.bestans

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    /**
     * Written as a getter, so each use reads the preference file of the current application;
     * INTRODUCTION_SHOWN and APP_LANGUAGE are kept here.
     */
    private val prefs get() = TestHost.context.getSharedPreferences("com.lorviro.bestans.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE)
    private val auth get() = FirebaseAuth.getInstance()

    @Before fun setUp() {
        TestHost.setUp()
        prefs.edit().putBoolean("INTRODUCTION_SHOWN", true).commit()
    }

    private fun open(intent: Intent? = null) = Robolectric.buildActivity(SignInActivity::class.java, intent).setup().get()

    /**
     * Builds a new activity by default, though a caller may pass one to reuse; resetting toasts
     * first lets assertToast see only this attempt's message.
     */
    private fun signIn(email: String, password: String, activity: SignInActivity = open()): SignInActivity {
        ShadowToast.reset()
        activity.findViewById<EditText>(R.id.emailEt).setText(email)
        activity.findViewById<EditText>(R.id.passET).setText(password)
        activity.findViewById<View>(R.id.button).performClick()
        TestHost.idle()
        return activity
    }

    /** The message shown, nothing opened, nobody left signed in. */
    private fun assertRefused(activity: Activity, message: Int) {
        assertToast(activity, message)
        assertNull(shadowOf(activity).nextStartedActivity)
        assertNull(auth.currentUser)
    }

    private fun assertOpensHome(activity: Activity) {
        assertToast(activity, R.string.sign_in_successful)
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    /**
     * Reads the users/<uid> document and returns the task's result directly.
     */
    private fun user(uid: String) = FirebaseFirestore.getInstance().collection("users").document(uid).get().result

    @Test fun approvedUserOnFirstDeviceOpensHome() {
        // No deviceId is given, so device_id starts unset and a successful first sign-in writes
        // DEVICE_ID there, as checked below.
        val uid = TestHost.createUser("a@b.com", "secret1", approved = true)
        assertOpensHome(signIn("a@b.com", "secret1"))
        assertNotNull(auth.currentUser)
        assertEquals(TestHost.DEVICE_ID, user(uid).getString("device_id"))
    }

    @Test fun emptyFieldsNoInternetAndWrongPasswordAreRefused() {
        TestHost.createUser("a@b.com", "secret1", approved = true)
        // Each attempt gets a fresh activity. The offline case comes last, because
        // setOnline(false) stays in effect for the rest of the test.
        assertRefused(signIn("", "secret1"), R.string.empty_fields_not_allowed)
        assertRefused(signIn("a@b.com", ""), R.string.empty_fields_not_allowed)
        assertRefused(signIn("a@b.com", "secret2"), R.string.invalid_email_password)
        TestHost.setOnline(false)
        assertRefused(signIn("a@b.com", "secret1"), R.string.no_internet)
    }

    @Test fun unapprovedOrUndocumentedAccountIsSignedOut() {
        TestHost.createUser("a@b.com", "secret1", approved = false)
        assertRefused(signIn("a@b.com", "secret1"), R.string.account_pending_approval)
        // Creating the account this way leaves it without a users document; signing out means the
        // next sign-in is refused only for that missing document.
        auth.createUserWithEmailAndPassword("c@d.com", "secret1")
        auth.signOut()
        assertRefused(signIn("c@d.com", "secret1"), R.string.user_data_not_found)
    }

    @Test fun approvedUserOnAnotherDeviceIsSignedOutAndSyncCancelled() {
        val uid = TestHost.createUser("a@b.com", "secret1", approved = true, deviceId = "device-2")
        val work = WorkManager.getInstance(TestHost.context)
        // Sync work is queued first, so the test can see that a refusal on another device cancels
        // the unique quiz_sync_work.
        work.enqueueUniquePeriodicWork("quiz_sync_work", ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<QuizSyncWorker>(1, TimeUnit.HOURS).build())
        assertRefused(signIn("a@b.com", "secret1"), R.string.device_not_allowed)
        // The stored device stays device-2, so the account remains bound to the other device.
        assertEquals("device-2", user(uid).getString("device_id"))
        assertEquals(WorkInfo.State.CANCELLED, work.getWorkInfosForUniqueWork("quiz_sync_work").get().single().state)
    }

    @Test fun signedInUserOnThisDeviceIsTakenHomeOnStart() {
        TestHost.createUser("a@b.com", "secret1", approved = true, deviceId = TestHost.DEVICE_ID)
        // Signing in before the activity is built takes the start-time path for an existing
        // session rather than the form.
        auth.signInWithEmailAndPassword("a@b.com", "secret1")
        val activity = open()
        TestHost.idle()
        assertOpensHome(activity)
    }

    @Test fun signedInUserOnAnotherDeviceOrUnapprovedIsSignedOutOnStart() {
        TestHost.createUser("a@b.com", "secret1", approved = true, deviceId = "device-2")
        TestHost.createUser("c@d.com", "secret1", approved = false, deviceId = TestHost.DEVICE_ID)
        // One account for each refusal reason; each pass signs in again because the previous pass
        // ended signed out.
        for ((email, message) in listOf("a@b.com" to R.string.device_not_allowed, "c@d.com" to R.string.account_pending_approval)) {
            auth.signInWithEmailAndPassword(email, "secret1")
            val activity = open()
            TestHost.idle()
            assertRefused(activity, message)
        }
    }

    @Test fun languageSwitchFlipsLanguageAndFont() {
        val english = open()
        assertLanguage(english, R.string.arabic, arabic = false)
        english.findViewById<View>(R.id.languageSwitchButton).performClick()
        assertEquals("ar", prefs.getString("APP_LANGUAGE", null))
        assertTrue(english.isFinishing)
        // The click finishes the activity and starts SignInActivity again; that intent is opened
        // to see the new language applied.
        val arabic = open(shadowOf(english).nextStartedActivity.also {
            assertEquals(SignInActivity::class.java.name, it.component!!.className)
        })
        assertLanguage(arabic, R.string.english, arabic = true)
        arabic.findViewById<View>(R.id.languageSwitchButton).performClick()
        assertEquals("en", prefs.getString("APP_LANGUAGE", null))
        assertLanguage(open(shadowOf(arabic).nextStartedActivity), R.string.arabic, arabic = false)
    }

    /**
     * Checks that the switch button names the other language, the title's text and layout
     * direction, and that the Cairo font is on three views only in Arabic.
     */
    private fun assertLanguage(activity: Activity, buttonText: Int, arabic: Boolean) {
        assertEquals(activity.getString(buttonText), activity.findViewById<Button>(R.id.languageSwitchButton).text)
        assertEquals(if (arabic) "تسجيل الدخول" else "Sign in", activity.findViewById<TextView>(R.id.loginTitle).text.toString())
        assertEquals(if (arabic) View.LAYOUT_DIRECTION_RTL else View.LAYOUT_DIRECTION_LTR,
            activity.findViewById<View>(R.id.loginTitle).layoutDirection)
        val font = Typeface.createFromAsset(activity.assets, "fonts/cairo_regular.ttf")
        for (id in listOf(R.id.loginTitle, R.id.forgotPasswordText, R.id.textView))
            assertEquals(arabic, activity.findViewById<TextView>(id).typeface == font)
    }

    /**
     * Opens the reset dialog from its link. With a null email, the field keeps whatever the
     * activity put in it, as the known-address test relies on.
     */
    private fun forgot(activity: SignInActivity, email: String? = null): android.app.Dialog {
        ShadowToast.reset()
        activity.findViewById<View>(R.id.forgotPasswordText).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        if (email != null) dialog.findViewById<EditText>(R.id.emailInput).setText(email)
        dialog.findViewById<View>(R.id.sendButton).performClick()
        TestHost.idle()
        return dialog
    }

    @Test fun forgotPasswordMarksEmptyOrMalformedAddress() {
        val activity = open()
        // An empty address sets an error on the field; the same dialog is reused for a malformed
        // address and stays open after both.
        val dialog = forgot(activity, "")
        val input = dialog.findViewById<EditText>(R.id.emailInput)
        assertEquals(activity.getString(R.string.please_enter_email), input.error)
        input.setText("not-an-address")
        dialog.findViewById<View>(R.id.sendButton).performClick()
        assertEquals(activity.getString(R.string.please_enter_valid_email), input.error)
        assertTrue(dialog.isShowing)
    }

    @Test fun forgotPasswordSendsResetOnlyToKnownAddress() {
        TestHost.createUser("a@b.com", "secret1", approved = false)
        val activity = open()
        activity.findViewById<EditText>(R.id.emailEt).setText("a@b.com") // carried into the dialog
        // Sending to a known address closes the dialog even though the account is unapproved, so
        // approval plays no part in a reset.
        assertFalse(forgot(activity).isShowing)
        assertToast(activity, R.string.password_reset_email_sent)
        forgot(activity, "x@y.com")
        // An unknown address produces the failure toast rather than the sent one.
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.failed_send_reset_email)))
    }

    @Test fun subscribeButtonOpensItsLink() {
        val activity = open()
        activity.findViewById<View>(R.id.subscribeButton).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // Only the action and the target address of the started intent are checked.
        assertEquals(Uri.parse("https://wa.me/message/EXAMPLE"), intent.data)
    }
}
