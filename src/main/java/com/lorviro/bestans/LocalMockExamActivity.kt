/*
 * Shows the mock exam items of one fixed category, preferring a local cache and using the version
 * tag under department/<category>/tag in the Firebase Realtime Database to decide whether that
 * cache is stale. onCreate schedules a daily unique sync job and reads the cache. Cached items go
 * through checkTagAndLoadData, which either shows them or calls getDataForCategoryWithTag. That
 * method reads the tag and then the data child, falling back to getDataFromOldStructure. Results
 * are cached with their tag and shown through setupRecyclerView. Failures fall back to the cache
 * or to a few delayed retries, while a 30 s timeout hides a stuck spinner.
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
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.FirebaseDatabase
import com.lorviro.bestans.databinding.ActivityLocalMockExamBinding
import java.util.concurrent.TimeUnit

/**
 * The Task listeners in this class are added without an executor, so they run on the main thread,
 * which is what lets them touch binding and mockExamList directly.
 */
class LocalMockExamActivity : AppCompatActivity() {
    private lateinit var binding: ActivityLocalMockExamBinding
    /**
     * Every load path clears and refills this one list instead of replacing it, and
     * handleEmptyData shows the empty state only while it is still empty, so a failed refresh
     * keeps earlier items on screen.
     */
    private val mockExamList = mutableListOf<MockModel>()
    private lateinit var cacheManager: MockModelCacheManager
    /**
     * Holds only the 30 s timeout from startProgressTimeout. The success and failure paths call
     * removeCallbacksAndMessages(null), which drops every pending timeout at once, including
     * timeouts left by earlier fetches.
     */
    private val progressHandler = Handler(Looper.getMainLooper())
    /**
     * Kept apart from progressHandler because the data paths clear progressHandler freely, and a
     * pending retry must survive that.
     */
    private val retryHandler = Handler(Looper.getMainLooper())
    /**
     * Counts automatic retries in handleDataFetchFailure, and loadMockDataWithCache resets it to
     * 0. With maxRetries = 3 and no cache, a fetch that keeps failing runs 4 times: the first
     * attempt plus three retries.
     */
    private var retryCount = 0
    private val maxRetries = 3

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLocalMockExamBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Must be assigned before loadMockDataWithCache below, which reads the cache synchronously
        // during onCreate.
        cacheManager = MockModelCacheManager(this)

        // Setup background sync for this activity
        setupBackgroundSync()

        // Setup back button
        binding.backIcon.setOnClickListener {
            // Starts MainActivity explicitly instead of relying on the back stack, and finish()
            // then removes this screen.
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }

        // Setup retry button
        binding.retryButton.setOnClickListener {
            retryLoadData()
        }

        // Load data for local mock exam category
        loadMockDataWithCache("local mock exam")
    }

    /**
     * Runs on every onCreate, but KEEP leaves an already scheduled "mockmodel_sync_work" in place,
     * so repeated visits neither stack jobs nor restart the period. The request asks for one run
     * per 24 hours, inside a 60-minute flex window at the end of each period, and only while a
     * network connection is available.
     */
    private fun setupBackgroundSync() {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        val periodicWorkRequest = PeriodicWorkRequest.Builder(
            MockModelSyncWorker::class.java,
            24, TimeUnit.HOURS,
            60, TimeUnit.MINUTES
        )
            .setConstraints(constraints)
            .build()

        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            "mockmodel_sync_work",
            ExistingPeriodicWorkPolicy.KEEP,
            periodicWorkRequest
        )

        Log.d("LocalMockExamActivity", "Background sync worker scheduled")
    }

    /**
     * Entry point for the first load and for the retry button. It resets retryCount and shows the
     * spinner, then picks a path from the cache. Any non-empty cached list goes to
     * checkTagAndLoadData whether or not a tag is stored. A null or empty list goes straight to a
     * full fetch.
     */
    private fun loadMockDataWithCache(category: String) {
        Log.d("LocalMockExamActivity", "Loading data for category: $category")

        // Show loading state
        binding.progressBar.visibility = View.VISIBLE
        binding.retryButton.visibility = View.GONE
        retryCount = 0

        // Check local cache and tag
        val cachedData = cacheManager.getCachedMockData(category)
        val cachedTag = cacheManager.getCachedTag(category)

        Log.d("LocalMockExamActivity", "Cache status - Data: ${cachedData?.size ?: 0} items, Tag: $cachedTag")

        if (cachedData != null && cachedData.isNotEmpty() && cachedTag != null) {
            // Check if tag is outdated by comparing with Firebase
            checkTagAndLoadData(category, cachedData)
        } else if (cachedData != null && cachedData.isNotEmpty() && cachedTag == null) {
            // Legacy cache without tag, check for updates
            Log.d("LocalMockExamActivity", "Found legacy cache without tag, checking for updates")
            checkTagAndLoadData(category, cachedData)
        } else {
            // No cache exists, download fresh data
            Log.d("LocalMockExamActivity", "No cached data found, fetching fresh data")
            getDataForCategoryWithTag(category)
        }
    }

    /**
     * Reads only the small tag child, not the data, to decide whether the cache is current. A
     * missing tag or a failed read keeps the cached items. A tag that differs from the cached one
     * triggers getDataForCategoryWithTag; for example, cached "A" against stored "B" refetches,
     * while "A" against "A" shows the cache. An untagged legacy cache meets a present tag as null
     * versus a value, so it is downloaded and saved with that tag. No timeout is started on this
     * path.
     */
    private fun checkTagAndLoadData(category: String, cachedData: List<MockModel>) {
        Log.d("LocalMockExamActivity", "Checking tag for category: $category")

        val firebaseRef = FirebaseDatabase.getInstance().reference
        val departmentRef = firebaseRef.child("department")
        val categoryRef = departmentRef.child(category)
        val tagRef = categoryRef.child("tag")

        tagRef.get()
            .addOnSuccessListener { tagSnapshot ->
                if (tagSnapshot.exists()) {
                    val currentTagInFirebase = tagSnapshot.getValue(String::class.java)

                    val cachedTag = cacheManager.getCachedTag(category)
                    Log.d("LocalMockExamActivity", "Tag comparison - Current: $currentTagInFirebase, Cached: $cachedTag")

                    // Compare tags - works for both with and without existing tags
                    if (currentTagInFirebase == cachedTag) {
                        // Tags match - use cached data
                        Log.d("LocalMockExamActivity", "Tag unchanged ($currentTagInFirebase), using cached data")

                        mockExamList.clear()
                        mockExamList.addAll(cachedData)
                        setupRecyclerView(mockExamList)
                        binding.progressBar.visibility = View.GONE

                        if (cachedTag == null) {
                            showToast("Data loaded successfully")
                        } else {
                            showToast("Using cached data - no updates available")
                        }
                    } else {
                        // Tags don't match - fetch fresh data
                        if (cachedTag == null) {
                            Log.d("LocalMockExamActivity", "First time with tag system, downloading fresh data")
                            showToast("Downloading latest data...")
                        } else {
                            Log.d("LocalMockExamActivity", "Tag changed from $cachedTag to $currentTagInFirebase, fetching fresh data")
                            showToast("New version available, updating...")
                        }

                        getDataForCategoryWithTag(category)
                    }
                } else {
                    // No tag in Firebase - show cached data and refresh the cache in the background
                    Log.w("LocalMockExamActivity", "No tag found in Firebase, using cached data")

                    mockExamList.clear()
                    mockExamList.addAll(cachedData)
                    setupRecyclerView(mockExamList)
                    binding.progressBar.visibility = View.GONE

                    showToast("Data loaded successfully")
                    // The cache is shown first; this second read then overwrites only the stored
                    // cache, so the screen keeps the older items until the next load.
                    getDataForCategoryWithTagBackground(category)
                }
            }
            .addOnFailureListener { exception ->
                Log.e("LocalMockExamActivity", "Failed to check tag, using cached data: ${exception.message}")

                mockExamList.clear()
                mockExamList.addAll(cachedData)
                setupRecyclerView(mockExamList)
                binding.progressBar.visibility = View.GONE

                showToast("Using cached data - check connection for updates")
            }
    }

    /**
     * Fetches the tag and then the data in sequence, so the tag saved with the items is the one
     * read just before them. An absent or null tag becomes the empty string. A missing data child,
     * or a failed read of it, falls back to reading the whole category node. If the tag read
     * itself fails, that fallback runs with an empty tag. The 30 s timeout starts synchronously
     * once both requests are issued, before any listener fires.
     */
    private fun getDataForCategoryWithTag(category: String) {
        Log.d("LocalMockExamActivity", "Fetching data with tag for: $category")

        val firebaseRef = FirebaseDatabase.getInstance().reference
        val departmentRef = firebaseRef.child("department")
        val categoryRef = departmentRef.child(category)
        val tagRef = categoryRef.child("tag")

        // Get tag first, then data (for both first-time and update scenarios)
        tagRef.get()
            .addOnSuccessListener { tagSnapshot ->
                val currentTag = if (tagSnapshot.exists()) {
                    tagSnapshot.getValue(String::class.java) ?: ""
                } else {
                    ""
                }

                Log.d("LocalMockExamActivity", "Current tag from Firebase: $currentTag")

                val dataRef = categoryRef.child("data")
                dataRef.get()
                    .addOnSuccessListener { dataSnapshot ->
                        Log.d("LocalMockExamActivity", "Firebase data fetch successful for: $category")

                        if (dataSnapshot.exists()) {
                            processNewStructureData(category, dataSnapshot, currentTag)
                        } else {
                            // If no data node exists, try old structure
                            Log.d("LocalMockExamActivity", "No data node found, trying old structure")
                            getDataFromOldStructure(category, currentTag)
                        }
                    }
                    .addOnFailureListener { exception ->
                        Log.e("LocalMockExamActivity", "Failed to fetch data node: ${exception.message}")
                        // Try old structure as fallback
                        getDataFromOldStructure(category, currentTag)
                    }
            }
            .addOnFailureListener { exception ->
                Log.e("LocalMockExamActivity", "Failed to fetch tag for category $category: ${exception.message}")
                getDataFromOldStructure(category, "")
            }

        // Setup timeout for progress
        startProgressTimeout(category)
    }

    /**
     * Same two reads as getDataForCategoryWithTag, but it only writes the cache. There is no UI
     * update, no toast, no timeout and no old-structure fallback, and a failure or an absent data
     * child is ignored.
     */
    private fun getDataForCategoryWithTagBackground(category: String) {
        val firebaseRef = FirebaseDatabase.getInstance().reference
        val departmentRef = firebaseRef.child("department")
        val categoryRef = departmentRef.child(category)
        val tagRef = categoryRef.child("tag")

        tagRef.get()
            .addOnSuccessListener { tagSnapshot ->
                val currentTag = if (tagSnapshot.exists()) {
                    tagSnapshot.getValue(String::class.java) ?: ""
                } else {
                    ""
                }

                val dataRef = categoryRef.child("data")
                dataRef.get()
                    .addOnSuccessListener { dataSnapshot ->
                        if (dataSnapshot.exists()) {
                            processNewStructureDataBackground(category, dataSnapshot, currentTag)
                        }
                    }
            }
    }

    /**
     * Maps each child of the data node to MockModel and drops children that map to null. Only a
     * non-empty result replaces the cache and the shown list, so an empty data node leaves the
     * previous cache as it was. Clearing progressHandler at the end cancels the 30 s timeout from
     * the fetch.
     */
    private fun processNewStructureData(category: String, dataSnapshot: DataSnapshot, currentTag: String) {
        val mockItems = mutableListOf<MockModel>()

        for (itemSnapshot in dataSnapshot.children) {
            val item = itemSnapshot.getValue(MockModel::class.java)
            item?.let { mockItems.add(it) }
        }

        if (mockItems.isNotEmpty()) {
            Log.d("LocalMockExamActivity", "Received ${mockItems.size} fresh items with tag: $currentTag")

            // Cache the fresh data with tag
            cacheManager.saveMockDataWithTag(category, mockItems, currentTag)

            // Update UI
            mockExamList.clear()
            mockExamList.addAll(mockItems)
            setupRecyclerView(mockExamList)
            binding.progressBar.visibility = View.GONE

            // Show appropriate message
            if (currentTag.isNotEmpty()) {
                showToast("Data updated to version $currentTag")
            } else {
                showToast("Data loaded successfully")
            }
        } else {
            handleEmptyData("No questions available for this category")
        }

        binding.progressBar.visibility = View.GONE
        progressHandler.removeCallbacksAndMessages(null)
    }

    private fun processNewStructureDataBackground(category: String, dataSnapshot: DataSnapshot, currentTag: String) {
        val mockItems = mutableListOf<MockModel>()

        for (itemSnapshot in dataSnapshot.children) {
            val item = itemSnapshot.getValue(MockModel::class.java)
            item?.let { mockItems.add(it) }
        }

        // An empty result writes nothing, so the existing cache survives a background read of an
        // empty data node.
        if (mockItems.isNotEmpty()) {
            cacheManager.saveMockDataWithTag(category, mockItems, currentTag)
            Log.d("LocalMockExamActivity", "Background update completed for $category")
        }
    }

    /**
     * Reads the category node itself and treats each of its children as an item, for data stored
     * directly under the category instead of under data. The items are saved with currentTag,
     * which may be empty. A failed read goes to handleDataFetchFailure, the only caller of the
     * retry logic.
     */
    private fun getDataFromOldStructure(category: String, currentTag: String) {
        Log.d("LocalMockExamActivity", "Using old structure for category: $category")

        val firebaseRef = FirebaseDatabase.getInstance().reference
        val departmentRef = firebaseRef.child("department")
        val categoryRef = departmentRef.child(category)

        categoryRef.get()
            .addOnSuccessListener { dataSnapshot ->
                Log.d("LocalMockExamActivity", "Old structure data fetch successful for: $category")

                if (dataSnapshot.exists()) {
                    val mockItems = mutableListOf<MockModel>()

                    for (itemSnapshot in dataSnapshot.children) {
                        // Skip if this is the tag or data node
                        if (itemSnapshot.key != "tag" && itemSnapshot.key != "data") {
                            val item = itemSnapshot.getValue(MockModel::class.java)
                            item?.let { mockItems.add(it) }
                        }
                    }

                    if (mockItems.isNotEmpty()) {
                        Log.d("LocalMockExamActivity", "Received ${mockItems.size} fresh items via old structure")

                        // Cache with the current tag
                        cacheManager.saveMockDataWithTag(category, mockItems, currentTag)

                        // Update UI
                        mockExamList.clear()
                        mockExamList.addAll(mockItems)
                        setupRecyclerView(mockExamList)
                        binding.progressBar.visibility = View.GONE

                        showToast("Data loaded successfully")
                    } else {
                        handleEmptyData("No questions available for this category")
                    }
                } else {
                    handleEmptyData("No data available for this category")
                }

                binding.progressBar.visibility = View.GONE
                progressHandler.removeCallbacksAndMessages(null)
            }
            .addOnFailureListener { exception ->
                handleDataFetchFailure(category, exception)
            }
    }

    /**
     * The cache comes first: any non-empty cached list is shown and no retry is scheduled. Without
     * a cache, retries run on retryHandler 3 s apart until retryCount reaches maxRetries. For
     * example, with retryCount at 2 the increment gives 3 and the toast reads 3/3. The next
     * failure shows the retry button and the empty state instead.
     */
    private fun handleDataFetchFailure(category: String, exception: Exception) {
        Log.e("LocalMockExamActivity", "Failed to fetch data for category $category: ${exception.message}")

        // Try to use cached data as fallback
        val cachedData = cacheManager.getCachedMockData(category)
        if (cachedData != null && cachedData.isNotEmpty()) {
            mockExamList.clear()
            mockExamList.addAll(cachedData)
            setupRecyclerView(mockExamList)

            showToast("Using cached data - check connection for updates")
        } else {
            // No cache available, show error and retry option
            if (retryCount < maxRetries) {
                retryCount++
                showToast("Connection failed. Retrying... (${retryCount}/$maxRetries)")

                // Retry after a delay
                retryHandler.postDelayed({
                    // Each retry calls getDataForCategoryWithTag, which starts a new 30 s timeout.
                    // retryCount is not reset on this path, so the budget carries across retries.
                    binding.progressBar.visibility = View.VISIBLE
                    getDataForCategoryWithTag(category)
                }, 3000)
            } else {
                // Max retries reached
                showToast("Failed to load data. Please check your internet connection.")
                binding.retryButton.visibility = View.VISIBLE
                handleEmptyData("Unable to load data. Please check your connection.")
            }
        }

        binding.progressBar.visibility = View.GONE
        // This cancels the 30 s timeout. It does not cancel the 3 s retry posted above on
        // retryHandler, which onDestroy cancels.
        progressHandler.removeCallbacksAndMessages(null)
    }

    /**
     * Goes through loadMockDataWithCache, so the cache is checked again and retryCount starts from
     * 0.
     */
    private fun retryLoadData() {
        binding.retryButton.visibility = View.GONE
        loadMockDataWithCache("local mock exam")
    }

    /**
     * Builds a new LinearLayoutManager and MockExamAdapter on every call instead of updating the
     * old adapter. Callers pass the activity's own mockExamList, which this parameter shadows. An
     * empty list shows the empty state and creates no adapter.
     */
    private fun setupRecyclerView(mockExamList: List<MockModel>) {
        if (mockExamList.isEmpty()) {
            Log.w("LocalMockExamActivity", "No items to display")
            handleEmptyData("No questions to display. Please check your connection.")
            return
        }

        Log.d("LocalMockExamActivity", "Setting up RecyclerView with ${mockExamList.size} items")

        binding.progressBar.visibility = View.GONE
        binding.recyclerView.layoutManager = LinearLayoutManager(this)
        val adapter = MockExamAdapter(mockExamList)
        binding.recyclerView.adapter = adapter
        binding.emptyState.visibility = View.GONE
        binding.recyclerView.visibility = View.VISIBLE

        // A click only shows the spinner for 2 s as feedback; the position is not used here.
        adapter.setOnItemClickListener(object : MockExamAdapter.OnItemClickListener {
            override fun onItemClick(position: Int) {
                // Show brief loading for click feedback
                binding.progressBar.visibility = View.VISIBLE
                binding.recyclerView.postDelayed({
                    binding.progressBar.visibility = View.GONE
                }, 2000)
            }
        })
    }

    /**
     * Always shows the toast. It switches to the empty state and retry button only when
     * mockExamList has nothing, so a failed refresh over items already on screen leaves them
     * visible.
     */
    private fun handleEmptyData(message: String) {
        Log.w("LocalMockExamActivity", "Handling empty data: $message")
        showToast(message)
        if (mockExamList.isEmpty()) {
            binding.recyclerView.visibility = View.GONE
            binding.emptyState.visibility = View.VISIBLE
            binding.retryButton.visibility = View.VISIBLE
        }
    }

    /**
     * Acts only if the spinner is still visible when the 30 s delay ends, so a load that has
     * already hidden it turns this into a no-op. The retry button appears only when no items are
     * shown.
     */
    private fun startProgressTimeout(category: String) {
        progressHandler.postDelayed({
            if (binding.progressBar.visibility == View.VISIBLE) {
                Log.w("LocalMockExamActivity", "Progress timeout for category: $category")
                showToast("Taking too long. Check internet connection.")
                binding.progressBar.visibility = View.GONE
                if (mockExamList.isEmpty()) {
                    binding.retryButton.visibility = View.VISIBLE
                }
            }
        }, 30000)
    }

    private fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pending timeouts and retries are dropped so they cannot touch the views after the
        // activity is destroyed.
        progressHandler.removeCallbacksAndMessages(null)
        retryHandler.removeCallbacksAndMessages(null)
    }
}
