/*
 * Shows the quiz list for the "old files mock exam" category. It prefers a locally cached copy and
 * refreshes it from Firebase Realtime Database when the remote version tag differs from the cached
 * one. Loading starts in loadQuizDataWithCache: cached data goes through checkTagAndLoadData, and
 * otherwise getDataForCategoryWithTag reads department/<category>/tag, then data, falling back to
 * the category node's other children. Every foreground path that ends with items refills the
 * shared quizModelList and hands it to setupRecyclerView. handleEmptyData, a 30-second progress
 * timeout and up to three delayed retries cover empty or failed fetches, and onCreate also
 * schedules a unique daily WorkManager sync job.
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
import com.lorviro.bestans.databinding.ActivityOldFilesMockExamBinding
import java.util.concurrent.TimeUnit

/**
 * The activity owns all loading state itself, so the methods below must run on the main thread,
 * where Firebase task listeners and both Handlers deliver their callbacks.
 */
class OldFilesMockExamActivity : AppCompatActivity() {

    private lateinit var binding: ActivityOldFilesMockExamBinding
    private lateinit var cacheManager: QuizModelCacheManager

    /**
     * Counts automatic retries since the last call to loadQuizDataWithCache. The retries go
     * through getDataForCategoryWithTag, which does not reset this counter, so it keeps rising
     * until maxRetries is reached.
     */
    private var retryCount = 0
    /**
     * The items currently on screen. Every display path clears and refills this list rather than
     * replacing it, and handleEmptyData and the timeout read its emptiness to decide whether to
     * show the empty state or the retry button.
     */
    private val quizModelList: MutableList<QuizModel> = mutableListOf()
    /**
     * Holds only the 30-second progress timeout, so that removeCallbacksAndMessages(null) on it
     * cancels the timeout without touching a pending retry.
     */
    private val progressHandler = Handler(Looper.getMainLooper())
    private val retryHandler = Handler(Looper.getMainLooper())
    private val maxRetries = 3

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityOldFilesMockExamBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Initialize cache manager
        cacheManager = QuizModelCacheManager(this)

        // Setup background sync
        setupBackgroundSync()

        // Setup click listeners
        binding.backIcon.setOnClickListener {
            // Starts MainActivity explicitly instead of relying on the back stack, and finishes
            // this screen so it is not left underneath.
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }

        binding.retryButton.setOnClickListener {
            retryLoadData()
        }

        // The category string doubles as the Firebase child key under department and as the cache
        // key, so it must match exactly in retryLoadData too.
        loadQuizDataWithCache("old files mock exam")
    }

    /**
     * Requires a connected network and repeats every 24 hours, with a 60-minute flex window.
     * WorkManager may therefore run the job anywhere in the last hour of each period.
     */
    private fun setupBackgroundSync() {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        val backgroundSyncWork = PeriodicWorkRequest.Builder(
            QuizModelSyncWorker::class.java,
            24,
            TimeUnit.HOURS,
            60,
            TimeUnit.MINUTES
        )
            .setConstraints(constraints)
            .build()

        // KEEP leaves an already enqueued job with this unique name untouched, so opening the
        // activity again does not restart the 24-hour schedule.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            "quizmodel_sync_work",
            ExistingPeriodicWorkPolicy.KEEP,
            backgroundSyncWork
        )

        Log.d("OldFilesMockExamActivity", "Background sync worker scheduled")
    }

    /**
     * Resets the screen to a loading state and picks a path from the cache. A cached list that is
     * null or empty counts as no cache and forces a network fetch.
     */
    private fun loadQuizDataWithCache(category: String) {
        Log.d("OldFilesMockExamActivity", "Loading data for category: $category")
        binding.progressBar.visibility = View.VISIBLE
        binding.retryButton.visibility = View.GONE
        retryCount = 0

        val cachedData = cacheManager.getCachedQuizData(category)
        val cachedTag = cacheManager.getCachedTag(category)

        Log.d("OldFilesMockExamActivity", "Cache status - Data: ${cachedData?.size ?: 0} items, Tag: $cachedTag")

        // Both non-empty branches make the same call. A missing tag only changes the log line, and
        // checkTagAndLoadData treats a null cached tag as a version mismatch unless the remote tag
        // also reads as null.
        if (cachedData != null && cachedData.isNotEmpty() && cachedTag != null) {
            checkTagAndLoadData(category, cachedData)
        } else if (cachedData != null && cachedData.isNotEmpty() && cachedTag == null) {
            Log.d("OldFilesMockExamActivity", "Found legacy cache without tag, checking for updates")
            checkTagAndLoadData(category, cachedData)
        } else {
            Log.d("OldFilesMockExamActivity", "No cached data found, fetching fresh data")
            getDataForCategoryWithTag(category)
        }
    }

    /**
     * Displays the cache unless the remote tag proves it stale. For example, cached tag "v2"
     * against remote "v3" triggers a full refetch, while equal tags show the cache with no data
     * download.
     */
    private fun checkTagAndLoadData(category: String, cachedData: List<QuizModel>) {
        Log.d("OldFilesMockExamActivity", "Checking tag for category: $category")

        FirebaseDatabase.getInstance().reference
            .child("department")
            .child(category)
            .child("tag")
            .get()
            .addOnSuccessListener { tagSnapshot ->
                if (tagSnapshot.exists()) {
                    val currentTag = tagSnapshot.getValue(String::class.java)
                    // Reads the tag again from the cache manager rather than taking it as a
                    // parameter, so the comparison uses whatever is stored at the moment the
                    // response arrives.
                    val cachedTag = cacheManager.getCachedTag(category)

                    Log.d("OldFilesMockExamActivity", "Tag comparison - Current: $currentTag, Cached: $cachedTag")

                    if (currentTag == cachedTag) {
                        Log.d("OldFilesMockExamActivity", "Tag unchanged ($currentTag), using cached data")
                        quizModelList.clear()
                        quizModelList.addAll(cachedData)
                        setupRecyclerView(quizModelList)
                        binding.progressBar.visibility = View.GONE
                        // Reached only when both tags are null, which the loader's legacy branch
                        // can produce; the user then sees a plain success message instead of the
                        // "no updates" one.
                        if (cachedTag == null) {
                            showToast("Data loaded successfully")
                        } else {
                            showToast("Using cached data - no updates available")
                        }
                    } else {
                        if (cachedTag == null) {
                            Log.d("OldFilesMockExamActivity", "First time with tag system, downloading fresh data")
                            showToast("Downloading latest data...")
                        } else {
                            Log.d("OldFilesMockExamActivity", "Tag changed from $cachedTag to $currentTag, fetching fresh data")
                            showToast("New version available, updating...")
                        }
                        // The cached items are not shown while this refetch runs, so the screen
                        // stays on the progress bar until the new data or a fallback arrives.
                        getDataForCategoryWithTag(category)
                    }
                } else {
                    // With no remote tag there is nothing to compare, so the cache is shown at
                    // once and a silent refetch then updates only the stored copy. The new items
                    // appear on the next load.
                    Log.w("OldFilesMockExamActivity", "No tag found in Firebase, using cached data")
                    quizModelList.clear()
                    quizModelList.addAll(cachedData)
                    setupRecyclerView(quizModelList)
                    binding.progressBar.visibility = View.GONE
                    showToast("Data loaded successfully")
                    getDataForCategoryWithTagBackground(category)
                }
            }
            .addOnFailureListener { exception ->
                Log.e("OldFilesMockExamActivity", "Failed to check tag, using cached data: ${exception.message}")
                quizModelList.clear()
                quizModelList.addAll(cachedData)
                setupRecyclerView(quizModelList)
                binding.progressBar.visibility = View.GONE
                showToast("Using cached data - check connection for updates")
            }
    }

    /**
     * Chains two reads, tag first and then data, so that the saved items are stamped with the tag
     * that was current when they were fetched. A missing tag becomes "", and a missing or failed
     * data node falls back to getDataFromOldStructure.
     */
    private fun getDataForCategoryWithTag(category: String) {
        Log.d("OldFilesMockExamActivity", "Fetching data with tag for: $category")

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

                Log.d("OldFilesMockExamActivity", "Current tag from Firebase: $currentTag")

                FirebaseDatabase.getInstance().reference
                    .child("department")
                    .child(category)
                    .child("data")
                    .get()
                    .addOnSuccessListener { dataSnapshot ->
                        Log.d("OldFilesMockExamActivity", "Firebase data fetch successful for: $category")
                        if (dataSnapshot.exists()) {
                            processNewStructureData(category, dataSnapshot, currentTag)
                        } else {
                            Log.d("OldFilesMockExamActivity", "No data node found, trying old structure")
                            getDataFromOldStructure(category, currentTag)
                        }
                    }
                    .addOnFailureListener { dataException ->
                        Log.e("OldFilesMockExamActivity", "Failed to fetch data node: ${dataException.message}")
                        getDataFromOldStructure(category, currentTag)
                    }
            }
            .addOnFailureListener { exception ->
                Log.e("OldFilesMockExamActivity", "Failed to fetch tag for category $category: ${exception.message}")
                // A failed tag read skips the data node and goes straight to the old layout,
                // stamping any result with an empty tag.
                getDataFromOldStructure(category, "")
            }

        // Posted synchronously, before either Firebase callback can run. Each call, including each
        // automatic retry, posts another 30-second timeout, and all of them are cleared by the
        // processing methods.
        startProgressTimeout(category)
    }

    /**
     * Repeats the tag-then-data chain of getDataForCategoryWithTag, but without a fallback, UI
     * updates or failure handling. It only refreshes the stored cache.
     */
    private fun getDataForCategoryWithTagBackground(category: String) {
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
                            processNewStructureDataBackground(category, dataSnapshot, currentTag)
                        }
                    }
            }
    }

    /**
     * Children that deserialize to null are dropped. If nothing remains, the list on screen is
     * left as it was, and handleEmptyData shows the empty state only when that list is empty.
     */
    private fun processNewStructureData(category: String, dataSnapshot: DataSnapshot, currentTag: String) {
        val newQuizModels: MutableList<QuizModel> = mutableListOf()

        for (snapshot in dataSnapshot.children) {
            val quizModel = snapshot.getValue(QuizModel::class.java)
            quizModel?.let { newQuizModels.add(it) }
        }

        if (newQuizModels.isNotEmpty()) {
            Log.d("OldFilesMockExamActivity", "Received ${newQuizModels.size} fresh items with tag: $currentTag")
            // Saving before display means that a later load finds this tag in the cache and can
            // skip the download when the remote tag has not changed.
            cacheManager.saveQuizDataWithTag(category, newQuizModels, currentTag)

            quizModelList.clear()
            quizModelList.addAll(newQuizModels)
            setupRecyclerView(quizModelList)
            binding.progressBar.visibility = View.GONE

            if (currentTag.isNotEmpty()) {
                showToast("Data updated to version $currentTag")
            } else {
                showToast("Data loaded successfully")
            }
        } else {
            handleEmptyData("No questions available for this category")
        }

        binding.progressBar.visibility = View.GONE
        // Cancels this fetch's pending progress timeout now that a result has been handled,
        // whether or not any items were found.
        progressHandler.removeCallbacksAndMessages(null)
    }

    /**
     * Saves only a non-empty result, so an empty data node never overwrites a good cache.
     */
    private fun processNewStructureDataBackground(category: String, dataSnapshot: DataSnapshot, currentTag: String) {
        val newQuizModels: MutableList<QuizModel> = mutableListOf()

        for (snapshot in dataSnapshot.children) {
            val quizModel = snapshot.getValue(QuizModel::class.java)
            quizModel?.let { newQuizModels.add(it) }
        }

        if (newQuizModels.isNotEmpty()) {
            cacheManager.saveQuizDataWithTag(category, newQuizModels, currentTag)
            Log.d("OldFilesMockExamActivity", "Background update completed for $category")
        }
    }

    /**
     * Reads the whole category node and treats every child except "tag" and "data" as a QuizModel.
     * This serves categories whose questions sit directly under the category key.
     */
    private fun getDataFromOldStructure(category: String, currentTag: String) {
        Log.d("OldFilesMockExamActivity", "Using old structure for category: $category")

        FirebaseDatabase.getInstance().reference
            .child("department")
            .child(category)
            .get()
            .addOnSuccessListener { snapshot ->
                Log.d("OldFilesMockExamActivity", "Old structure data fetch successful for: $category")
                if (snapshot.exists()) {
                    val newQuizModels: MutableList<QuizModel> = mutableListOf()

                    for (snap in snapshot.children) {
                        if (snap.key != "tag" && snap.key != "data") {
                            val quizModel = snap.getValue(QuizModel::class.java)
                            quizModel?.let { newQuizModels.add(it) }
                        }
                    }

                    if (newQuizModels.isNotEmpty()) {
                        Log.d("OldFilesMockExamActivity", "Received ${newQuizModels.size} fresh items via old structure")
                        // Stores the result under the tag passed in, which may be "". An empty
                        // stored tag will not equal a later non-empty remote tag, so the next load
                        // refetches.
                        cacheManager.saveQuizDataWithTag(category, newQuizModels, currentTag)
                        quizModelList.clear()
                        quizModelList.addAll(newQuizModels)
                        setupRecyclerView(quizModelList)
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
     * Falls back to any cache without touching retryCount. With no cache, it retries after 3
     * seconds while retryCount is below 3. For example, the first failure raises the count to 1
     * and shows "(1/3)", and the fourth failure gives up and shows the retry button.
     */
    private fun handleDataFetchFailure(category: String, exception: Exception) {
        Log.e("OldFilesMockExamActivity", "Failed to fetch data for category $category: ${exception.message}")

        val cachedData = cacheManager.getCachedQuizData(category)
        if (cachedData != null && cachedData.isNotEmpty()) {
            quizModelList.clear()
            quizModelList.addAll(cachedData)
            setupRecyclerView(quizModelList)
            showToast("Using cached data - check connection for updates")
        } else {
            if (retryCount < maxRetries) {
                retryCount++
                showToast("Connection failed. Retrying... ($retryCount/$maxRetries)")
                // Posted on retryHandler, so removeCallbacksAndMessages on progressHandler
                // does not cancel this retry; onDestroy does. With maxRetries = 3 it
                // re-runs the fetch at most three times, 3 seconds apart.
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
        // Runs even while a retry is pending. The retry shows the bar again, so the retry's
        // timeout can act.
        binding.progressBar.visibility = View.GONE
        progressHandler.removeCallbacksAndMessages(null)
    }

    /**
     * Runs the full cache-first load again, which also resets retryCount to 0, so a manual retry
     * gets a fresh set of three automatic retries.
     */
    private fun retryLoadData() {
        binding.retryButton.visibility = View.GONE
        loadQuizDataWithCache("old files mock exam")
    }

    /**
     * An empty list is redirected to handleEmptyData instead of installing an empty adapter. Each
     * call builds a new layout manager and a new adapter over the activity's own list object.
     */
    private fun setupRecyclerView(quizModelList: List<QuizModel>) {
        if (quizModelList.isEmpty()) {
            Log.w("OldFilesMockExamActivity", "No items to display")
            handleEmptyData("No questions to display. Please check your connection.")
            return
        }

        Log.d("OldFilesMockExamActivity", "Setting up RecyclerView with ${quizModelList.size} items")
        binding.progressBar.visibility = View.GONE
        binding.recyclerView.layoutManager = LinearLayoutManager(this)
        binding.recyclerView.adapter = QuizListAdapter(quizModelList)
        binding.emptyState.visibility = View.GONE
        binding.recyclerView.visibility = View.VISIBLE
    }

    /**
     * The toast always appears. The empty state and retry button are shown only when nothing is
     * displayed, so a failed refresh over visible items just reports the message.
     */
    private fun handleEmptyData(message: String) {
        Log.w("OldFilesMockExamActivity", "Handling empty data: $message")
        showToast(message)
        if (quizModelList.isEmpty()) {
            binding.recyclerView.visibility = View.GONE
            binding.emptyState.visibility = View.VISIBLE
            binding.retryButton.visibility = View.VISIBLE
        }
    }

    /**
     * Acts only if the progress bar is still visible after 30 seconds, which means no result or
     * failure handler has hidden it. The retry button is shown only when the list is empty.
     */
    private fun startProgressTimeout(category: String) {
        progressHandler.postDelayed({
            if (binding.progressBar.visibility == View.VISIBLE) {
                Log.w("OldFilesMockExamActivity", "Progress timeout for category: $category")
                showToast("Taking too long. Check internet connection.")
                binding.progressBar.visibility = View.GONE
                if (quizModelList.isEmpty()) {
                    binding.retryButton.visibility = View.VISIBLE
                }
            }
        }, 30000)
    }

    /**
     * Uses the activity as the context and the short duration for every message on this screen.
     */
    private fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops pending timeouts and retries so they do not touch views after destruction.
        progressHandler.removeCallbacksAndMessages(null)
        retryHandler.removeCallbacksAndMessages(null)
    }
}
