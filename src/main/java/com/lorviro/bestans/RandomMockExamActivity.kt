/*
 * Lets a user start one of two timed mock exams built from question sets stored under the "recall
 * mock exam" node of a Firebase Realtime Database, and keeps those sets in a local cache. On
 * create, the screen schedules a daily sync worker that needs a network connection. It then loads
 * the sets cache-first: the cache is kept when the server's tag matches the cached tag, and
 * otherwise fresh data is fetched and saved with its tag. The fetch reads a "data" child first,
 * and if that fails it reads the category node's own children. Every successful path replaces
 * mockExamList and enables the two exam buttons. Failures fall back to the cache, automatic
 * retries, a 30-second timeout or a manual retry button, and each button shuffles questions by
 * title into a fixed mix handed to MockExamActivity through its static fields.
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
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.FirebaseDatabase
import com.lorviro.bestans.databinding.ActivityRandomMockExamBinding
import java.util.concurrent.TimeUnit

/**
 * The Firebase Task listeners here are added without an executor, so they run on the main thread
 * like the Handler posts, which lets every callback touch the views and mockExamList directly.
 */
class RandomMockExamActivity : AppCompatActivity() {

    private lateinit var binding: ActivityRandomMockExamBinding
    /**
     * In-memory question sets read by both exam builders. Each successful load replaces the
     * contents with clear and addAll rather than appending, so repeated loads never duplicate
     * sets, and while the list is empty the button handlers refuse to start an exam.
     */
    private val mockExamList = mutableListOf<MockModel>()
    /**
     * Carries only the 30-second timeout runnables. Every path that finishes a fetch clears it, so
     * a stale timeout cannot later hide the progress bar or show the retry button.
     */
    private val progressHandler = Handler(Looper.getMainLooper())
    /**
     * Kept apart from progressHandler because handleDataFetchFailure posts a retry here and then
     * clears progressHandler. With a single handler, that clearing would cancel the retry it had
     * just posted.
     */
    private val retryHandler = Handler(Looper.getMainLooper())
    /**
     * Counts automatic retries since the last loadMockDataWithCache call, which resets it; only
     * handleDataFetchFailure raises it.
     */
    private var retryCount = 0
    private val maxRetries = 3
    /**
     * Must be assigned before loadMockDataWithCache, its first reader, which is why onCreate
     * creates it before starting the load.
     */
    private lateinit var cacheManager: MockModelCacheManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityRandomMockExamBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Initialize cache manager
        cacheManager = MockModelCacheManager(this)

        // Setup background sync
        setupBackgroundSync()

        // Going back starts MainActivity explicitly and finishes this screen instead of relying on
        // the back stack.
        binding.backIcon.setOnClickListener {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }

        // Disable buttons initially
        binding.loadQuestionsButton.isEnabled = false
        // Both buttons stay disabled until onDataLoadedSuccessfully enables them. The empty-list
        // checks in the click handlers below remain as a second guard.
        binding.loadRandomQuestionsButton.isEnabled = false

        // Setup retry button
        binding.retryButton.setOnClickListener {
            retryLoadData()
        }

        // Load data with cache-first approach
        loadMockDataWithCache("recall mock exam")

        binding.loadQuestionsButton.setOnClickListener {
            if (mockExamList.isEmpty()) {
                showToast("Failed to load questions. Please check your internet connection.")
            } else {
                loadQuestions()
            }
        }

        binding.loadRandomQuestionsButton.setOnClickListener {
            if (mockExamList.isEmpty()) {
                showToast("Failed to load questions. Please check your internet connection.")
            } else {
                loadRandomQuestions()
            }
        }
    }

    /**
     * Enqueues MockModelSyncWorker under a fixed unique name with the KEEP policy, so calling this
     * on every onCreate leaves an already queued schedule in place instead of restarting its
     * 24-hour period. The 60-minute flex lets each run happen within the last hour of its period,
     * and only while a network connection exists.
     */
    private fun setupBackgroundSync() {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        val syncRequest = PeriodicWorkRequest.Builder(
            MockModelSyncWorker::class.java,
            24, TimeUnit.HOURS,  // Repeat every 24 hours
            60, TimeUnit.MINUTES // Flex interval of 60 minutes
        )
            .setConstraints(constraints)
            .build()

        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            "mockmodel_sync_work",
            ExistingPeriodicWorkPolicy.KEEP,
            syncRequest
        )

        Log.d("RandomMockExamActivity", "Background sync worker scheduled")
    }

    /**
     * Entry point for both the first load and the retry button. It shows the progress bar, hides
     * retry, and resets retryCount so each manual retry gets a fresh set of automatic retries.
     * Both non-empty cache branches go through the same server tag check, and only a missing or
     * empty cache goes straight to a full download.
     */
    private fun loadMockDataWithCache(category: String) {
        Log.d("RandomMockExamActivity", "Loading data for category: $category")
        binding.progressBar.visibility = View.VISIBLE
        binding.retryButton.visibility = View.GONE
        retryCount = 0

        // Check for cached data first
        val cachedData = cacheManager.getCachedMockData(category)
        val cachedTag = cacheManager.getCachedTag(category)

        Log.d("RandomMockExamActivity", "Cache status - Data: ${cachedData?.size ?: 0} items, Tag: $cachedTag")

        if (!cachedData.isNullOrEmpty() && cachedTag != null) {
            // Check if data has been updated by comparing tags
            checkTagAndLoadData(category, cachedData)
        } else if (!cachedData.isNullOrEmpty() && cachedTag == null) {
            // Legacy cache without tag - check for updates
            Log.d("RandomMockExamActivity", "Found legacy cache without tag, checking for updates")
            checkTagAndLoadData(category, cachedData)
        } else {
            // No cached data - fetch from Firebase
            Log.d("RandomMockExamActivity", "No cached data found, fetching fresh data")
            getDataForCategoryWithTag(category)
        }
    }

    /**
     * Reads only the small tag child first, so an unchanged version costs no data download; the
     * cached tag is read again inside the callback. Equal tags use the cache, while a different
     * tag triggers getDataForCategoryWithTag. A missing server tag or a failed read also uses the
     * cache, and the missing-tag case also refreshes the cache quietly for the next visit.
     */
    private fun checkTagAndLoadData(category: String, cachedData: List<MockModel>) {
        Log.d("RandomMockExamActivity", "Checking tag for category: $category")
        val database = FirebaseDatabase.getInstance().reference

        database.child("department").child(category).child("tag")
            .get()
            .addOnSuccessListener { tagSnapshot ->
                if (tagSnapshot.exists()) {
                    val currentTag = tagSnapshot.getValue(String::class.java)
                    val cachedTag = cacheManager.getCachedTag(category)

                    Log.d("RandomMockExamActivity", "Tag comparison - Current: $currentTag, Cached: $cachedTag")

                    // Example: cached "v3" against server "v3" keeps the cache, while server "v4"
                    // goes to the download branch. A null cached tag reaches this branch only if
                    // the server value also reads as null.
                    if (currentTag == cachedTag) {
                        // Tag unchanged - use cached data
                        Log.d("RandomMockExamActivity", "Tag unchanged ($currentTag), using cached data")
                        mockExamList.clear()
                        mockExamList.addAll(cachedData)
                        onDataLoadedSuccessfully()

                        if (cachedTag == null) {
                            // Legacy cache - just show success without "unchanged" message
                            showToast("Data loaded successfully")
                        } else {
                            showToast("Using cached data - no updates available")
                        }
                    } else {
                        // Tag changed or first time - download new data
                        if (cachedTag == null) {
                            Log.d("RandomMockExamActivity", "First time with tag system, downloading fresh data")
                            showToast("Downloading latest data...")
                        } else {
                            Log.d("RandomMockExamActivity", "Tag changed from $cachedTag to $currentTag, fetching fresh data")
                            showToast("New version available, updating...")
                        }
                        getDataForCategoryWithTag(category)
                    }
                } else {
                    // No tag on server, use cached data
                    Log.w("RandomMockExamActivity", "No tag found in Firebase, using cached data")
                    mockExamList.clear()
                    mockExamList.addAll(cachedData)
                    onDataLoadedSuccessfully()
                    showToast("Data loaded successfully")

                    // Try to fetch fresh data in background for next time
                    getDataForCategoryWithTagBackground(category)
                }
            }
            .addOnFailureListener { exception ->
                Log.e("RandomMockExamActivity", "Failed to check tag, using cached data: ${exception.message}")
                // Tag check failed - use cached data
                mockExamList.clear()
                mockExamList.addAll(cachedData)
                onDataLoadedSuccessfully()
                showToast("Using cached data - check connection for updates")
            }
    }

    /**
     * Downloads the tag and then the "data" child, passing the tag along so the saved cache
     * records which version it holds; a missing tag becomes an empty string. A missing or
     * unreadable "data" node, or a failed tag read, falls back to getDataFromOldStructure, and
     * only that method's failure reaches handleDataFetchFailure. The timeout is armed as soon as
     * the requests are issued, without waiting for them.
     */
    private fun getDataForCategoryWithTag(category: String) {
        Log.d("RandomMockExamActivity", "Fetching data with tag for: $category")
        val database = FirebaseDatabase.getInstance().reference

        // First get the tag for version control
        database.child("department").child(category).child("tag")
            .get()
            .addOnSuccessListener { tagSnapshot ->
                val currentTag = if (tagSnapshot.exists()) {
                    tagSnapshot.getValue(String::class.java) ?: ""
                } else {
                    ""
                }

                Log.d("RandomMockExamActivity", "Current tag from Firebase: $currentTag")

                // Now fetch the data from the 'data' node
                database.child("department").child(category).child("data")
                    .get()
                    .addOnSuccessListener { dataSnapshot ->
                        Log.d("RandomMockExamActivity", "Firebase data fetch successful for: $category")

                        if (dataSnapshot.exists()) {
                            processNewStructureData(category, dataSnapshot, currentTag)
                        } else {
                            // Fallback to old structure (direct MockModel entries)
                            Log.d("RandomMockExamActivity", "No data node found, trying old structure")
                            getDataFromOldStructure(category, currentTag)
                        }
                    }
                    .addOnFailureListener { exception ->
                        Log.e("RandomMockExamActivity", "Failed to fetch data node: ${exception.message}")
                        getDataFromOldStructure(category, currentTag)
                    }
            }
            .addOnFailureListener { exception ->
                Log.e("RandomMockExamActivity", "Failed to fetch tag for category $category: ${exception.message}")
                // If tag fetch fails, try data anyway with old structure
                getDataFromOldStructure(category, "")
            }

        // Start progress timeout
        startProgressTimeout(category)
    }

    /**
     * Makes the same two reads as getDataForCategoryWithTag, but with no old-structure fallback,
     * no progress timeout and no failure listeners; its only effect is a cache write.
     */
    private fun getDataForCategoryWithTagBackground(category: String) {
        // Background update for next time - don't affect current UI
        val database = FirebaseDatabase.getInstance().reference

        database.child("department").child(category).child("tag")
            .get()
            .addOnSuccessListener { tagSnapshot ->
                val currentTag = if (tagSnapshot.exists()) {
                    tagSnapshot.getValue(String::class.java) ?: ""
                } else {
                    ""
                }

                database.child("department").child(category).child("data")
                    .get()
                    .addOnSuccessListener { dataSnapshot ->
                        if (dataSnapshot.exists()) {
                            processNewStructureDataBackground(category, dataSnapshot, currentTag)
                        }
                    }
            }
    }

    /**
     * Each child of "data" is deserialized into a MockModel, and children that give null are
     * skipped. A non-empty result is cached with the tag and then replaces mockExamList, while an
     * empty result goes to handleEmptyData, which keeps any list already present. Either way the
     * fetch is over, so the progress bar is hidden and pending timeouts are cancelled.
     */
    private fun processNewStructureData(category: String, dataSnapshot: DataSnapshot, currentTag: String) {
        val newData = mutableListOf<MockModel>()

        for (data in dataSnapshot.children) {
            val model = data.getValue(MockModel::class.java)
            if (model != null) {
                newData.add(model)
            }
        }

        if (newData.isNotEmpty()) {
            Log.d("RandomMockExamActivity", "Received ${newData.size} fresh items with tag: $currentTag")
            // Save fresh data to cache with tag
            cacheManager.saveMockDataWithTag(category, newData, currentTag)
            mockExamList.clear()
            mockExamList.addAll(newData)
            onDataLoadedSuccessfully()

            // An empty tag means the server had none, so no version is shown.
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

    /**
     * Parses the same way as processNewStructureData but only saves to the cache; an empty result
     * leaves the cache as it was.
     */
    private fun processNewStructureDataBackground(category: String, dataSnapshot: DataSnapshot, currentTag: String) {
        val newData = mutableListOf<MockModel>()

        for (data in dataSnapshot.children) {
            val model = data.getValue(MockModel::class.java)
            if (model != null) {
                newData.add(model)
            }
        }

        if (newData.isNotEmpty()) {
            cacheManager.saveMockDataWithTag(category, newData, currentTag)
            Log.d("RandomMockExamActivity", "Background update completed for $category")
        }
    }

    /**
     * Reads the whole category node and treats every child except "tag" and "data" as a MockModel,
     * covering sets stored directly under the category. The result is saved with the tag passed
     * in, which is an empty string when the tag was missing or its read failed. A failure here is
     * the only path into handleDataFetchFailure.
     */
    private fun getDataFromOldStructure(category: String, currentTag: String) {
        Log.d("RandomMockExamActivity", "Using old structure for category: $category")
        val database = FirebaseDatabase.getInstance().reference

        database.child("department").child(category)
            .get()
            .addOnSuccessListener { snapshot ->
                Log.d("RandomMockExamActivity", "Old structure data fetch successful for: $category")

                if (snapshot.exists()) {
                    val newData = mutableListOf<MockModel>()
                    snapshot.children.forEach { data ->
                        if (data.key != "tag" && data.key != "data") { // Skip tag and data nodes in old structure
                            val model = data.getValue(MockModel::class.java)
                            if (model != null) {
                                newData.add(model)
                            }
                        }
                    }

                    if (newData.isNotEmpty()) {
                        Log.d("RandomMockExamActivity", "Received ${newData.size} fresh items via old structure")
                        // Save fresh data to cache with tag (even though it's old structure)
                        cacheManager.saveMockDataWithTag(category, newData, currentTag)
                        mockExamList.clear()
                        mockExamList.addAll(newData)
                        onDataLoadedSuccessfully()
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
     * Prefers any cached sets over an error; with no cache it retries after 3 seconds while
     * retryCount is below maxRetries. Example with maxRetries 3: failures at retryCount 0, 1 and 2
     * post retries shown as 1/3, 2/3 and 3/3. The next failure finds 3, which is not below 3, and
     * shows the retry button, so one load makes at most four attempts.
     */
    private fun handleDataFetchFailure(category: String, exception: Exception) {
        Log.e("RandomMockExamActivity", "Failed to fetch data for category $category: ${exception.message}")

        // Try to get cached data as fallback
        val cachedData = cacheManager.getCachedMockData(category)

        if (!cachedData.isNullOrEmpty()) {
            // We have cached data, use it
            mockExamList.clear()
            mockExamList.addAll(cachedData)
            onDataLoadedSuccessfully()
            showToast("Using cached data - check connection for updates")
        } else {
            // No cache available, show error and retry option
            if (retryCount < maxRetries) {
                retryCount++
                showToast("Connection failed. Retrying... ($retryCount/$maxRetries)")

                // Retry after a delay
                retryHandler.postDelayed({
                    // The progress bar is hidden at the end of this method, so the retry shows it
                    // again, and getDataForCategoryWithTag arms a new timeout.
                    binding.progressBar.visibility = View.VISIBLE
                    getDataForCategoryWithTag(category)
                }, 3000)
            } else {
                showToast("Failed to load data. Please check your internet connection.")
                binding.retryButton.visibility = View.VISIBLE
                handleEmptyData("Unable to load data. Please check your connection.")
            }
        }

        binding.progressBar.visibility = View.GONE
        progressHandler.removeCallbacksAndMessages(null)
    }

    /**
     * Goes through the cache-first path rather than straight to a download, so an existing cache
     * is used and retryCount starts again at zero.
     */
    private fun retryLoadData() {
        binding.retryButton.visibility = View.GONE
        loadMockDataWithCache("recall mock exam")
    }

    /**
     * Shared by every path that fills mockExamList, and the only call that enables both exam
     * buttons together.
     */
    private fun onDataLoadedSuccessfully() {
        binding.progressBar.visibility = View.GONE
        enableButtons(true)
        Log.d("RandomMockExamActivity", "Data loaded successfully. Total items: ${mockExamList.size}")
    }

    private fun enableButtons(enabled: Boolean) {
        binding.loadQuestionsButton.isEnabled = enabled
        binding.loadRandomQuestionsButton.isEnabled = enabled
    }

    /**
     * Disables the buttons and offers retry only when nothing is loaded, so an earlier list, for
     * example one from the cache, stays usable after an empty or failed refresh.
     */
    private fun handleEmptyData(message: String) {
        Log.w("RandomMockExamActivity", "Handling empty data: $message")
        showToast(message)
        if (mockExamList.isEmpty()) {
            enableButtons(false)
            binding.retryButton.visibility = View.VISIBLE
        }
    }

    /**
     * Builds the first exam after a 2000 ms delay posted to the recycler view, with its button
     * disabled meanwhile so a second tap cannot start a second build. Questions are paired with
     * their set's title, filtered by exact title, shuffled per title and cut to 47 Medicine, 47
     * Pediatric and 6 Ethics, at most 100 in all. take returns fewer when a title has fewer
     * questions: 30 Pediatric questions give 47 + 30 + 6 = 83.
     */
    private fun loadQuestions() {
        binding.progressBar.visibility = View.VISIBLE
        binding.loadQuestionsButton.isEnabled = false

        binding.recyclerView.postDelayed({
            val finalList = mutableListOf<QuestionsModel>()

            // Collect all questions with their category titles
            val allQuestionsWithTitles = mockExamList.flatMap { mockModel ->
                mockModel.questionList.map { question ->
                    question to mockModel.title
                }
            }

            // Filter by title and take the required number
            val medicineQuestions = allQuestionsWithTitles
                .filter { it.second == "Medicine" }
                .map { it.first }
                .shuffled()
                .take(47)

            val pediatricQuestions = allQuestionsWithTitles
                .filter { it.second == "Pediatric" }
                .map { it.first }
                .shuffled()
                .take(47)

            val ethicsQuestions = allQuestionsWithTitles
                .filter { it.second == "Ethics" }
                .map { it.first }
                .shuffled()
                .take(6)

            // Added in title order, so titles appear as blocks in the exam; shuffling happens only
            // within each title.
            finalList.addAll(medicineQuestions)
            finalList.addAll(pediatricQuestions)
            finalList.addAll(ethicsQuestions)

            // Both static fields are set before startActivity, so the list and time are in place
            // when the exam screen is launched.
            MockExamActivity.time = "120"
            MockExamActivity.questionModelList = finalList

            binding.progressBar.visibility = View.GONE
            binding.loadQuestionsButton.isEnabled = true

            startActivity(Intent(this, MockExamActivity::class.java))
        }, 2000)
    }

    /**
     * Same build and static hand-off as loadQuestions with a different mix: 47 Surgery, 47 Obs and
     * Gynae and 6 Community Medicine questions, matched by exact, case-sensitive title.
     */
    private fun loadRandomQuestions() {
        binding.progressBar.visibility = View.VISIBLE
        binding.loadRandomQuestionsButton.isEnabled = false

        binding.recyclerView.postDelayed({
            val finalList = mutableListOf<QuestionsModel>()

            // Collect all questions with their category titles
            val allQuestionsWithTitles = mockExamList.flatMap { mockModel ->
                mockModel.questionList.map { question ->
                    question to mockModel.title
                }
            }

            val surgeryQuestions = allQuestionsWithTitles
                .filter { it.second == "Surgery" }
                .map { it.first }
                .shuffled()
                .take(47)

            val obsQuestions = allQuestionsWithTitles
                .filter { it.second == "Obs and Gynae" }
                .map { it.first }
                .shuffled()
                .take(47)

            val cmQuestions = allQuestionsWithTitles
                .filter { it.second == "Community Medicine" }
                .map { it.first }
                .shuffled()
                .take(6)

            finalList.addAll(surgeryQuestions)
            finalList.addAll(obsQuestions)
            finalList.addAll(cmQuestions)

            MockExamActivity.time = "120"
            MockExamActivity.questionModelList = finalList

            binding.progressBar.visibility = View.GONE
            binding.loadRandomQuestionsButton.isEnabled = true

            startActivity(Intent(this, MockExamActivity::class.java))
        }, 2000)
    }

    /**
     * After 30 seconds it acts only if the progress bar is still visible, meaning no finishing
     * path has hidden it and cleared progressHandler. It then stops the spinner and offers retry
     * only when no list is loaded. The requests are not cancelled and may still complete later and
     * fill the list.
     */
    private fun startProgressTimeout(category: String) {
        progressHandler.postDelayed({
            if (binding.progressBar.visibility == View.VISIBLE) {
                Log.w("RandomMockExamActivity", "Progress timeout for category: $category")
                showToast("Taking too long. Check internet connection.")
                binding.progressBar.visibility = View.GONE

                // Show retry option if no data is available
                if (mockExamList.isEmpty()) {
                    binding.retryButton.visibility = View.VISIBLE
                }
            }
        }, 30000) // 30 seconds timeout
    }

    private fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears pending timeout checks and retries so none reach the views after destruction.
        progressHandler.removeCallbacksAndMessages(null)
        retryHandler.removeCallbacksAndMessages(null)
    }
}
