/*
 * Shows the list of notifications stored under department/notification in Firebase Realtime
 * Database, newest first. onCreate forces light mode, wires the back button and starts a single
 * fetch. On success the fetch replaces notificationList and builds the RecyclerView from it, and
 * tapping a row opens FullNotificationView with that notification's title and full text. A
 * progress bar stays visible until the fetch succeeds or fails.
 */
package com.lorviro.bestans

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.database.FirebaseDatabase
import com.lorviro.bestans.databinding.ActivityNotificationBinding

class NotificationActivity : AppCompatActivity() {

    private lateinit var binding: ActivityNotificationBinding
    /**
     * Highest first-visible row position reached while scrolling down; only the scroll listener
     * writes it.
     */
    private var lastScrolledPosition = 0
    /**
     * The same list object is handed to the adapter, so it is cleared and refilled rather than
     * replaced.
     */
    private val notificationList = mutableListOf<NotificationModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setDefaultNightMode applies to the whole app, not just this screen.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)

        binding = ActivityNotificationBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.backIcon.setOnClickListener {
            // Back starts MainActivity again and finishes this screen instead of returning to the
            // previous one on the stack.
            val intent = Intent(this, MainActivity::class.java)
            startActivity(intent)
            finish()
        }

        val category = "notification"
        getDataForCategory(category)
    }

    private fun getDataForCategory(category: String) {
        binding.progressBar.visibility = View.VISIBLE

        val ref = FirebaseDatabase.getInstance().reference.child("department").child(category)

        // get() reads once; later database changes are not shown until the activity is created
        // again. Both listeners run on the main thread, so they can touch views.
        ref.get().addOnSuccessListener { snapshot ->
            if (snapshot.exists()) {
                val dataList = mutableListOf<NotificationModel>()
                for (itemSnapshot in snapshot.children) {
                    val notification = itemSnapshot.getValue(NotificationModel::class.java)
                    notification?.let {
                        dataList.add(it)
                    }
                }
                notificationList.clear()
                // Sorting by id descending puts the highest id first, e.g. ids 3, 7, 5 are shown
                // as 7, 5, 3.
                notificationList.addAll(dataList.sortedByDescending { it.id })
                setupRecyclerView(notificationList)
            }
            binding.progressBar.visibility = View.GONE
        }.addOnFailureListener { exception ->
            Log.e("NotificationActivity", "Failed to fetch data for category $category: ${exception.message}")
            binding.progressBar.visibility = View.GONE
        }
    }

    private fun setupRecyclerView(notificationList: List<NotificationModel>) {
        binding.recyclerView.apply {
            layoutManager = LinearLayoutManager(this@NotificationActivity)
            // The click lambda receives the tapped item and passes only its title and fullText as
            // extras.
            adapter = NotificationAdapter(this@NotificationActivity, notificationList) { notification ->
                val intent = Intent(this@NotificationActivity, FullNotificationView::class.java)
                intent.putExtra("title", notification.title)
                intent.putExtra("fullText", notification.fullText)
                startActivity(intent)
            }

            val animator = DefaultItemAnimator().apply {
                addDuration = 300
                removeDuration = 300
            }
            itemAnimator = animator

            // The divider follows the layout manager's orientation, vertical by default, so lines
            // are drawn between rows.
            val dividerItemDecoration = DividerItemDecoration(context, (layoutManager as LinearLayoutManager).orientation)
            // The !! makes this throw if the custom_divider drawable cannot be loaded.
            dividerItemDecoration.setDrawable(ContextCompat.getDrawable(this@NotificationActivity, R.drawable.custom_divider)!!)
            addItemDecoration(dividerItemDecoration)

            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                    val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()
                    // Only downward scrolls that move past the stored maximum update it: with 4
                    // stored, scrolling down to first visible 6 stores 6, and scrolling back up to
                    // 2 leaves 6.
                    if (dy > 0 && firstVisibleItemPosition > lastScrolledPosition) {
                        lastScrolledPosition = firstVisibleItemPosition
                    }
                }
            })
        }
    }
}
