/*
 * Shows a list of notifications as RecyclerView rows and remembers which ones the user has opened,
 * keeping a "new" icon on each row until it is opened. Binding checks a per-item flag in private
 * shared preferences, under a key built from the item id. A row click calls the supplied callback,
 * writes the flag and hides the icon at once, without a rebind. Because keys depend only on the
 * id, items that share an id also share the viewed state.
 */
package com.lorviro.bestans

import android.content.Context
import android.content.SharedPreferences
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class NotificationAdapter(
    private val context: Context,
    private val notificationList: List<NotificationModel>,
    private val onItemClick: (NotificationModel) -> Unit
) : RecyclerView.Adapter<NotificationAdapter.NotificationViewHolder>() {

    /**
     * Flags live in the "ViewedNotifications" preferences file, not in memory, so they outlast
     * this adapter.
     */
    private val sharedPreferences: SharedPreferences =
        context.getSharedPreferences("ViewedNotifications", Context.MODE_PRIVATE)

    inner class NotificationViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val title: TextView = itemView.findViewById(R.id.notificationTitle)
        val subtitle: TextView = itemView.findViewById(R.id.notificationSubtitle)
        val timestamp: TextView = itemView.findViewById(R.id.notificationTimestamp)
        val newIcon: ImageView = itemView.findViewById(R.id.newIcon)

        init {
            itemView.setOnClickListener {
                // The item is looked up at click time from the holder's current position, so a
                // recycled holder resolves to the row it now shows.
                val clickedItem = notificationList[adapterPosition]
                onItemClick(clickedItem) // Call the click listener with the specific item
                // apply() saves the flag asynchronously after the callback has run.
                markNotificationAsViewed(clickedItem)

                // Remove the icon after opening
                newIcon.visibility = View.GONE
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotificationViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_notification, parent, false)
        return NotificationViewHolder(view)
    }

    override fun onBindViewHolder(holder: NotificationViewHolder, position: Int) {
        val notification = notificationList[position]
        holder.title.text = notification.title
        holder.subtitle.text = notification.subtitle
        holder.timestamp.text = notification.timestamp

        // Check if the notification is already viewed
        val isViewed = isNotificationViewed(notification)

        // Show the "New" icon only if the notification is not viewed
        holder.newIcon.visibility = if (!isViewed) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    override fun getItemCount() = notificationList.size

    private fun isNotificationViewed(notification: NotificationModel): Boolean {
        val key = generateKey(notification)
        return sharedPreferences.getBoolean(key, false)
    }

    private fun markNotificationAsViewed(notification: NotificationModel) {
        val key = generateKey(notification)
        sharedPreferences.edit().putBoolean(key, true).apply()
    }

    private fun generateKey(notification: NotificationModel): String {
        // For example, id 42 gives "notification_42"; a key that was never written reads as false,
        // meaning unviewed.
        return "notification_${notification.id}"
    }
}
