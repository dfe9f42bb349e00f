/*
 * Checks the home screen under Robolectric against a Firebase user that TestHost creates with an
 * approval flag, a stored device id and a name. An approved user on TestHost.DEVICE_ID stays and
 * gets the greeting, the tiles and the notification prompt. An approved user with no device id has
 * this device written to their users document. The other cases are routed to SignInActivity, with
 * the session, the three caches and the three sync works all cleared.
 */
package com.lorviro.bestans

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Home screen: greeting, tiles, bell, permission request, and the access check run in onStart. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Before fun setUp() {
        // Each test starts from fresh TestHost state.
        TestHost.setUp()
    }

    @Test fun approvedUserSeesGreetingAndTilesOpenTheirScreens() {
        signIn(approved = true, deviceId = TestHost.DEVICE_ID, name = "Salma")
        val home = openHome()
        assertEquals("Hi Dr. Salma", home.findViewById<TextView>(R.id.userGreeting).text.toString())
        // Only POST_NOTIFICATIONS is requested, since it was not granted beforehand.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(home).lastRequestedPermission.requestedPermissions.single())
        assertFalse(home.isFinishing)

        val screens = listOf(R.id.button1 to MainActivity2::class, R.id.button2 to OldFilesMockExamActivity::class,
            R.id.button3 to RecallsStudyActivity::class, R.id.button4 to RecallsMockExamActivity::class,
            R.id.button5 to RandomMockExamActivity::class, R.id.button6 to LocalStudyActivity::class,
            R.id.button7 to LocalMockExamActivity::class, R.id.bell_icon to NotificationActivity::class)
        // nextStartedActivity removes each intent it returns, so every click is matched with its
        // own screen, in order.
        for ((id, screen) in screens) {
            home.findViewById<View>(id).performClick()
            assertEquals(screen.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        }
    }

    @Test fun approvedUserWithoutDeviceGetsThisDeviceStored() {
        // Granting the permission first means the screen must not ask again, which the null check
        // below shows.
        shadowOf(TestHost.context as android.app.Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val uid = signIn(approved = true, deviceId = null)
        val home = openHome()
        assertFalse(home.isFinishing)
        assertNull("granted permission is not asked again", shadowOf(home).lastRequestedPermission)
        assertEquals(TestHost.DEVICE_ID, userDoc(uid).getString("device_id"))
    }

    @Test fun signedOutUnapprovedOrOtherDeviceUserIsSentToSignInAndWiped() {
        // Three cases: nobody signed in, an unapproved user on this device, and an approved user
        // bound to another device. Each case ends signed out, as its currentUser check requires,
        // so the next case starts with no user.
        assertSentToSignIn { }
        assertSentToSignIn { signIn(approved = false, deviceId = TestHost.DEVICE_ID) }
        // This user is signed in outside the lambda to keep the uid for the device check.
        val uid = signIn(approved = true, deviceId = "other-device")
        assertSentToSignIn { }
        assertEquals("device binding is kept", "other-device", userDoc(uid).getString("device_id"))
    }

    private fun assertSentToSignIn(signInUser: () -> Unit) {
        val context = TestHost.context
        // A cache is filled and a work enqueued for each store before the screen opens, so the
        // checks below can show each one cleared or cancelled.
        QuizCacheManager(context).saveQuizData("study mode", listOf(QuizModel2("1", "Medicine")))
        MockModelCacheManager(context).saveMockData("recall mock exam", listOf(MockModel("1", "Mock", "", "10", emptyList())))
        QuizModelCacheManager(context).saveQuizData("old files mock exam", listOf(QuizModel("1", "Old", "", "10", emptyList())))
        val works = mapOf("quiz_sync_work" to QuizSyncWorker::class.java,
            "mockmodel_sync_work" to MockModelSyncWorker::class.java, "quizmodel_sync_work" to QuizModelSyncWorker::class.java)
        for ((name, worker) in works) WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            name, ExistingPeriodicWorkPolicy.REPLACE, PeriodicWorkRequest.Builder(worker, 15, TimeUnit.MINUTES).build())
        signInUser()

        val controller = Robolectric.buildActivity(MainActivity::class.java).setup().also { TestHost.idle() }
        val home = controller.get()
        val next = shadowOf(home).nextStartedActivity
        assertEquals(SignInActivity::class.java.name, next.component!!.className)
        assertTrue(next.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertTrue(home.isFinishing)
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertFalse(QuizCacheManager(context).hasCachedData("study mode"))
        assertFalse(MockModelCacheManager(context).hasCachedData("recall mock exam"))
        assertFalse(QuizModelCacheManager(context).hasCachedData("old files mock exam"))
        // Every work info under each name must be CANCELLED, not just one of them.
        for (name in works.keys) assertEquals(name, setOf(WorkInfo.State.CANCELLED),
            WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get().map { it.state }.toSet())
        controller.pause().stop().destroy() // its listener must not act in the next case
    }

    private fun signIn(approved: Boolean, deviceId: String?, name: String = "Test User"): String {
        // nanoTime makes each email unique, so several sign-ins in one test create distinct users.
        val email = "u${System.nanoTime()}@b.com"
        val uid = TestHost.createUser(email, "secret1", approved, deviceId, name)
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "secret1")
        // idle lets the sign-in task complete before the screen is built.
        TestHost.idle()
        return uid
    }

    private fun openHome(): Activity =
        Robolectric.buildActivity(MainActivity::class.java).setup().get().also { TestHost.idle() }

    private fun userDoc(uid: String) =
        FirebaseFirestore.getInstance().collection("users").document(uid).get().result
}
