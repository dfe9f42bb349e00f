/*
 * Shows the quiz items for the "recall study" category from Firebase Realtime Database and keeps a
 * local copy through QuizCacheManager, using a version tag stored beside the data to decide
 * whether that copy is still current. onCreate schedules a daily sync worker and then starts
 * loadQuizDataWithCache. If the cache holds items, checkTagAndLoadData compares the remote tag
 * with the cached one. Otherwise getDataForCategoryWithTag reads the tag and then the "data" node,
 * and falls back to getDataFromOldStructure. Every loaded list ends up in quizModelList2 and is
 * drawn by setupRecyclerView. Failures go through handleDataFetchFailure, which uses the cache,
 * schedules a retry or shows the empty state.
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
import com.lorviro.bestans.databinding.ActivityRecallsStudyBinding
import java.util.concurrent.TimeUnit

class RecallsStudyActivity : AppCompatActivity() {

    /**
     * Holds the list on screen, and setupRecyclerView passes this same instance to QuizAdapter. It
     * is only cleared and refilled when a non-empty list arrives, so a failed or empty refresh
     * leaves the previous items in place.
     */
    private val quizModelList2 = ArrayList<QuizModel2>()
    private lateinit var binding: ActivityRecallsStudyBinding
    /**
     * Highest first-visible position reached while scrolling down. It never decreases and is not
     * reset when a new list is set up.
     */
    private var lastScrolledPosition: Int = 0
    private lateinit var cacheManager: QuizCacheManager
    /**
     * Holds only the 30-second progress timeout. Each fetch outcome clears it with a null token,
     * which removes every pending timeout at once.
     */
    private val progressHandler = Handler(Looper.getMainLooper())
    private val retryHandler = Handler(Looper.getMainLooper())
    /**
     * Reset to 0 only in loadQuizDataWithCache, so automatic retries build on one count. The first
     * failure sets it to 1, the fourth failure finds 3 < 3 false and gives up, which makes four
     * attempts in all.
     */
    private var retryCount = 0
    private val maxRetries = 3

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This sets the night mode for the whole app, not only this screen.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)

        binding = ActivityRecallsStudyBinding.inflate(layoutInflater)
        setContentView(binding.root)

        cacheManager = QuizCacheManager(this)

        setupBackgroundSync()

        // Starts MainActivity and finishes this screen instead of returning to whatever is below
        // it on the back stack.
        binding.backIcon.setOnClickListener {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }

        binding.retryButton.setOnClickListener {
            retryLoadData()
        }

        // This literal is used as a database path segment under "department" and as the cache key.
        // retryLoadData repeats it, so the two must stay equal.
        loadQuizDataWithCache("recall study")
    }

    private fun setupBackgroundSync() {
        // The sync worker runs only while a network connection is available.
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        // A 24-hour period with a 60-minute flex window, so each run falls within the last hour of
        // its period.
        val syncWork = PeriodicWorkRequestBuilder<QuizSyncWorker>(
            24, TimeUnit.HOURS,
            60, TimeUnit.MINUTES
        ).setConstraints(constraints).build()

        // With KEEP, an existing work named "quiz_sync_work" is left as it is and this request is
        // dropped. Calling this on every onCreate therefore does not restart the schedule, and
        // changes made here do not reach an existing schedule.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            "quiz_sync_work",
            ExistingPeriodicWorkPolicy.KEEP,
            syncWork
        )

        Log.d("RecallsStudyActivity", "Background sync worker scheduled")
    }

    private fun loadQuizDataWithCache(category: String) {
        Log.d("RecallsStudyActivity", "Loading data for category: $category")

        binding.progressBar.visibility = View.VISIBLE
        binding.retryButton.visibility = View.GONE
        // Resetting here gives both the first load and the retry button a fresh set of three
        // automatic retries.
        retryCount = 0

        val cachedData = cacheManager.getCachedQuizData(category)
        val cachedTag = cacheManager.getCachedTag(category)

        Log.d("RecallsStudyActivity", "Cache status - Data: ${cachedData?.size ?: 0} items, Tag: $cachedTag")

        // Both cache-hit branches call the same method, which tells the null-tag case apart by
        // itself. For example, 20 cached items with a null tag take the second branch, while an
        // empty cached list fetches fresh data.
        if (cachedData != null && cachedData.isNotEmpty() && cachedTag != null) {
            checkTagAndLoadData(category, cachedData)
        } else if (cachedData != null && cachedData.isNotEmpty() && cachedTag == null) {
            Log.d("RecallsStudyActivity", "Found legacy cache without tag, checking for updates")
            checkTagAndLoadData(category, cachedData)
        } else {
            Log.d("RecallsStudyActivity", "No cached data found, fetching fresh data")
            getDataForCategoryWithTag(category)
        }
    }

    /**
     * Reads department/<category>/tag. It shows the cached list when the tags match, when no
     * remote tag exists, or when the read fails, and starts a full fetch otherwise.
     */
    private fun checkTagAndLoadData(category: String, cachedData: List<QuizModel2>) {
        Log.d("RecallsStudyActivity", "Checking tag for category: $category")

        val tagRef = FirebaseDatabase.getInstance().getReference()
            .child("department")
            .child(category)
            .child("tag")

        tagRef.get().addOnSuccessListener { tagSnapshot ->
            if (tagSnapshot.exists()) {
                val currentTag = tagSnapshot.getValue(String::class.java)
                // The tag is read again from the cache here rather than passed in by the caller.
                val cachedTag = cacheManager.getCachedTag(category)

                Log.d("RecallsStudyActivity", "Tag comparison - Current: $currentTag, Cached: $cachedTag")

                // For example, with cached "v3" and remote "v3" the cached list is shown. With
                // remote "v4" a full fetch follows, and the progress bar stays visible from
                // loadQuizDataWithCache.
                if (currentTag == cachedTag) {
                    Log.d("RecallsStudyActivity", "Tag unchanged ($currentTag), using cached data")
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
                        Log.d("RecallsStudyActivity", "First time with tag system, downloading fresh data")
                        showToast("Downloading latest data...")
                    } else {
                        Log.d("RecallsStudyActivity", "Tag changed from $cachedTag to $currentTag, fetching fresh data")
                        showToast("New version available, updating...")
                    }
                    getDataForCategoryWithTag(category)
                }
            } else {
                Log.w("RecallsStudyActivity", "No tag found in Firebase, using cached data")
                quizModelList2.clear()
                quizModelList2.addAll(cachedData)
                setupRecyclerView(quizModelList2)
                binding.progressBar.visibility = View.GONE
                showToast("Data loaded successfully")

                // The cached list is shown at once. This refresh only rewrites the cache and never
                // touches the screen, so its result appears on the next load.
                getDataForCategoryWithTagBackground(category)
            }
        }.addOnFailureListener { e ->
            Log.e("RecallsStudyActivity", "Failed to check tag, using cached data: ${e.message}")
            // Unlike the missing-tag branch, a failed tag read starts no refresh.
            quizModelList2.clear()
            quizModelList2.addAll(cachedData)
            setupRecyclerView(quizModelList2)
            binding.progressBar.visibility = View.GONE
            showToast("Using cached data - check connection for updates")
        }
    }

    /**
     * Reads the tag first so it can be saved with the data and compared on the next load. A
     * missing tag becomes "", and a later remote tag such as "v1" then differs and forces a
     * refetch. A missing or unreadable "data" node falls back to the old layout with this tag, and
     * a failed tag read falls back with "".
     */
    private fun getDataForCategoryWithTag(category: String) {
        Log.d("RecallsStudyActivity", "Fetching data with tag for: $category")

        val tagRef = FirebaseDatabase.getInstance().getReference()
            .child("department")
            .child(category)
            .child("tag")

        tagRef.get().addOnSuccessListener { tagSnapshot ->
            val currentTag = if (tagSnapshot.exists()) {
                tagSnapshot.getValue(String::class.java) ?: ""
            } else ""

            Log.d("RecallsStudyActivity", "Current tag from Firebase: $currentTag")

            val dataRef = FirebaseDatabase.getInstance().getReference()
                .child("department")
                .child(category)
                .child("data")

            dataRef.get().addOnSuccessListener { dataSnapshot ->
                Log.d("RecallsStudyActivity", "Firebase data fetch successful for: $category")
                if (dataSnapshot.exists()) {
                    processNewStructureData(category, dataSnapshot, currentTag)
                } else {
                    Log.d("RecallsStudyActivity", "No data node found, trying old structure")
                    getDataFromOldStructure(category, currentTag)
                }
            }.addOnFailureListener { exception ->
                Log.e("RecallsStudyActivity", "Failed to fetch data node: ${exception.message}")
                getDataFromOldStructure(category, currentTag)
            }

        }.addOnFailureListener { e ->
            Log.e("RecallsStudyActivity", "Failed to fetch tag for category $category: ${e.message}")
            getDataFromOldStructure(category, "")
        }

        // Posted as soon as the listeners are attached, before any result arrives. Every call,
        // retries included, posts another timeout, and a fetch outcome removes them all together.
        startProgressTimeout(category)
    }

    /**
     * A silent variant with no progress bar, toasts, timeout, fallback or failure handling. It
     * writes the cache only when the data node yields at least one parsable item.
     */
    private fun getDataForCategoryWithTagBackground(category: String) {
        val tagRef = FirebaseDatabase.getInstance().getReference()
            .child("department")
            .child(category)
            .child("tag")

        tagRef.get().addOnSuccessListener { tagSnapshot ->
            val currentTag = if (tagSnapshot.exists()) {
                tagSnapshot.getValue(String::class.java) ?: ""
            } else ""

            val dataRef = FirebaseDatabase.getInstance().getReference()
                .child("department")
                .child(category)
                .child("data")

            dataRef.get().addOnSuccessListener { dataSnapshot ->
                if (dataSnapshot.exists()) {
                    processNewStructureDataBackground(category, dataSnapshot, currentTag)
                }
            }
        }
    }

    /**
     * Each child of the data node is converted to QuizModel2, and children whose conversion
     * returns null are skipped.
     */
    private fun processNewStructureData(category: String, dataSnapshot: DataSnapshot, currentTag: String) {
        val newQuizList = ArrayList<QuizModel2>()

        for (snapshot in dataSnapshot.children) {
            val quizData = snapshot.getValue(QuizModel2::class.java)
            quizData?.let { newQuizList.add(it) }
        }

        if (newQuizList.isNotEmpty()) {
            Log.d("RecallsStudyActivity", "Received ${newQuizList.size} fresh items with tag: $currentTag")
            // The cache is written together with the tag before the screen is updated, so the next
            // launch compares against this tag.
            cacheManager.saveQuizDataWithTag(category, newQuizList, currentTag)

            quizModelList2.clear()
            quizModelList2.addAll(newQuizList)
            setupRecyclerView(quizModelList2)
            binding.progressBar.visibility = View.GONE

            if (currentTag.isNotEmpty()) {
                showToast("Data updated to version $currentTag")
            } else {
                showToast("Data loaded successfully")
            }
        } else {
            // An empty result leaves both the cache and quizModelList2 untouched.
            handleEmptyData("No questions available for this category")
        }

        // Runs for both outcomes and cancels the pending timeout, so it cannot later show "Taking
        // too long".
        binding.progressBar.visibility = View.GONE
        progressHandler.removeCallbacksAndMessages(null)
    }

    private fun processNewStructureDataBackground(category: String, dataSnapshot: DataSnapshot, currentTag: String) {
        val newQuizList = ArrayList<QuizModel2>()

        for (snapshot in dataSnapshot.children) {
            val quizData = snapshot.getValue(QuizModel2::class.java)
            quizData?.let { newQuizList.add(it) }
        }

        if (newQuizList.isNotEmpty()) {
            cacheManager.saveQuizDataWithTag(category, newQuizList, currentTag)
            Log.d("RecallsStudyActivity", "Background update completed for $category")
        }
    }

    /**
     * Reads the older layout, where items are direct children of department/<category>. It stores
     * them with whatever tag the caller passes in.
     */
    private fun getDataFromOldStructure(category: String, currentTag: String) {
        Log.d("RecallsStudyActivity", "Using old structure for category: $category")

        val oldRef = FirebaseDatabase.getInstance().getReference()
            .child("department")
            .child(category)

        oldRef.get().addOnSuccessListener { dataSnapshot ->
            Log.d("RecallsStudyActivity", "Old structure data fetch successful for: $category")
            if (dataSnapshot.exists()) {
                val newQuizList = ArrayList<QuizModel2>()

                for (snapshot in dataSnapshot.children) {
                    // This runs when the "data" node was missing or its read failed. Skipping
                    // "tag" and "data" keeps those nodes from being parsed as quiz items.
                    if (snapshot.key != "tag" && snapshot.key != "data") {
                        val quizData = snapshot.getValue(QuizModel2::class.java)
                        quizData?.let { newQuizList.add(it) }
                    }
                }

                if (newQuizList.isNotEmpty()) {
                    Log.d("RecallsStudyActivity", "Received ${newQuizList.size} fresh items via old structure")
                    cacheManager.saveQuizDataWithTag(category, newQuizList, currentTag)

                    quizModelList2.clear()
                    quizModelList2.addAll(newQuizList)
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
     * Only a failed read of the old layout reaches here. It prefers cached items and otherwise
     * retries up to maxRetries times, 3 seconds apart, before showing the retry button.
     */
    private fun handleDataFetchFailure(category: String, exception: Exception) {
        Log.e("RecallsStudyActivity", "Failed to fetch data for category $category: ${exception.message}")

        val cachedData = cacheManager.getCachedQuizData(category)
        if (cachedData != null && cachedData.isNotEmpty()) {
            quizModelList2.clear()
            quizModelList2.addAll(cachedData)
            setupRecyclerView(quizModelList2)
            // Falling back to the cache leaves retryCount unchanged and schedules no retry.
            showToast("Using cached data - check connection for updates")
        } else {
            if (retryCount < maxRetries) {
                retryCount++
                showToast("Connection failed. Retrying... ($retryCount/$maxRetries)")

                // This uses retryHandler, so clearing progressHandler does not cancel a pending
                // retry; onDestroy does.
                retryHandler.postDelayed({
                    // The progress bar is shown again because the lines after postDelayed hid it
                    // right after scheduling.
                    binding.progressBar.visibility = View.VISIBLE
                    getDataForCategoryWithTag(category)
                }, 3000)
            } else {
                showToast("Failed to load data. Please check your internet connection.")
                binding.retryButton.visibility = View.VISIBLE
                handleEmptyData("Unable to load data. Please check your connection.")
            }
        }

        // This runs after a retry is posted, so the bar stays hidden during the 3-second wait and
        // the old timeout is cleared.
        binding.progressBar.visibility = View.GONE
        progressHandler.removeCallbacksAndMessages(null)
    }

    private fun retryLoadData() {
        binding.retryButton.visibility = View.GONE
        // Goes through the full load path again, including the cache check and the reset of
        // retryCount.
        loadQuizDataWithCache("recall study")
    }

    /**
     * Builds a new layout manager and adapter on every call instead of updating the existing
     * adapter, so the scroll position starts at the top. An empty list is sent to handleEmptyData
     * instead.
     */
    private fun setupRecyclerView(quizList: List<QuizModel2>) {
        if (quizList.isEmpty()) {
            Log.w("RecallsStudyActivity", "setupRecyclerView called with empty list")
            handleEmptyData("No questions to display")
            return
        }

        Log.d("RecallsStudyActivity", "Setting up RecyclerView with ${quizList.size} items")

        val recyclerView: RecyclerView = binding.recyclerView
        recyclerView.layoutManager = LinearLayoutManager(this)
        val adapter = QuizAdapter(quizList)
        recyclerView.adapter = adapter

        val animator = DefaultItemAnimator().apply {
            addDuration = 300L
            removeDuration = 300L
        }
        recyclerView.itemAnimator = animator

        binding.emptyState.visibility = View.GONE
        binding.recyclerView.visibility = View.VISIBLE

        // Removing the old listeners keeps repeated calls from stacking one listener per load.
        recyclerView.clearOnScrollListeners()
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()

                // Only downward scrolls count. For example, a first-visible position of 5 replaces
                // a stored 3, and scrolling back up to 2 keeps 5.
                if (dy > 0 && firstVisibleItemPosition > lastScrolledPosition) {
                    lastScrolledPosition = firstVisibleItemPosition
                }
            }
        })
    }

    /**
     * The toast always shows. The views switch to the empty state only when nothing is loaded, so
     * an existing list stays visible after a failed refresh.
     */
    private fun handleEmptyData(message: String) {
        Log.w("RecallsStudyActivity", "Handling empty data: $message")
        showToast(message)
        if (quizModelList2.isEmpty()) {
            binding.recyclerView.visibility = View.GONE
            binding.emptyState.visibility = View.VISIBLE
            binding.retryButton.visibility = View.VISIBLE
        }
    }

    /**
     * After 30 seconds this only acts if the progress bar is still visible. It does not cancel the
     * Firebase requests, so a late result can still fill the list.
     */
    private fun startProgressTimeout(category: String) {
        progressHandler.postDelayed({
            if (binding.progressBar.visibility == View.VISIBLE) {
                Log.w("RecallsStudyActivity", "Progress timeout for category: $category")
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
        // This clears pending progress timeouts and retries.
        progressHandler.removeCallbacksAndMessages(null)
        // Without this, a retry posted up to 3 seconds earlier could start a new fetch after the
        // screen is gone.
        retryHandler.removeCallbacksAndMessages(null)
    }
}
