/*
 * Drives the notification list and its detail screen on a small data set, and feeds push messages
 * to the messaging service to check the system notifications it posts. Each test calls
 * TestHost.setUp first, so the activities read fresh data. openList builds the list and idles the
 * main looper so that loaded rows are bound. rowView forces a measure and layout so the
 * RecyclerView creates view holders before they are looked up. rows then turns every adapter
 * position into its title and whether its new marker is visible.
 */
package com.lorviro.bestans

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The notification list, its full view, and push messages posting system notifications. */
@RunWith(RobolectricTestRunner::class)
class NotificationTest {
    // Keys sort numerically in the database (2, 9, 10), so only a numeric id sort puts 10 first.
    private val data = """{"database": {"department": {"notification": {
        "2": {"id": 2, "title": "Two", "subtitle": "s2", "timestamp": "t2", "fullText": "Full two"},
        "9": {"id": 9, "title": "Nine", "subtitle": "s9", "timestamp": "t9", "fullText": "Full nine"},
        "10": {"id": 10, "title": "Ten", "subtitle": "s10", "timestamp": "t10", "fullText": "Full ten"}}}},
        "firestore": {"users": {}}}"""

    @Test fun listNewestFirstTapOpensFullTextAndClearsNewMark() {
        TestHost.setUp(data)
        val list = openList()
        // Every row starts marked new, because nothing has been opened yet in this fresh data.
        assertEquals(listOf("Ten" to true, "Nine" to true, "Two" to true), rows(list))

        // Position 1 is Nine under the newest-first order asserted just above.
        rowView(list, 1).performClick()
        val full = shadowOf(list).nextStartedActivity
        assertEquals(FullNotificationView::class.java.name, full.component!!.className)
        // The started intent is replayed into a real activity, so its extras show which
        // notification's title and text were passed along.
        val view = Robolectric.buildActivity(FullNotificationView::class.java, full).setup().get()
        assertEquals("Nine", view.findViewById<TextView>(R.id.fullNotificationTitle).text.toString())
        assertEquals("Full nine", view.findViewById<TextView>(R.id.fullNotificationText).text.toString())
        // The tapped row's marker is hidden in place, in the same list, without reopening it.
        assertEquals(View.GONE, rowView(list, 1).findViewById<View>(R.id.newIcon).visibility)

        // A new list instance still shows Nine as read, so the read mark outlives the first
        // activity, while the untouched rows stay new.
        assertEquals(listOf("Ten" to true, "Nine" to false, "Two" to true), rows(openList()))
    }

    @Test fun backIconOpensHome() {
        TestHost.setUp(data)
        val list = openList()
        list.findViewById<View>(R.id.back_icon).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(list).nextStartedActivity.component!!.className)
        assertTrue(list.isFinishing)
    }

    /**
     * The manifest must route the messaging action to exactly one service; single() fails on zero
     * or on several handlers.
     */
    @Test fun notificationAndDataPayloadsEachPostANotificationOpeningTheList() {
        val context = TestHost.setUp()
        val handlers = context.packageManager.queryIntentServices(
            Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.packageName), 0)
        assertEquals(MyFirebaseMessagingService::class.java.name, handlers.single().serviceInfo.name)
        // This bundle is a notification-style payload with title and body under notification keys;
        // the second message carries its title and text as data pairs only.
        val notification = Bundle().apply {
            putString("gcm.n.e", "1")
            putString("gcm.notification.title", "Exam news")
            putString("gcm.notification.body", "New recalls")
        }
        val messages = listOf(RemoteMessage(notification) to "New recalls",
            RemoteMessage.Builder("sender@fcm").addData("title", "Exam news").addData("message", "Mock updated").build() to "Mock updated")
        val manager = context.getSystemService(NotificationManager::class.java)
        val prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        // Notifications and preferences are cleared before each message, so single() sees only
        // this message's notification and the flag reflects this message alone.
        for ((message, text) in messages) {
            manager.cancelAll()
            prefs.edit().clear().commit()
            Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get().onMessageReceived(message)
            val posted = shadowOf(manager).allNotifications.single()
            assertEquals("Exam news", shadowOf(posted).contentTitle.toString())
            assertEquals(text, shadowOf(posted).contentText.toString())
            assertEquals(NotificationActivity::class.java.name,
                shadowOf(posted.contentIntent).savedIntent.component!!.className)
            assertTrue(prefs.getBoolean("has_new_notification", false))
        }
    }

    private fun openList(): Activity =
        Robolectric.buildActivity(NotificationActivity::class.java).setup().get().also { TestHost.idle() }

    /**
     * Measuring at a fixed 1080 by 1920 and laying out makes the RecyclerView bind its rows;
     * without this, findViewHolderForAdapterPosition returns null and the !! throws.
     */
    private fun rowView(list: Activity, position: Int): View {
        val recycler = list.findViewById<RecyclerView>(R.id.recyclerView)
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        recycler.layout(0, 0, 1080, 1920)
        return recycler.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * Maps each adapter position to a title and new-marker pair, for example Ten to true while Ten
     * is unread.
     */
    private fun rows(list: Activity) = (0 until list.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount).map {
        val row = rowView(list, it)
        row.findViewById<TextView>(R.id.notificationTitle).text.toString() to
            (row.findViewById<View>(R.id.newIcon).visibility == View.VISIBLE)
    }
}
