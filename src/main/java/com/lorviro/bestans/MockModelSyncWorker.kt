/*
 * Keeps a local cache of MockModel lists for two fixed categories in step with Firebase Realtime
 * Database, running as a WorkManager coroutine job. For each category it first reads a version tag
 * under department/<category>/tag and skips the download when that tag matches the cached one and
 * the cache is still valid for it. Otherwise it downloads department/<category>/data and saves the
 * items together with the tag. When that data node is absent or any step throws, it falls back to
 * reading items stored directly under the category node and saves them only if their hash differs
 * from the cached hash.
 */
package com.lorviro.bestans

import android.content.Context
import android.util.Log

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import com.google.firebase.database.FirebaseDatabase

import kotlinx.coroutines.tasks.await

class MockModelSyncWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    /**
     * Created once per worker instance; every sync and fallback call below reads and writes
     * through it.
     */
    private val cacheManager = MockModelCacheManager(context)

    override suspend fun doWork(): Result {
        return try {
            Log.d("MockModelSyncWorker", "Starting background sync with tag system...")

            // These strings are used as child keys under "department", so they must match the
            // database node names exactly.
            val categories = listOf("recall mock exam", "local mock exam")
            // Each category catches its own errors, so a failure in the first one does not stop
            // the second or cause a retry.
            categories.forEach { category ->
                syncCategoryDataWithTag(category)
            }

            Log.d("MockModelSyncWorker", "Background sync completed successfully")
            Result.success()
        } catch (e: Exception) {
            Log.e("MockModelSyncWorker", "Background sync failed: ${e.message}")
            // Asks WorkManager to run the work again later with its backoff policy, for exceptions
            // that escape the per-category handling.
            Result.retry()
        }
    }

    private suspend fun syncCategoryDataWithTag(category: String) {
        try {
            Log.d("MockModelSyncWorker", "Syncing category with tag: $category")

            val tagSnapshot = FirebaseDatabase.getInstance()
                .reference
                .child("department")
                .child(category)
                .child("tag")
                .get()
                .await()

            // A missing tag node gives null here, and a null tag never allows the skip below.
            val firebaseTag = if (tagSnapshot.exists()) {
                tagSnapshot.getValue(String::class.java)
            } else null

            val cachedTag = cacheManager.getCachedTag(category)

            // Both conditions are required: the tag must be non-null and equal to the cached one,
            // and the cached data for that tag must still be valid; otherwise the code falls
            // through to a full download.
            if (firebaseTag != null && firebaseTag == cachedTag) {
                if (cacheManager.hasValidCachedDataWithTag(category, firebaseTag)) {
                    Log.d("MockModelSyncWorker", "Tag unchanged ($firebaseTag) for $category, skipping download")
                    return
                }
            }

            val dataSnapshot = FirebaseDatabase.getInstance()
                .reference
                .child("department")
                .child(category)
                .child("data")
                .get()
                .await()

            if (dataSnapshot.exists()) {
                val dataList = mutableListOf<MockModel>()

                for (itemSnapshot in dataSnapshot.children) {
                    // Children that deserialize to null are dropped rather than stored.
                    val mockModel = itemSnapshot.getValue(MockModel::class.java)
                    mockModel?.let { dataList.add(it) }
                }

                // An empty result never overwrites an existing cache.
                if (dataList.isNotEmpty()) {
                    // A missing tag is saved as the empty string; on the next run firebaseTag is
                    // null again, so the download still happens.
                    cacheManager.saveMockDataWithTag(category, dataList, firebaseTag ?: "")
                    Log.d("MockModelSyncWorker", "Updated cache for $category with ${dataList.size} items, tag: $firebaseTag")
                } else {
                    Log.w("MockModelSyncWorker", "Empty data received for category: $category - skipping cache update")
                }
            } else {
                Log.w("MockModelSyncWorker", "No data exists at path for category: $category")
                syncCategoryDataFallback(category)
            }

        } catch (e: Exception) {
            Log.e("MockModelSyncWorker", "Tag sync failed for category $category: ${e.message}")
            // The fallback has its own catch, so this handler never throws.
            syncCategoryDataFallback(category)
        }
    }

    private suspend fun syncCategoryDataFallback(category: String) {
        try {
            Log.d("MockModelSyncWorker", "Using fallback sync for category: $category")

            val snapshot = FirebaseDatabase.getInstance()
                .reference
                .child("department")
                .child(category)
                .get()
                .await()

            if (snapshot.exists()) {
                val dataList = mutableListOf<MockModel>()

                // The item snapshots here sit directly under the category node, next to the tag
                // and data children.
                for (itemSnapshot in snapshot.children) {
                    // "tag" holds version metadata and "data" the new layout, not an item, so
                    // both are skipped.
                    if (itemSnapshot.key == "tag" || itemSnapshot.key == "data") continue

                    val mockModel = itemSnapshot.getValue(MockModel::class.java)
                    mockModel?.let { dataList.add(it) }
                }

                if (dataList.isNotEmpty()) {
                    val freshHash = cacheManager.generateDataHash(dataList)
                    val cachedHash = cacheManager.getCachedHash(category)
                    // Comparing hashes avoids rewriting the cache when the fallback returns the
                    // same items as last time.
                    if (freshHash != cachedHash) {
                        // Saved without a tag, so a later tag-based run will not find a matching
                        // cached tag and will download again.
                        cacheManager.saveMockData(category, dataList)
                        Log.d("MockModelSyncWorker", "Updated cache for $category with ${dataList.size} items (fallback)")
                    } else {
                        Log.d("MockModelSyncWorker", "Data unchanged for $category, skipping update (fallback)")
                    }
                } else {
                    Log.w("MockModelSyncWorker", "Empty data received for category: $category - skipping cache update (fallback)")
                }
            } else {
                Log.w("MockModelSyncWorker", "No data exists at path for category: $category (fallback)")
            }

        } catch (e: Exception) {
            Log.e("MockModelSyncWorker", "Fallback sync failed for category $category: ${e.message}")
        }
    }
}
