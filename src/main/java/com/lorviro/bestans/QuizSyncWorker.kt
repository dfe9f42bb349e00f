/*
 * Keeps a local quiz cache in step with Firebase Realtime Database for four fixed categories under
 * "department", as a WorkManager background job. doWork visits the categories in order. For each
 * one, syncCategoryDataWithTag reads the category's "tag" and skips the download when it matches
 * the cached tag and the cache manager accepts its data; otherwise it downloads the "data"
 * children. If the "data" node is missing or the tagged path throws, syncCategoryDataFallback
 * reads the whole category node and writes only when the list's hash changes. All cache access
 * goes through one QuizCacheManager per worker instance.
 */
package com.lorviro.bestans

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.google.firebase.database.FirebaseDatabase
import kotlinx.coroutines.tasks.await

class QuizSyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    private val cacheManager = QuizCacheManager(context)

    /**
     * Retry is returned only when an exception escapes the loop. Both sync methods catch Exception
     * themselves, so a failing category is logged and the remaining categories still run.
     */
    override suspend fun doWork(): Result {
        try {
            Log.d("QuizSyncWorker", "Starting background sync with tag system...")

            // These strings are used verbatim as child keys under "department", spaces included.
            val categories = listOf("study mode", "old files mock exam", "recall study", "local study")

            for (category in categories) {
                syncCategoryDataWithTag(category)
            }

            Log.d("QuizSyncWorker", "Background sync completed successfully")
            return Result.success()
        } catch (e: Exception) {
            Log.e("QuizSyncWorker", "Background sync failed: ${e.message}")
            return Result.retry()
        }
    }

    private suspend fun syncCategoryDataWithTag(category: String) {
        try {
            Log.d("QuizSyncWorker", "Syncing category with tag: $category")

            // Get current tag from server
            val tagSnapshot = FirebaseDatabase.getInstance().reference
                .child("department")
                .child(category)
                .child("tag")
                .get()
                .await()

            // A missing tag node gives null here. A null tag never passes the skip check below, so
            // that category is downloaded on every run.
            val currentTag = if (tagSnapshot.exists()) {
                tagSnapshot.getValue(String::class.java)
            } else null

            // Check if we have cached data with the same tag
            val cachedTag = cacheManager.getCachedTag(category)
            // All three conditions must hold to skip. For example, a server tag "v3" equal to a
            // cached "v3" still triggers a download if hasValidCachedDataWithTag returns false.
            if (currentTag != null && currentTag == cachedTag && cacheManager.hasValidCachedDataWithTag(category, currentTag)) {
                Log.d("QuizSyncWorker", "Tag unchanged ($currentTag) for $category, skipping download")
                return
            }

            // Tag changed or no cache exists, download new data
            val snapshot = FirebaseDatabase.getInstance().reference
                .child("department")
                .child(category)
                .child("data")
                .get()
                .await()

            if (snapshot.exists()) {
                val quizList = mutableListOf<QuizModel2>()
                // Children that do not map to QuizModel2 return null and are dropped without a log
                // entry.
                snapshot.children.forEach { child ->
                    child.getValue(QuizModel2::class.java)?.let { quizList.add(it) }
                }

                // An empty result leaves the previous cache untouched rather than clearing it.
                if (quizList.isNotEmpty()) {
                    // Save with tag information
                    cacheManager.saveQuizDataWithTag(category, quizList, currentTag ?: "")
                    Log.d("QuizSyncWorker", "Updated cache for $category with ${quizList.size} items, tag: $currentTag")
                } else {
                    Log.w("QuizSyncWorker", "Empty data received for category: $category - skipping cache update")
                }
            } else {
                Log.w("QuizSyncWorker", "No data exists at path for category: $category")
                // Try fallback sync if data path doesn't exist
                syncCategoryDataFallback(category)
            }
        } catch (e: Exception) {
            Log.e("QuizSyncWorker", "Tag sync failed for category $category: ${e.message}")
            // Fall back to the untagged sync if tag system fails
            syncCategoryDataFallback(category)
        }
    }

    private suspend fun syncCategoryDataFallback(category: String) {
        try {
            Log.d("QuizSyncWorker", "Using fallback sync for category: $category")
            // This reads the whole category node; every child but "tag" and "data" is tried as a
            // QuizModel2.
            val snapshot = FirebaseDatabase.getInstance().reference
                .child("department")
                .child(category)
                .get()
                .await()

            if (snapshot.exists()) {
                val quizList = mutableListOf<QuizModel2>()
                snapshot.children.forEach { child ->
                    // Skip the tag and data children and only process quiz data
                    if (child.key != "tag" && child.key != "data") {
                        child.getValue(QuizModel2::class.java)?.let { quizList.add(it) }
                    }
                }

                if (quizList.isNotEmpty()) {
                    // Check if data actually changed
                    val newHash = cacheManager.generateDataHash(quizList)
                    val cachedHash = cacheManager.getCachedHash(category)

                    if (newHash != cachedHash) {
                        cacheManager.saveQuizData(category, quizList)
                        Log.d("QuizSyncWorker", "Updated cache for $category with ${quizList.size} items (fallback)")
                    } else {
                        Log.d("QuizSyncWorker", "Data unchanged for $category, skipping update (fallback)")
                    }
                } else {
                    Log.w("QuizSyncWorker", "Empty data received for category: $category - skipping cache update (fallback)")
                }
            } else {
                Log.w("QuizSyncWorker", "No data exists at path for category: $category (fallback)")
            }
        } catch (e: Exception) {
            // Fallback errors are swallowed, so doWork still reports success for this run.
            Log.e("QuizSyncWorker", "Fallback sync failed for category $category: ${e.message}")
        }
    }
}
