/*
 * Shows the quiz questions for the "study mode" category from Firebase Realtime Database, with a
 * local cache that is keyed by category and stamped with a version tag. onCreate schedules a daily
 * background sync and then calls loadQuizDataWithCache. When a cache exists, checkTagAndLoadData
 * compares the remote tag with the cached tag and either shows the cache or fetches fresh data.
 * Otherwise getDataForCategoryWithTag reads the tag and then the data node, falling back to the
 * older layout where questions sit directly under the category. Fresh lists are saved together
 * with their tag and rendered through setupRecyclerView. Failed reads go to
 * handleDataFetchFailure, which retries on retryHandler, while a 30-second timeout on
 * progressHandler limits how long the spinner stays up.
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
import com.lorviro.bestans.databinding.ActivityMain2Binding
import java.util.concurrent.TimeUnit

/**
 * Every callback here runs on the main thread: Task success and failure listeners registered
 * without an executor run there, and both Handlers use the main Looper, so the fields need no
 * locking.
 */
class MainActivity2 : AppCompatActivity() {

    /**
     * The list currently on screen; each load path clears and refills it before calling
     * setupRecyclerView, and handleEmptyData and the timeout read its emptiness to decide whether
     * to show the empty state or the retry button.
     */
    private val quizModelList2 = mutableListOf<QuizModel2>()
    private lateinit var binding: ActivityMain2Binding
    /**
     * Highest first-visible position reached while scrolling down; it only grows and is not reset
     * when the list is rebuilt.
     */
    private var lastScrolledPosition = 0
    private lateinit var cacheManager: QuizCacheManager
    /**
     * Kept separate from retryHandler so that clearing the pending timeout with
     * removeCallbacksAndMessages(null) never drops a scheduled retry.
     */
    private val progressHandler = Handler(Looper.getMainLooper())
    private val retryHandler = Handler(Looper.getMainLooper())
    /**
     * Reset to 0 at the start of loadQuizDataWithCache, not on each retry, so automatic retries
     * are counted across one load attempt.
     */
    private var retryCount = 0
    private val maxRetries = 3

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Forces light mode before the layout is inflated, so the views are created with the day
        // theme.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        binding = ActivityMain2Binding.inflate(layoutInflater)
        setContentView(binding.root)

        cacheManager = QuizCacheManager(this)

        // Runs on every onCreate; because the policy is KEEP, an already enqueued work item with
        // the same name is left as it is and its schedule does not restart.
        setupBackgroundSync()
        
        binding.backIcon.setOnClickListener {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }
        binding.retryButton.setOnClickListener {
            retryLoadData()
        }

        // The category string is used as the child key under "department" in every database path
        // below.
        loadQuizDataWithCache("study mode")
    }

    /**
     * QuizSyncWorker runs roughly once per 24 hours, inside a 60-minute flex window at the end of
     * each period, and only while a network connection is available.
     */
    private fun setupBackgroundSync() {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        val syncWork = PeriodicWorkRequestBuilder<QuizSyncWorker>(
            24, TimeUnit.HOURS,
            60, TimeUnit.MINUTES
        ).setConstraints(constraints)
            .build()

        WorkManager.getInstance(this)
            .enqueueUniquePeriodicWork(
                "quiz_sync_work",
                ExistingPeriodicWorkPolicy.KEEP,
                syncWork
            )

        Log.d("MainActivity2", "Background sync worker scheduled")
    }

    /**
     * Clears the retry state and shows the spinner, then chooses a path from the cache: a
     * non-empty cached list goes to the tag check, while a null or empty list triggers a full
     * fetch. For example, 20 cached items with tag "v3" lead to checkTagAndLoadData, and an empty
     * cached list is treated the same as no cache.
     */
    private fun loadQuizDataWithCache(category: String) {
        Log.d("MainActivity2", "Loading data for category: $category")

        binding.progressBar.visibility = View.VISIBLE
        binding.retryButton.visibility = View.GONE
        retryCount = 0

        val cachedData = cacheManager.getCachedQuizData(category)
        val cachedTag = cacheManager.getCachedTag(category)
        
        Log.d("MainActivity2", "Cache status - Data: ${cachedData?.size ?: 0} items, Tag: $cachedTag")

        when {
            // Both non-empty branches make the same call and differ only in the log line; a
            // missing cached tag is handled inside checkTagAndLoadData.
            !cachedData.isNullOrEmpty() && cachedTag != null -> {
                checkTagAndLoadData(category, cachedData)
            }
            !cachedData.isNullOrEmpty() && cachedTag == null -> {
                Log.d("MainActivity2", "Found legacy cache without tag, checking for updates")
                checkTagAndLoadData(category, cachedData)
            }
            else -> {
                Log.d("MainActivity2", "No cached data found, fetching fresh data")
                getDataForCategoryWithTag(category)
            }
        }
    }

    /**
     * Reads department/<category>/tag once and rereads the cached tag. Equal tags show the cache.
     * Different tags start a full fetch. A missing tag node shows the cache and refreshes it
     * quietly. A failed read shows the cache. No timeout is started here; each branch hides the
     * spinner except the fetch branch, which starts its own timeout.
     */
    private fun checkTagAndLoadData(category: String, cachedData: List<QuizModel2>) {
        Log.d("MainActivity2", "Checking tag for category: $category")

        val tagRef = FirebaseDatabase.getInstance()
            .reference.child("department").child(category).child("tag")

        tagRef.get().addOnSuccessListener { snapshot ->
                if (snapshot.exists()) {
                    val currentTag = snapshot.getValue(String::class.java)
                    val cachedTag = cacheManager.getCachedTag(category)

                    Log.d("MainActivity2", "Tag comparison - Current: $currentTag, Cached: $cachedTag")

                    // With a remote tag of "v3" and a cached tag of "v3" the cache is shown; when
                    // both are null the data is shown with a plain success message.
                    if (currentTag == cachedTag) {
                        Log.d("MainActivity2", "Tag unchanged ($currentTag), using cached data")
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
                        // A remote tag with no cached tag means the cache was written without a
                        // tag, so the data is downloaded again in order to store it with one.
                        if (cachedTag == null) {
                            Log.d("MainActivity2", "First time with tag system, downloading fresh data")
                            showToast("Downloading latest data...")
                        } else {
                            Log.d("MainActivity2", "Tag changed from $cachedTag to $currentTag, fetching fresh data")
                            showToast("New version available, updating...")
                        }
                        getDataForCategoryWithTag(category)
                    }
                } else {
                    Log.w("MainActivity2", "No tag found in Firebase, using cached data")
                    quizModelList2.clear()
                    quizModelList2.addAll(cachedData)
                    setupRecyclerView(quizModelList2)
                    binding.progressBar.visibility = View.GONE
                    showToast("Data loaded successfully")
                    // Only the cache is refreshed; the screen keeps the list that was just shown
                    // until the next load reads the new cache.
                    getDataForCategoryWithTagBackground(category)
                }
            }
            .addOnFailureListener { exception ->
                Log.e("MainActivity2", "Failed to check tag, using cached data: ${exception.message}")
                quizModelList2.clear()
                quizModelList2.addAll(cachedData)
                setupRecyclerView(quizModelList2)
                binding.progressBar.visibility = View.GONE
                showToast("Using cached data - check connection for updates")
            }
    }

    /**
     * Makes two sequential reads, first the tag and then the data node. A missing tag, or one that
     * cannot be read as a String, becomes "" and is stored with the data. If the data node is
     * absent or its read fails, the old layout is tried with that tag. If the tag read itself
     * fails, the old layout is tried with "".
     */
    private fun getDataForCategoryWithTag(category: String) {
        Log.d("MainActivity2", "Fetching data with tag for: $category")

        val tagRef = FirebaseDatabase.getInstance()
            .reference.child("department").child(category).child("tag")

        tagRef.get().addOnSuccessListener { tagSnapshot ->
                val currentTag = if (tagSnapshot.exists()) {
                    tagSnapshot.getValue(String::class.java) ?: ""
                } else ""

                Log.d("MainActivity2", "Current tag from Firebase: $currentTag")

                val dataRef = FirebaseDatabase.getInstance()
                    .reference.child("department").child(category).child("data")

                dataRef.get().addOnSuccessListener { dataSnapshot ->
                        Log.d("MainActivity2", "Firebase data fetch successful for: $category")

                        if (dataSnapshot.exists()) {
                            processNewStructureData(category, dataSnapshot, currentTag)
                        } else {
                            Log.d("MainActivity2", "No data node found, trying old structure")
                            getDataFromOldStructure(category, currentTag)
                        }
                    }
                    .addOnFailureListener { exception ->
                        Log.e("MainActivity2", "Failed to fetch data node: ${exception.message}")
                        getDataFromOldStructure(category, currentTag)
                    }
            }
            .addOnFailureListener { exception ->
                Log.e("MainActivity2", "Failed to fetch tag for category $category: ${exception.message}")
                getDataFromOldStructure(category, "")
            }

        // Posted after the reads are issued; their listeners run later on the main thread, so the
        // completion paths that call removeCallbacksAndMessages(null) cancel this timeout. Each
        // retry posts a new one.
        startProgressTimeout(category)
    }

    /**
     * Updates only the cache, with no UI changes and no failure listeners. Nothing happens if
     * either read fails or the data node is absent, and this method never tries the old layout.
     */
    private fun getDataForCategoryWithTagBackground(category: String) {
        val tagRef = FirebaseDatabase.getInstance()
            .reference.child("department").child(category).child("tag")

        tagRef.get().addOnSuccessListener { tagSnapshot ->
                val currentTag = if (tagSnapshot.exists()) {
                    tagSnapshot.getValue(String::class.java) ?: ""
                } else ""

                val dataRef = FirebaseDatabase.getInstance()
                    .reference.child("department").child(category).child("data")

                dataRef.get().addOnSuccessListener { dataSnapshot ->
                        if (dataSnapshot.exists()) {
                            processNewStructureDataBackground(category, dataSnapshot, currentTag)
                        }
                    }
            }
    }

    /**
     * Each child of the data node is deserialized into QuizModel2, and null results are skipped,
     * so 12 children with one that cannot be read give 11 saved and shown items. An empty result
     * does not fall back to the old layout. In both cases the spinner is hidden and any pending
     * timeout is cancelled.
     */
    private fun processNewStructureData(category: String, dataSnapshot: DataSnapshot, currentTag: String) {
        val quizList = mutableListOf<QuizModel2>()
        for (questionSnapshot in dataSnapshot.children) {
            val quizModel2 = questionSnapshot.getValue(QuizModel2::class.java)
            quizModel2?.let { quizList.add(it) }
        }

        if (quizList.isNotEmpty()) {
            Log.d("MainActivity2", "Received ${quizList.size} fresh items with tag: $currentTag")
            cacheManager.saveQuizDataWithTag(category, quizList, currentTag)
            quizModelList2.clear()
            quizModelList2.addAll(quizList)
            setupRecyclerView(quizModelList2)
            binding.progressBar.visibility = View.GONE

            if (currentTag.isNotEmpty()) {
                showToast("Data updated to version $currentTag")
            } else {
                showToast("Data loaded successfully")
            }
        } else {
            // If an earlier list is still in quizModelList2 it stays visible and only the toast
            // appears.
            handleEmptyData("No questions available for this category")
        }
        binding.progressBar.visibility = View.GONE
        progressHandler.removeCallbacksAndMessages(null)
    }

    private fun processNewStructureDataBackground(category: String, dataSnapshot: DataSnapshot, currentTag: String) {
        val quizList = mutableListOf<QuizModel2>()
        for (questionSnapshot in dataSnapshot.children) {
            val quizModel2 = questionSnapshot.getValue(QuizModel2::class.java)
            quizModel2?.let { quizList.add(it) }
        }

        if (quizList.isNotEmpty()) {
            cacheManager.saveQuizDataWithTag(category, quizList, currentTag)
            Log.d("MainActivity2", "Background update completed for $category")
        }
    }

    /**
     * Reads the whole department/<category> node and treats each child other than "tag" and "data"
     * as a question; children tag, q1 and q2 give two questions. The list is saved with the tag
     * that was passed in, which may be "". A failed read goes to handleDataFetchFailure, which
     * also hides the spinner.
     */
    private fun getDataFromOldStructure(category: String, currentTag: String) {
        Log.d("MainActivity2", "Using old structure for category: $category")

        val dataRef = FirebaseDatabase.getInstance()
            .reference.child("department").child(category)

        dataRef.get().addOnSuccessListener { dataSnapshot ->
                Log.d("MainActivity2", "Old structure data fetch successful for: $category")

                if (dataSnapshot.exists()) {
                    val quizList = mutableListOf<QuizModel2>()
                    for (questionSnapshot in dataSnapshot.children) {
                        // The tag string and the nested data node would not deserialize as single
                        // questions, so they are excluded.
                        if (questionSnapshot.key != "tag" && questionSnapshot.key != "data") {
                            val quizModel2 = questionSnapshot.getValue(QuizModel2::class.java)
                            quizModel2?.let { quizList.add(it) }
                        }
                    }

                    if (quizList.isNotEmpty()) {
                        Log.d("MainActivity2", "Received ${quizList.size} fresh items via old structure")
                        cacheManager.saveQuizDataWithTag(category, quizList, currentTag)
                        quizModelList2.clear()
                        quizModelList2.addAll(quizList)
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
            }
            .addOnFailureListener { exception ->
                handleDataFetchFailure(category, exception)
            }
    }

    /**
     * Tries three fallbacks in order: cached data, then a delayed retry, then giving up. With no
     * cache, the first three failures schedule retries 3 seconds apart, with retryCount going 1,
     * 2, 3. The fourth failure shows the retry button and the empty state.
     */
    private fun handleDataFetchFailure(category: String, exception: Exception) {
        Log.e("MainActivity2", "Failed to fetch data for category $category: ${exception.message}")

        val cachedData = cacheManager.getCachedQuizData(category)
        if (!cachedData.isNullOrEmpty()) {
            quizModelList2.clear()
            quizModelList2.addAll(cachedData)
            setupRecyclerView(quizModelList2)
            showToast("Using cached data - check connection for updates")
        } else if (retryCount < maxRetries) {
            retryCount++
            showToast("Connection failed. Retrying... ($retryCount/$maxRetries)")

            // retryHandler, not progressHandler, because
            // progressHandler.removeCallbacksAndMessages(null) runs right after this block and
            // would otherwise cancel the pending retry at once. onDestroy cancels it.
            retryHandler.postDelayed({
                // The spinner is shown again before the fetch, and getDataForCategoryWithTag
                // starts a fresh 30-second timeout for this attempt.
                binding.progressBar.visibility = View.VISIBLE
                getDataForCategoryWithTag(category)
            }, 3000)
        } else {
            showToast("Failed to load data. Please check your internet connection.")
            binding.retryButton.visibility = View.VISIBLE
            handleEmptyData("Unable to load data. Please check your connection.")
        }

        // The spinner is hidden while a delayed retry is pending; the retry shows it again, so
        // its own timeout can act.
        binding.progressBar.visibility = View.GONE
        progressHandler.removeCallbacksAndMessages(null)
    }

    /**
     * Goes back through the cache-first path, which resets retryCount to 0 and so allows three
     * more automatic retries.
     */
    private fun retryLoadData() {
        binding.retryButton.visibility = View.GONE
        loadQuizDataWithCache("study mode")
    }

    /**
     * Builds a new layout manager, adapter and animator on each call. An empty list shows the
     * empty state and returns early, leaving any earlier adapter in place. Existing scroll
     * listeners are cleared first so that repeated calls do not stack them.
     */
    private fun setupRecyclerView(quizList: List<QuizModel2>) {
        if (quizList.isEmpty()) {
            Log.w("MainActivity2", "setupRecyclerView called with empty list")
            handleEmptyData("No questions to display")
            return
        }

        Log.d("MainActivity2", "Setting up RecyclerView with ${quizList.size} items")

        val recyclerView = binding.recyclerView
        recyclerView.layoutManager = LinearLayoutManager(this)

        val quizAdapter = QuizAdapter(quizList)
        recyclerView.adapter = quizAdapter
        val itemAnimator = DefaultItemAnimator().apply {
            addDuration = 300
            removeDuration = 300
        }
        recyclerView.itemAnimator = itemAnimator

        recyclerView.clearOnScrollListeners()
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()
                // Only downward scrolls (dy > 0) that move past the stored position update it, so
                // the value never decreases.
                if (dy > 0 && firstVisibleItemPosition > lastScrolledPosition) {
                    lastScrolledPosition = firstVisibleItemPosition

                }
            }
        })

        binding.emptyState.visibility = View.GONE
        binding.recyclerView.visibility = View.VISIBLE
    }

    /**
     * The toast always appears, but the empty state and retry button replace the list only when
     * nothing is loaded, so a list already on screen stays visible.
     */
    private fun handleEmptyData(message: String) {
        Log.w("MainActivity2", "Handling empty data: $message")

        showToast(message)

        if (quizModelList2.isEmpty()) {
            binding.recyclerView.visibility = View.GONE
            binding.emptyState.visibility = View.VISIBLE
            binding.retryButton.visibility = View.VISIBLE
        }
    }

    /**
     * After 30000 ms this acts only if the spinner is still visible, so a load that already hid
     * the spinner makes it do nothing even when it was not cancelled. The Firebase reads are not
     * stopped, so a late result can still fill the list.
     */
    private fun startProgressTimeout(category: String) {
        progressHandler.postDelayed({
            if (binding.progressBar.visibility == View.VISIBLE) {
                Log.w("MainActivity2", "Progress timeout for category: $category")
                showToast("Taking too long. Check internet connection.")
                binding.progressBar.visibility = View.GONE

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
        // Pending timeouts and retries are dropped so they cannot touch views after the activity
        // is gone.
        progressHandler.removeCallbacksAndMessages(null)
        retryHandler.removeCallbacksAndMessages(null)
    }
}
