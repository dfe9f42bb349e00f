/*
 * Exercises SignUpActivity: the path from first launch through the introduction to sign-up, each
 * validation message, an address already in use and the link back to sign-in. fill starts from a
 * valid form, overlays the given fields, submits and idles the looper, so each case changes only
 * what it tests. The phone number is the library's example mobile number for the picker's selected
 * country, so it stays valid whichever country is selected. The same helper rebuilds the expected
 * stored number.
 */
package com.lorviro.bestans

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.hbb20.CountryCodePicker
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SignUpTest {
    private val auth get() = FirebaseAuth.getInstance()

    @Before fun setUp() {
        TestHost.setUp()
    }

    private fun open(intent: Intent? = null) = Robolectric.buildActivity(SignUpActivity::class.java, intent).setup().get()

    /** A mobile number valid for the picker's country: the national part typed, the full one stored. */
    private fun phone(activity: Activity) = PhoneNumberUtil.createInstance(activity).getExampleNumberForType(
        activity.findViewById<CountryCodePicker>(R.id.ccp).selectedCountryNameCode, PhoneNumberUtil.PhoneNumberType.MOBILE)

    private fun fill(activity: Activity, vararg fields: Pair<Int, String>) {
        ShadowToast.reset()
        // Later pairs win in map +, so the given fields override the defaults; for example
        // confirmPassEt to secreT keeps the password as secret and triggers the mismatch message.
        val values = mapOf(R.id.nameEt to "Sara Ali", R.id.emailEt to "new@b.com",
            R.id.phoneEt to phone(activity).nationalNumber.toString(), R.id.passET to "secret", R.id.confirmPassEt to "secret") + fields
        for ((id, text) in values) activity.findViewById<EditText>(id).setText(text)
        activity.findViewById<View>(R.id.button).performClick()
        TestHost.idle()
    }

    @Test fun newUserSignsUpFromTheIntroductionAndWaitsForApproval() {
        // The launcher is only created, since on a first run it starts the introduction instead of
        // showing the form.
        val launcher = Robolectric.buildActivity(SignInActivity::class.java).create().get()
        val intro = Robolectric.buildActivity(IntroductionActivity::class.java, shadowOf(launcher).nextStartedActivity).setup().get()
        intro.findViewById<View>(R.id.okButton).performClick()
        val signUp = open(shadowOf(intro).nextStartedActivity)
        // A ten-character password, the top of the 6 to 10 range the validation cases test.
        fill(signUp, R.id.passET to "secret1234", R.id.confirmPassEt to "secret1234")
        assertToast(signUp, R.string.registration_successful)
        // Registration leaves nobody signed in and finishes the activity.
        assertNull(auth.currentUser)
        assertTrue(signUp.isFinishing)

        // Signs in directly only to learn the uid, then signs out again.
        val uid = auth.signInWithEmailAndPassword("new@b.com", "secret1234").result.user!!.uid.also { auth.signOut() }
        val user = FirebaseFirestore.getInstance().collection("users").document(uid).get().result
        val number = phone(signUp)
        // The phone is stored as + followed by country code and national number; for example, code
        // 44 with national number 7400123456 gives +447400123456.
        assertEquals(listOf("Sara Ali", "new@b.com", "+${number.countryCode}${number.nationalNumber}"),
            listOf("name", "email", "phone").map { user.getString(it) })
        assertEquals(false, user.getBoolean("approved"))

        // The intent started by the finished sign-up leads to sign-in, where the new account is
        // refused until it is approved.
        val signIn = Robolectric.buildActivity(SignInActivity::class.java, shadowOf(signUp).nextStartedActivity).setup().get()
        signIn.findViewById<EditText>(R.id.emailEt).setText("new@b.com")
        signIn.findViewById<EditText>(R.id.passET).setText("secret1234")
        signIn.findViewById<View>(R.id.button).performClick()
        TestHost.idle()
        assertToast(signIn, R.string.account_pending_approval)
        assertNull(auth.currentUser)
        assertNull(shadowOf(signIn).nextStartedActivity)
    }

    @Test fun eachCheckShowsItsMessageAndCreatesNoAccount() {
        val activity = open()
        // Five empty-field cases, one per field, then lengths just outside the 6 to 10 limit (5
        // and 11 characters), a mismatch by letter case only, and a too-short phone number.
        val cases = listOf(R.id.nameEt, R.id.emailEt, R.id.phoneEt, R.id.passET, R.id.confirmPassEt)
            .map { arrayOf(it to "") to R.string.empty_fields_not_allowed } + listOf(
            arrayOf(R.id.passET to "12345", R.id.confirmPassEt to "12345") to R.string.new_password_only_6_to_10,
            arrayOf(R.id.passET to "12345678901", R.id.confirmPassEt to "12345678901") to R.string.new_password_only_6_to_10,
            arrayOf(R.id.confirmPassEt to "secreT") to R.string.password_not_matching,
            arrayOf(R.id.phoneEt to "123") to R.string.invalid_phone_number)
        for ((fields, message) in cases) {
            fill(activity, *fields)
            assertToast(activity, message)
        }
        // The offline check runs last on an otherwise valid form, and no activity is started.
        TestHost.setOnline(false)
        fill(activity)
        assertToast(activity, R.string.no_internet)
        assertNull(shadowOf(activity).nextStartedActivity)
        // Creating the same account directly still succeeds, which shows that none of the refused
        // attempts created it.
        assertTrue(auth.createUserWithEmailAndPassword("new@b.com", "secret").isSuccessful)
    }

    @Test fun addressInUseIsReported() {
        // The address is already taken, with a different password; the form's other default values
        // stay valid.
        TestHost.createUser("new@b.com", "other1", approved = false)
        val activity = open()
        fill(activity)
        assertToast(activity, R.string.email_already_registered)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test fun linkOpensSignIn() {
        val activity = open()
        activity.findViewById<View>(R.id.textView).performClick()
        assertEquals(SignInActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }
}
