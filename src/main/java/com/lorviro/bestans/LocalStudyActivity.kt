/*
 * Shows the quiz items of the "local study" category in a RecyclerView, preferring a locally
 * cached copy and downloading from Firebase Realtime Database when the remote tag differs from the
 * cached one. onCreate schedules a daily unique sync worker and calls loadQuizDataWithCache, which
 * goes to checkTagAndLoadData when a cache exists or to getDataForCategoryWithTag when it does
 * not. Fresh items are read from department/<category>/data, falling back to the children of
 * department/<category> itself; a non-empty result is saved with its tag and rendered by
 * setupRecyclerView. A failed fetch falls back to the cache, then up to three delayed retries,
 * then a retry button. Two main-thread handlers hold the 30-second spinner timeout and the retry
 * delay, and onDestroy clears both.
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
import androidx.appcompat.app.AppCompatDelegate
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.FirebaseDatabase
import com.lorviro.bestans.databinding.ActivityLocalStudyBinding
import java.util.concurrent.TimeUnit

class LocalStudyActivity : AppCompatActivity() {
    private lateinit var binding: ActivityLocalStudyBinding
    /**
     * The same list object is handed to QuizAdapter, so every load clears and refills it rather
     * than replacing it. handleEmptyData checks it to decide whether anything is already on
     * screen.
     */
    private val quizModelList2 = mutableListOf<QuizModel2>()
    private lateinit var cacheManager: QuizCacheManager
    /**
     * Holds only the timeout posted by startProgressTimeout. The foreground fetch handlers clear
     * it once they finish.
     */
    private val progressHandler = Handler(Looper.getMainLooper())
    private val retryHandler = Handler(Looper.getMainLooper())
    /**
     * loadQuizDataWithCache resets this to 0, so the retry button gives a new budget of automatic
     * retries. handleDataFetchFailure raises it before each retry, giving toasts 1/3, 2/3 and 3/3
     * before the button appears.
     */
    private var retryCount = 0
    private val maxRetries = 3
    /**
     * Only ever grows, and nothing here resets it when the list is rebuilt.
     */
    private var lastScrolledPosition = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Forces light mode before the layout is inflated, whatever the system setting.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        binding = ActivityLocalStudyBinding.inflate(layoutInflater)
        setContentView(binding.root)

        cacheManager = QuizCacheManager(this)

        // Setup background sync worker
        setupBackgroundSync()

        binding.backIcon.setOnClickListener {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }

        binding.retryButton.setOnClickListener {
            retryLoadData()
        }

        // The category string becomes a child key under "department" and also serves as the cache
        // key.
        loadQuizDataWithCache("local study")
    }

    private fun setupBackgroundSync() {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        // Repeats every 24 hours with a 60-minute flex window, so a run can happen in the last
        // hour of each period, and only while a network is connected.
        val periodicWork = PeriodicWorkRequestBuilder<QuizSyncWorker>(24, TimeUnit.HOURS, 60, TimeUnit.MINUTES)
            .setConstraints(constraints)
            .build()

        // KEEP leaves an already enqueued "quiz_sync_work" as it is, so calling this on every
        // onCreate does not restart its schedule.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            "quiz_sync_work",
            ExistingPeriodicWorkPolicy.KEEP,
            periodicWork
        )

        Log.d("LocalStudyActivity", "Background sync worker scheduled")
    }

    private fun loadQuizDataWithCache(category: String) {
        Log.d("LocalStudyActivity", "Loading data for category: $category")
        binding.progressBar.visibility = View.VISIBLE
        binding.retryButton.visibility = View.GONE
        // No progress timeout is started on the cache paths; only getDataForCategoryWithTag posts
        // one.
        retryCount = 0

        val cachedData = cacheManager.getCachedQuizData(category)
        val cachedTag = cacheManager.getCachedTag(category)

        Log.d("LocalStudyActivity", "Cache status - Data: ${cachedData?.size ?: 0} items, Tag: $cachedTag")

        // Both non-empty cache branches lead to the same check and differ only in the log line. A
        // null or empty cache goes straight to a full fetch.
        if (cachedData?.isNotEmpty() == true && cachedTag != null) {
            checkTagAndLoadData(category, cachedData)
        } else if (cachedData?.isNotEmpty() == true && cachedTag == null) {
            Log.d("LocalStudyActivity", "Found legacy cache without tag, checking for updates")
            checkTagAndLoadData(category, cachedData)
        } else {
            Log.d("LocalStudyActivity", "No cached data found, fetching fresh data")
            getDataForCategoryWithTag(category)
        }
    }

    /**
     * Re-reads the cached tag and compares it with the remote tag. If they are equal, the cache is
     * shown. If they differ, for example cached "v3" against remote "v4", a full fetch runs and
     * the spinner stays up. If the remote has no tag node, the cache is shown and refreshed
     * quietly. If the read fails, the cache is shown.
     */
    private fun checkTagAndLoadData(category: String, cachedData: List<QuizModel2>) {
        Log.d("LocalStudyActivity", "Checking tag for category: $category")

        FirebaseDatabase.getInstance().reference.child("department").child(category).child("tag")
            .get().addOnSuccessListener { snapshot ->
                if (snapshot.exists()) {
                    val currentTag = snapshot.getValue(String::class.java)
                    val cachedTag = cacheManager.getCachedTag(category)

                    Log.d("LocalStudyActivity", "Tag comparison - Current: $currentTag, Cached: $cachedTag")

                    if (currentTag == cachedTag) {
                        Log.d("LocalStudyActivity", "Tag unchanged ($currentTag), using cached data")
                        quizModelList2.clear()
                        quizModelList2.addAll(cachedData)
                        setupRecyclerView(quizModelList2)
                        binding.progressBar.visibility = View.GONE

                        if (cachedTag == null) {
                            showToast("Data loaded successfully")
                        } else {
                            showToast("Using cached data - no updates available")
                        }
                    } else {
                        if (cachedTag == null) {
                            Log.d("LocalStudyActivity", "First time with tag system, downloading fresh data")
                            showToast("Downloading latest data...")
                        } else {
                            Log.d("LocalStudyActivity", "Tag changed from $cachedTag to $currentTag, fetching fresh data")
                            showToast("New version available, updating...")
                        }
                        getDataForCategoryWithTag(category)
                    }
                } else {
                    Log.w("LocalStudyActivity", "No tag found in Firebase, using cached data")
                    quizModelList2.clear()
                    quizModelList2.addAll(cachedData)
                    setupRecyclerView(quizModelList2)
                    binding.progressBar.visibility = View.GONE
                    showToast("Data loaded successfully")

                    // This refresh only rewrites the cache, so newer items appear on the next
                    // load, not on the current screen.
                    getDataForCategoryWithTagBackground(category)
                }
            }.addOnFailureListener { exception ->
                Log.e("LocalStudyActivity", "Failed to check tag, using cached data: ${exception.message}")
                quizModelList2.clear()
                quizModelList2.addAll(cachedData)
                setupRecyclerView(quizModelList2)
                binding.progressBar.visibility = View.GONE
                showToast("Using cached data - check connection for updates")
            }
    }

    /**
     * Runs two reads in sequence, the tag and then the data. A missing tag becomes "", and that
     * empty tag is saved with the data. A failed tag read skips the data node and goes to the old
     * layout with an empty tag.
     */
    private fun getDataForCategoryWithTag(category: String) {
        Log.d("LocalStudyActivity", "Fetching data with tag for: $category")

        FirebaseDatabase.getInstance().reference.child("department").child(category).child("tag")
            .get().addOnSuccessListener { tagSnapshot ->
                val currentTag = if (tagSnapshot.exists()) {
                    // A null value is stored as "" so the tag passed on is never null.
                    tagSnapshot.getValue(String::class.java) ?: ""
                } else {
                    ""
                }

                Log.d("LocalStudyActivity", "Current tag from Firebase: $currentTag")

                FirebaseDatabase.getInstance().reference.child("department").child(category).child("data")
                    .get().addOnSuccessListener { dataSnapshot ->
                        Log.d("LocalStudyActivity", "Firebase data fetch successful for: $category")
                        // When the data node is missing or its read fails, the fetch falls back to
                        // reading the whole category node.
                        if (dataSnapshot.exists()) {
                            processNewStructureData(category, dataSnapshot, currentTag)
                        } else {
                            Log.d("LocalStudyActivity", "No data node found, trying old structure")
                            getDataFromOldStructure(category, currentTag)
                        }
                    }.addOnFailureListener { exception ->
                        Log.e("LocalStudyActivity", "Failed to fetch data node: ${exception.message}")
                        getDataFromOldStructure(category, currentTag)
                    }
            }.addOnFailureListener { exception ->
                Log.e("LocalStudyActivity", "Failed to fetch tag for category $category: ${exception.message}")
                getDataFromOldStructure(category, "")
            }

        // Posted once per call, so each automatic retry starts a new 30-second window.
        startProgressTimeout(category)
    }

    /**
     * Does the same two reads without any UI work or timeout. Failures and a missing data node are
     * ignored, and items reach only the cache.
     */
    private fun getDataForCategoryWithTagBackground(category: String) {
        FirebaseDatabase.getInstance().reference.child("department").child(category).child("tag")
            .get().addOnSuccessListener { tagSnapshot ->
                val currentTag = if (tagSnapshot.exists()) {
                    tagSnapshot.getValue(String::class.java) ?: ""
                } else {
                    ""
                }

                FirebaseDatabase.getInstance().reference.child("department").child(category).child("data")
                    .get().addOnSuccessListener { dataSnapshot ->
                        if (dataSnapshot.exists()) {
                            processNewStructureDataBackground(category, dataSnapshot, currentTag)
                        }
                    }
            }
    }

    /**
     * Each child of the data node is converted to a QuizModel2, and children that yield null are
     * dropped. A non-empty result is saved with its tag and replaces the shown list. An empty
     * result goes to handleEmptyData, which keeps any list already on screen.
     */
    private fun processNewStructureData(category: String, dataSnapshot: DataSnapshot, currentTag: String) {
        val freshList = mutableListOf<QuizModel2>()
        for (snapshot in dataSnapshot.children) {
            val model = snapshot.getValue(QuizModel2::class.java)
            model?.let { freshList.add(it) }
        }

        if (freshList.isNotEmpty()) {
            Log.d("LocalStudyActivity", "Received ${freshList.size} fresh items with tag: $currentTag")
            cacheManager.saveQuizDataWithTag(category, freshList, currentTag)
            quizModelList2.clear()
            quizModelList2.addAll(freshList)
            setupRecyclerView(quizModelList2)
            binding.progressBar.visibility = View.GONE

            // The version text is shown only when the fetch found a tag. An empty tag gets the
            // generic message.
            if (currentTag.isNotEmpty()) {
                showToast("Data updated to version $currentTag")
            } else {
                showToast("Data loaded successfully")
            }
        } else {
            handleEmptyData("No questions available for this category")
        }
        // Runs on both branches, so the spinner is hidden and the timeout cancelled even when no
        // items came back.
        binding.progressBar.visibility = View.GONE
        progressHandler.removeCallbacksAndMessages(null)
    }

    private fun processNewStructureDataBackground(category: String, dataSnapshot: DataSnapshot, currentTag: String) {
        val freshList = mutableListOf<QuizModel2>()
        for (snapshot in dataSnapshot.children) {
            val model = snapshot.getValue(QuizModel2::class.java)
            model?.let { freshList.add(it) }
        }

        if (freshList.isNotEmpty()) {
            cacheManager.saveQuizDataWithTag(category, freshList, currentTag)
            Log.d("LocalStudyActivity", "Background update completed for $category")
        }
    }

    /**
     * Reads the whole category node and treats its other children as quiz items. A failed read
     * goes to handleDataFetchFailure, which is the only path into the retry logic.
     */
    private fun getDataFromOldStructure(category: String, currentTag: String) {
        Log.d("LocalStudyActivity", "Using old structure for category: $category")
        FirebaseDatabase.getInstance().reference.child("department").child(category).get()
            .addOnSuccessListener { dataSnapshot ->
                Log.d("LocalStudyActivity", "Old structure data fetch successful for: $category")
                if (dataSnapshot.exists()) {
                    val freshList = mutableListOf<QuizModel2>()
                    for (snapshot in dataSnapshot.children) {
                        // Skips the "tag" and "data" keys so they are not converted to quiz items.
                        // For example, children tag, q1 and q2 give two items.
                        if (snapshot.key == "tag" || snapshot.key == "data") continue
                        val model = snapshot.getValue(QuizModel2::class.java)
                        model?.let { freshList.add(it) }
                    }

                    if (freshList.isNotEmpty()) {
                        Log.d("LocalStudyActivity", "Received ${freshList.size} fresh items via old structure")
                        // Saves with the tag handed in by the caller, which is "" when the tag
                        // read failed or the tag was missing.
                        cacheManager.saveQuizDataWithTag(category, freshList, currentTag)
                        quizModelList2.clear()
                        quizModelList2.addAll(freshList)
                        setupRecyclerView(quizModelList2)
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
            }.addOnFailureListener { exception ->
                handleDataFetchFailure(category, exception)
            }
    }

    /**
     * A cached copy takes priority over retrying. This is reached after a tag change or with no
     * cache, so a changed tag plus a failed download still shows the older cache.
     */
    private fun handleDataFetchFailure(category: String, exception: Exception) {
        Log.e("LocalStudyActivity", "Failed to fetch data for category $category: ${exception.message}")

        val cachedData = cacheManager.getCachedQuizData(category)
        if (cachedData?.isNotEmpty() == true) {
            quizModelList2.clear()
            quizModelList2.addAll(cachedData)
            setupRecyclerView(quizModelList2)
            showToast("Using cached data - check connection for updates")
        } else {
            // With no cache, the first three failures each schedule a retry three seconds later.
            // The fourth failure shows the retry button and the empty state.
            if (retryCount < maxRetries) {
                retryCount++
                showToast("Connection failed. Retrying... ($retryCount/$maxRetries)")
                // This uses retryHandler, so clearing progressHandler later does not cancel
                // this pending retry; onDestroy does. Each retry also starts a new 30-second
                // timeout.
                retryHandler.postDelayed({
                    binding.progressBar.visibility = View.VISIBLE
                    getDataForCategoryWithTag(category)
                }, 3000)
            } else {
                showToast("Failed to load data. Please check your internet connection.")
                binding.retryButton.visibility = View.VISIBLE
                handleEmptyData("Unable to load data. Please check your connection.")
            }
        }
        // The spinner is hidden while a retry is pending; the retry shows it again, so its own
        // timeout covers it.
        binding.progressBar.visibility = View.GONE
        progressHandler.removeCallbacksAndMessages(null)
    }

    /**
     * Uses the same fixed category and goes back through the cache check, which also resets
     * retryCount.
     */
    private fun retryLoadData() {
        binding.retryButton.visibility = View.GONE
        loadQuizDataWithCache("local study")
    }

    /**
     * Builds a new layout manager, adapter and animator on each call. An empty list switches to
     * the empty state instead of showing an empty RecyclerView.
     */
    private fun setupRecyclerView(quizList: List<QuizModel2>) {
        if (quizList.isEmpty()) {
            Log.w("LocalStudyActivity", "setupRecyclerView called with empty list")
            handleEmptyData("No questions to display")
            return
        }

        Log.d("LocalStudyActivity", "Setting up RecyclerView with ${quizList.size} items")
        val layoutManager = LinearLayoutManager(this)
        binding.recyclerView.layoutManager = layoutManager
        binding.recyclerView.adapter = QuizAdapter(quizList)

        // Add item animations
        binding.recyclerView.itemAnimator = DefaultItemAnimator().apply {
            addDuration = 300
            removeDuration = 300
        }

        binding.emptyState.visibility = View.GONE
        binding.recyclerView.visibility = View.VISIBLE

        // Removes the listener added by an earlier call, so reloading the list does not stack up
        // several scroll listeners.
        binding.recyclerView.clearOnScrollListeners()
        // Track the furthest first-visible position while scrolling down
        binding.recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val lm = recyclerView.layoutManager as LinearLayoutManager
                val currentPosition = lm.findFirstVisibleItemPosition()
                // Only downward scrolls count. For example, after reaching position 5 and
                // scrolling back to 2, the value stays 5.
                if (dy > 0 && currentPosition > lastScrolledPosition) {
                    lastScrolledPosition = currentPosition
                }
            }
        })
    }

    /**
     * Always shows the message, but switches to the empty state and retry button only when nothing
     * is loaded. A failed refresh therefore leaves an existing list visible.
     */
    private fun handleEmptyData(message: String) {
        Log.w("LocalStudyActivity", "Handling empty data: $message")
        showToast(message)
        if (quizModelList2.isEmpty()) {
            binding.recyclerView.visibility = View.GONE
            binding.emptyState.visibility = View.VISIBLE
            binding.retryButton.visibility = View.VISIBLE
        }
    }

    /**
     * After 30 seconds it acts only if the spinner is still showing. It does not cancel the
     * Firebase reads, so a late response can still fill the list after the timeout message.
     */
    private fun startProgressTimeout(category: String) {
        progressHandler.postDelayed({
            if (binding.progressBar.visibility == View.VISIBLE) {
                Log.w("LocalStudyActivity", "Progress timeout for category: $category")
                showToast("Taking too long. Check internet connection.")
                binding.progressBar.visibility = View.GONE
                // The retry button is offered only when no items are on screen.
                if (quizModelList2.isEmpty()) {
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
        // This drops a pending timeout or retry so it cannot touch the binding after the activity
        // is gone.
        progressHandler.removeCallbacksAndMessages(null)
        retryHandler.removeCallbacksAndMessages(null)
    }
}
