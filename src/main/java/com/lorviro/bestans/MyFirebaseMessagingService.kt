/*
 * Turns incoming Firebase Cloud Messaging messages into system notifications that open
 * NotificationActivity, and records that a new notification arrived. onMessageReceived handles the
 * notification payload and the data payload separately, and each one passed through
 * showNotification and updateNewNotificationFlag. onNewToken hands each refreshed registration
 * token to saveTokenToServer.
 */
package com.lorviro.bestans

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MyFirebaseMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // With FCM, a notification payload reaches this method only while the app is in the
        // foreground; in the background the system tray shows it.
        remoteMessage.notification?.let {
            val title = it.title ?: "Notification"
            val message = it.body ?: "No message"
            showNotification(title, message)
            updateNewNotificationFlag()
        }

        // Checked independently of the block above, so a message carrying both payloads posts two
        // notifications and sets the flag twice.
        if (remoteMessage.data.isNotEmpty()) {
            val title = remoteMessage.data["title"] ?: "Notification"
            val message = remoteMessage.data["message"] ?: "No message"
            showNotification(title, message)
            updateNewNotificationFlag()
        }
    }

    private fun updateNewNotificationFlag() {
        // The flag is written asynchronously with apply() to the "app_prefs" file under
        // "has_new_notification".
        val sharedPreferences = getSharedPreferences("app_prefs", MODE_PRIVATE)
        sharedPreferences.edit().apply {
            putBoolean("has_new_notification", true)
            apply()
        }
    }

    private fun showNotification(title: String, message: String) {
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val channelId = "default_channel"
        val channelName = "Default Channel"

        // Creating a channel whose ID already exists does nothing, so repeating this on every
        // message is harmless; Android 8 and later require the channel before posting.
        val channel = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT)
        notificationManager.createNotificationChannel(channel)

        val intent = Intent(this, NotificationActivity::class.java)
        // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
        // PendingIntent; FLAG_IMMUTABLE is required from Android 12.
        val pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        val notification = NotificationCompat.Builder(this, channelId)
            .setContentTitle(title)
            .setContentText(message)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()

        // The millisecond clock truncated to Int gives each notification its own ID, so a new one
        // does not replace an earlier one.
        notificationManager.notify(System.currentTimeMillis().toInt(), notification)
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        saveTokenToServer(token)
    }

    private fun saveTokenToServer(token: String) {
    }
}
