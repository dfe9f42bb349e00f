/*
 * Shows a list of MockModel items for the "recall mock exam" category, filled from a local cache
 * or from the Firebase Realtime Database under department/<category>. On start it schedules a
 * daily unique sync job, then loadMockDataWithCache picks a path: with cached items it asks the
 * server for the category's tag and shows the cache when the tags match, the tag node is absent or
 * the request fails. Otherwise getDataForCategoryWithTag reads the tag and the data node, falling
 * back to reading items straight under the category node. Each successful fetch is saved with its
 * tag, and a failure ends in the cached list, a delayed retry, or the empty state with a retry
 * button. mockExamList is the single list every path refills and hands to the adapter, while
 * progressHandler and retryHandler hold the timeout and retry callbacks.
 */
package com.lorviro.bestans

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.FirebaseDatabase
import com.lorviro.bestans.databinding.ActivityRecallsMockExamBinding
import java.util.concurrent.TimeUnit

/**
 * Every UI change here runs on the main thread, because Firebase task listeners and both handlers
 * deliver on the main looper.
 */
class RecallsMockExamActivity : AppCompatActivity() {
    private lateinit var binding: ActivityRecallsMockExamBinding
    /**
     * Shared by every load path, which clears and refills it; handleEmptyData and the timeout read
     * its emptiness to decide whether the empty state or retry button appears.
     */
    private val mockExamList = mutableListOf<MockModel>()
    /**
     * Holds only the 30-second progress timeout, so clearing it after a finished fetch cancels
     * that timeout and nothing else.
     */
    private val progressHandler = Handler(Looper.getMainLooper())
    private val retryHandler = Handler(Looper.getMainLooper())
    /**
     * Counts automatic retries after a failed fetch; loadMockDataWithCache resets it to 0, so each
     * manual retry starts a fresh budget.
     */
    private var retryCount = 0
    /**
     * With 3, failures at counts 0, 1 and 2 each schedule a retry, and the fourth failure, at
     * count 3, shows the retry button instead.
     */
    private val maxRetries = 3

    private lateinit var cacheManager: MockModelCacheManager

    companion object {
        private const val TAG = "RecallsMockExamActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityRecallsMockExamBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Created before loadMockDataWithCache runs, because that call reads the cache right away.
        cacheManager = MockModelCacheManager(this)
        setupBackgroundSync()

        // Set click listeners
        binding.backIcon.setOnClickListener {
            // The back icon starts MainActivity and finishes this screen, so going back does not
            // return here.
            val intent = Intent(this, MainActivity::class.java)
            startActivity(intent)
            finish()
        }

        binding.retryButton.setOnClickListener {
            retryLoadData()
        }

        // The category string names the Firebase node under department and the cache key;
        // retryLoadData passes the same literal.
        loadMockDataWithCache("recall mock exam")
    }

    // Background sync worker setup
    private fun setupBackgroundSync() {
        // The sync job runs only while a network connection is available.
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        // A 24-hour repeat interval with a 60-minute flex window, so WorkManager runs the worker
        // somewhere in the last hour of each 24-hour period.
        val syncWork = PeriodicWorkRequestBuilder<MockModelSyncWorker>(24, TimeUnit.HOURS, 60, TimeUnit.MINUTES)
            .setConstraints(constraints)
            .build()

        // KEEP leaves an already enqueued job with this unique name untouched, so calling this on
        // every onCreate does not reset the schedule.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            "mockmodel_sync_work",
            ExistingPeriodicWorkPolicy.KEEP,
            syncWork
        )

        Log.d(TAG, "Background sync worker scheduled")
    }

    // Load with cache check and background refresh
    private fun loadMockDataWithCache(category: String) {
        Log.d(TAG, "Loading data for category: $category")

        // Shows the spinner and hides the retry button before any cache or network work, and
        // zeroes the retry budget for this load.
        binding.progressBar.visibility = View.VISIBLE
        binding.retryButton.visibility = View.GONE
        retryCount = 0

        // 1. Check cache first
        val cachedData = cacheManager.getCachedMockData(category)
        val cachedTag = cacheManager.getCachedTag(category)

        Log.d(TAG, "Cache status - Data: ${cachedData?.size ?: 0} items, Tag: $cachedTag")

        // 2. If cache exists, compare its tag with the server before showing it
        if (cachedData != null && cachedData.isNotEmpty() && cachedTag != null) {
            checkTagAndLoadData(category, cachedData)
        } else if (cachedData != null && cachedData.isNotEmpty() && cachedTag == null) {
            Log.d(TAG, "Found legacy cache without tag, checking for updates")
            checkTagAndLoadData(category, cachedData)
        } else {
            Log.d(TAG, "No cached data found, fetching fresh data")
            // An empty or missing cache goes straight to the network, which is the only path here
            // that starts the 30-second timeout.
            getDataForCategoryWithTag(category)
        }
    }

    // Tag checking against the server
    private fun checkTagAndLoadData(category: String, cachedData: List<MockModel>) {
        Log.d(TAG, "Checking tag for category: $category")

        // Reads only department/<category>/tag, a single value, to decide whether the cached list
        // is still current.
        FirebaseDatabase.getInstance().reference
            .child("department")
            .child(category)
            .child("tag")
            .get()
            .addOnSuccessListener { dataSnapshot ->
                if (dataSnapshot.exists()) {
                    // Each success callback runs on the main thread, so it can touch binding and
                    // mockExamList directly.
                    val serverTag = dataSnapshot.getValue(String::class.java)
                    val cachedTag = cacheManager.getCachedTag(category)

                    Log.d(TAG, "Tag comparison - Current: $serverTag, Cached: $cachedTag")

                    // Kotlin's == is null-safe here; a null cached tag matches only when the
                    // server value also reads as null.
                    if (serverTag == cachedTag) {
                        // Same tag - use cache
                        Log.d(TAG, "Tag unchanged ($serverTag), using cached data")
                        mockExamList.clear()
                        mockExamList.addAll(cachedData)
                        setupRecyclerView(mockExamList)
                        binding.progressBar.visibility = View.GONE
                        // Reaching here with a null cached tag means the server tag also read as
                        // null, so the neutral message is shown.
                        if (cachedTag == null) {
                            showToast("Data loaded successfully")
                        } else {
                            showToast("Using cached data - no updates available")
                        }
                    } else {
                        if (cachedTag == null) {
                            // First time switching to tag system
                            Log.d(TAG, "First time with tag system, downloading fresh data")
                            showToast("Downloading latest data...")
                        } else {
                            // Normal case where tags differ
                            Log.d(TAG, "Tag changed from $cachedTag to $serverTag, fetching fresh data")
                            showToast("New version available, updating...")
                        }

                        // Always fetch fresh data when tags don't match
                        getDataForCategoryWithTag(category)
                    }
                } else {
                    // No tag in Firebase - fall back to cache
                    Log.w(TAG, "No tag found in Firebase, using cached data")
                    // With no tag node on the server, the cache is shown at once and a silent
                    // refresh runs behind it.
                    mockExamList.clear()
                    mockExamList.addAll(cachedData)
                    setupRecyclerView(mockExamList)
                    binding.progressBar.visibility = View.GONE
                    showToast("Data loaded successfully")

                    // Try background fetch without UI blocking
                    getDataForCategoryWithTagBackground(category)
                }
            }
            .addOnFailureListener { exception ->
                // Tag check failed - use cache
                Log.e(TAG, "Failed to check tag, using cached data: ${exception.message}")
                // On a failed tag request the cache is shown with no further network attempt.
                mockExamList.clear()
                mockExamList.addAll(cachedData)
                setupRecyclerView(mockExamList)
                binding.progressBar.visibility = View.GONE
                showToast("Using cached data - check connection for updates")
            }
    }

    private fun retryLoadData() {
        // Hiding the button at once stops repeated taps while the new load starts;
        // loadMockDataWithCache also hides it.
        binding.retryButton.visibility = View.GONE

        loadMockDataWithCache("recall mock exam")
    }

    // Firebase data fetching together with its tag
    private fun getDataForCategoryWithTag(category: String) {
        Log.d(TAG, "Fetching data with tag for: $category")

        // First, get the current tag for caching
        FirebaseDatabase.getInstance().reference
            .child("department")
            .child(category)
            .child("tag")
            .get()
            .addOnSuccessListener { tagSnapshot ->
                val currentTag = if (tagSnapshot.exists()) {
                    tagSnapshot.getValue(String::class.java) ?: ""
                } else {
                    ""
                }

                Log.d(TAG, "Current tag from Firebase: $currentTag")

                // Now fetch the actual data
                FirebaseDatabase.getInstance().reference
                    .child("department")
                    .child(category)
                    .child("data")
                    .get()
                    .addOnSuccessListener { dataSnapshot ->
                        Log.d(TAG, "Firebase data fetch successful for: $category")

                        // A missing data node, a failed data read or a failed tag read all fall
                        // back to getDataFromOldStructure, which holds the last failure handling.
                        if (dataSnapshot.exists()) {
                            processNewStructureData(category, dataSnapshot, currentTag)
                        } else {
                            // Try old structure as fallback
                            Log.d(TAG, "No data node found, trying old structure")
                            getDataFromOldStructure(category, currentTag)
                        }
                    }
                    .addOnFailureListener { exception ->
                        Log.e(TAG, "Failed to fetch data node: ${exception.message}")
                        getDataFromOldStructure(category, currentTag)
                    }
            }
            .addOnFailureListener { exception ->
                Log.e(TAG, "Failed to fetch tag for category $category: ${exception.message}")
                // Try without tag
                getDataFromOldStructure(category, "")
            }

        // Set timeout
        startProgressTimeout(category)
    }

    // Background fetching without UI blocking
    private fun getDataForCategoryWithTagBackground(category: String) {
        // Has no failure listeners and touches no views: it only refreshes the cache, which a
        // later load may show.
        FirebaseDatabase.getInstance().reference
            .child("department")
            .child(category)
            .child("tag")
            .get()
            .addOnSuccessListener { tagSnapshot ->
                val currentTag = if (tagSnapshot.exists()) {
                    tagSnapshot.getValue(String::class.java) ?: ""
                } else {
                    ""
                }

                FirebaseDatabase.getInstance().reference
                    .child("department")
                    .child(category)
                    .child("data")
                    .get()
                    .addOnSuccessListener { dataSnapshot ->
                        if (dataSnapshot.exists()) {
                            // A missing data node is ignored here, with no fallback to the flat
                            // layout.
                            processNewStructureDataBackground(category, dataSnapshot, currentTag)
                        }
                    }
            }
    }

    // Process data from new structure (department/[category]/data/)
    private fun processNewStructureData(category: String, dataSnapshot: DataSnapshot, currentTag: String) {
        // Converts each child of the data node to MockModel; children that convert to null are
        // dropped, so the count can be lower than the child count.
        val freshData = mutableListOf<MockModel>()

        for (dataChild in dataSnapshot.children) {
            val item = dataChild.getValue(MockModel::class.java)
            item?.let { freshData.add(it) }
        }

        if (freshData.isNotEmpty()) {
            Log.d(TAG, "Received ${freshData.size} fresh items with tag: $currentTag")

            // Cache with tag
            cacheManager.saveMockDataWithTag(category, freshData, currentTag)

            // Update UI
            mockExamList.clear()
            mockExamList.addAll(freshData)
            setupRecyclerView(mockExamList)
            binding.progressBar.visibility = View.GONE

            // An empty tag, meaning none on the server, picks the generic message; otherwise the
            // tag is shown as the version, such as "Data updated to version 5" for tag "5".
            if (currentTag.isNotEmpty()) {
                showToast("Data updated to version $currentTag")
            } else {
                showToast("Data loaded successfully")
            }
        } else {
            // The list is not cleared here, so items shown earlier stay on screen and
            // handleEmptyData only toasts.
            handleEmptyData("No questions available for this category")
        }

        // Runs for both branches: hides the spinner and cancels the pending 30-second timeout.
        binding.progressBar.visibility = View.GONE
        progressHandler.removeCallbacksAndMessages(null)
    }

    // Background processing without UI updates
    private fun processNewStructureDataBackground(category: String, dataSnapshot: DataSnapshot, currentTag: String) {
        // Same conversion as processNewStructureData, but an empty result leaves the cache as it
        // was.
        val freshData = mutableListOf<MockModel>()

        for (dataChild in dataSnapshot.children) {
            val item = dataChild.getValue(MockModel::class.java)
            item?.let { freshData.add(it) }
        }

        if (freshData.isNotEmpty()) {
            cacheManager.saveMockDataWithTag(category, freshData, currentTag)
            Log.d(TAG, "Background update completed for $category")
        }
    }

    // Fallback to old structure (items directly under department/[category]/)
    private fun getDataFromOldStructure(category: String, currentTag: String) {
        Log.d(TAG, "Using old structure for category: $category")

        // Reads the whole category node, tag and data children included, and builds items from the
        // remaining children.
        FirebaseDatabase.getInstance().reference
            .child("department")
            .child(category)
            .get()
            .addOnSuccessListener { snapshot ->
                Log.d(TAG, "Old structure data fetch successful for: $category")

                if (snapshot.exists()) {
                    val freshData = mutableListOf<MockModel>()

                    // Skip the tag node
                    for (child in snapshot.children) {
                        // Skips the two reserved children, so a node holding tag, data and two
                        // questions yields at most two items.
                        if (child.key != "tag" && child.key != "data") {
                            val item = child.getValue(MockModel::class.java)
                            item?.let { freshData.add(it) }
                        }
                    }

                    if (freshData.isNotEmpty()) {
                        Log.d(TAG, "Received ${freshData.size} fresh items via old structure")

                        // Cache the data
                        cacheManager.saveMockDataWithTag(category, freshData, currentTag)

                        mockExamList.clear()
                        mockExamList.addAll(freshData)
                        setupRecyclerView(mockExamList)
                        binding.progressBar.visibility = View.GONE
                        showToast("Data loaded successfully")
                    } else {
                        handleEmptyData("No questions available for this category")
                    }
                } else {
                    handleEmptyData("No data available for this category")
                }
                // Hides the spinner and cancels the timeout on every success outcome, whether
                // items were found or not.
                binding.progressBar.visibility = View.GONE
                progressHandler.removeCallbacksAndMessages(null)
            }
            .addOnFailureListener { exception ->
                handleDataFetchFailure(category, exception)
            }
    }

    // Handle fetch failure with cache fallback
    private fun handleDataFetchFailure(category: String, exception: Exception) {
        Log.e(TAG, "Failed to fetch data for category $category: ${exception.message}")

        // Try to use cached data
        val cachedData = cacheManager.getCachedMockData(category)
        // A non-empty cache ends the failure handling with no retry.
        if (cachedData != null && cachedData.isNotEmpty()) {
            mockExamList.clear()
            mockExamList.addAll(cachedData)
            setupRecyclerView(mockExamList)
            showToast("Using cached data - check connection for updates")
        } else if (retryCount < maxRetries) {
            retryCount++
            showToast("Connection failed. Retrying... ($retryCount/$maxRetries)")

            // The retry is posted on retryHandler rather than progressHandler, so the
            // removeCallbacksAndMessages(null) a few lines below does not cancel it; onDestroy
            // does. The timeout clearing and the retry scheduling happen in the same call.
            retryHandler.postDelayed({
                // The retry shows the spinner again and calls getDataForCategoryWithTag, which
                // posts a new 30-second timeout.
                binding.progressBar.visibility = View.VISIBLE
                getDataForCategoryWithTag(category)
            }, 3000)
        } else {
            showToast("Failed to load data. Please check your internet connection.")
            // Out of retries; the button calls retryLoadData, which resets retryCount to 0.
            binding.retryButton.visibility = View.VISIBLE
            handleEmptyData("Unable to load data. Please check your connection.")
        }
        // Also runs in the retry branch, so the spinner stays hidden for the 3 seconds before the
        // retry shows it again.
        binding.progressBar.visibility = View.GONE
        progressHandler.removeCallbacksAndMessages(null)
    }

    private fun setupRecyclerView(mockExamList: List<MockModel>) {
        // An empty input shows the empty state and leaves the previous adapter, if any, in place.
        if (mockExamList.isEmpty()) {
            Log.w(TAG, "No items to display")
            handleEmptyData("No questions to display. Please check your connection.")
            return
        }

        Log.d(TAG, "Setting up RecyclerView with ${mockExamList.size} items")

        binding.progressBar.visibility = View.GONE
        // Each call installs a new layout manager and adapter, so a refill replaces the whole list
        // rather than updating it.
        binding.recyclerView.layoutManager = LinearLayoutManager(this)

        // The adapter gets the activity's mockExamList itself, the same instance later paths clear
        // and refill.
        val adapter = MockExamAdapter(mockExamList)
        binding.recyclerView.adapter = adapter

        binding.emptyState.visibility = View.GONE
        binding.recyclerView.visibility = View.VISIBLE

        // Set click listener for MockExamAdapter
        adapter.setOnItemClickListener(object : MockExamAdapter.OnItemClickListener {
            // Item clicks only show the spinner for 2 seconds; the delay is posted on the
            // RecyclerView, not on progressHandler, so onDestroy does not cancel it.
            override fun onItemClick(position: Int) {
                binding.progressBar.visibility = View.VISIBLE
                binding.recyclerView.postDelayed({
                    binding.progressBar.visibility = View.GONE
                }, 2000)
            }
        })
    }

    private fun handleEmptyData(message: String) {
        Log.w(TAG, "Handling empty data: $message")
        showToast(message)
        // The empty state replaces the list only when nothing is loaded; with items already shown,
        // only the toast appears.
        if (mockExamList.isEmpty()) {
            binding.recyclerView.visibility = View.GONE
            binding.emptyState.visibility = View.VISIBLE
            binding.retryButton.visibility = View.VISIBLE
        }
    }

    private fun startProgressTimeout(category: String) {
        // Fires after 30 seconds only if the spinner is still visible; a finished fetch normally
        // has cancelled it first.
        progressHandler.postDelayed({
            if (binding.progressBar.visibility == View.VISIBLE) {
                Log.w(TAG, "Progress timeout for category: $category")
                showToast("Taking too long. Check internet connection.")
                binding.progressBar.visibility = View.GONE
                // When items are already shown the retry button stays hidden and only the spinner
                // is dismissed.
                if (mockExamList.isEmpty()) {
                    binding.retryButton.visibility = View.VISIBLE
                }
            }
        }, 30000)
    }

    private fun showToast(message: String) {
        // Uses the activity as context, so toasts show only while the activity exists.
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pending timeouts, their cleanup and retries are dropped here so they do not fire
        // after the activity is gone.
        progressHandler.removeCallbacksAndMessages(null)
        retryHandler.removeCallbacksAndMessages(null)
    }
}
