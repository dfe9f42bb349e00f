/*
 * Refreshes a local quiz cache in the background from Firebase Realtime Database, one fixed
 * category at a time under department/<category>. For each category it first reads only the small
 * tag child and compares it with the cached tag. It downloads the data child only when the tag is
 * missing, has changed or the cache is not valid. If the data child is absent or any step throws,
 * a fallback reads the whole category node and decides by comparing content hashes. All cache
 * reads and writes go through the one QuizModelCacheManager held by the worker.
 */
package com.lorviro.bestans

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.google.firebase.database.FirebaseDatabase
import kotlinx.coroutines.tasks.await

/**
 * QuizModelSyncWorker — tag tabanlı senk, background sync.
 * Tag kontrolü yaparak sadece değişen kategorileri indirir.
 */
class QuizModelSyncWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    /**
     * The tag and hash checks below compare against what this manager stored on earlier runs.
     */
    private val cacheManager = QuizModelCacheManager(context)
    
    /**
     * Categories are synced one after another. Each helper catches its own exceptions, so a
     * failure in one category is logged and the loop still moves on to the next.
     */
    override suspend fun doWork(): Result {
        return try {
            Log.d("QuizModelSyncWorker", "Starting background sync with tag system...")

            val categories = listOf("old files mock exam", "study mode", "recall study", "local study")

            for (category in categories) {
                syncCategoryDataWithTag(category)
            }

            Log.d("QuizModelSyncWorker", "Background sync completed successfully")
            Result.success()
        } catch (e: Exception) {
            Log.e("QuizModelSyncWorker", "Background sync failed: ${e.message}")
            // Retry asks WorkManager to run the worker again later. It is reached only when an
            // exception escapes the loop.
            Result.retry()
        }
    }
    
    /**
     * Tag tabanlı sync - sadece tag değişmişse indirir
     */
    private suspend fun syncCategoryDataWithTag(category: String) {
        try {
            Log.d("QuizModelSyncWorker", "Syncing category with tag: $category")
            
            // 1. Önce sadece tag'i kontrol et
            val tagSnapshot = FirebaseDatabase.getInstance()
                .reference
                .child("department")
                .child(category)
                .child("tag")
                .get()
                .await()
            
            val tag = if (tagSnapshot.exists()) tagSnapshot.getValue(String::class.java) else null
            // A missing tag node gives null here, and null never passes the skip check below, so
            // that category is downloaded on every run.
            val cachedTag = cacheManager.getCachedTag(category)
            
            // Tag değişmemiş ve cache geçerliyse indirme
            if (tag != null && tag == cachedTag && cacheManager.hasValidCachedDataWithTag(category, tag)) {
                // For example, with a cached tag v3, a remote tag v3 and a valid cache, the data
                // child is never read. A remote tag v4 falls through to the download.
                Log.d("QuizModelSyncWorker", "Tag unchanged ($tag) for $category, skipping download")
                return
            }
            
            // 2. Tag değişmiş veya yoksa sadece data'yı indir (tag'siz)
            val dataSnapshot = FirebaseDatabase.getInstance()
                .reference
                .child("department")
                .child(category)
                .child("data")
                .get()
                .await()

            if (dataSnapshot.exists()) {
                // Sadece quiz verilerini parse et (tag hariç)
                val quizData = mutableListOf<QuizModel>()
                dataSnapshot.children.forEach { childSnapshot ->
                    childSnapshot.getValue(QuizModel::class.java)?.let { quizData.add(it) }
                }
                
                // Veriyi kontrol et
                if (quizData.isNotEmpty()) {
                    // Tag ve data'yı beraber cache'e yaz
                    cacheManager.saveQuizDataWithTag(category, quizData, tag ?: "")
                    Log.d("QuizModelSyncWorker", "Updated cache for $category with ${quizData.size} items, tag: $tag")
                } else {
                    // An empty or wholly unparsable data node leaves the old cache in place.
                    // Unlike a missing node, it does not trigger the fallback.
                    Log.w("QuizModelSyncWorker", "Empty data received for category: $category - skipping cache update")
                }
            } else {
                Log.w("QuizModelSyncWorker", "No data exists at path for category: $category")
                // Fallback ile devam et
                syncCategoryDataFallback(category)
            }
        } catch (e: Exception) {
            // A failure in the tag read, data read, parse or save lands here, and the category is
            // retried once through the fallback.
            Log.e("QuizModelSyncWorker", "Tag sync failed for category $category: ${e.message}")
            // Fallback ile devam et
            syncCategoryDataFallback(category)
        }
    }
    
    /**
     * Fallback metodu - tüm kategori düğümünü okur (yedek)
     */
    private suspend fun syncCategoryDataFallback(category: String) {
        // Errors here are only logged. A category that fails both paths keeps its old cache and
        // does not make the worker retry.
        try {
            Log.d("QuizModelSyncWorker", "Using fallback sync for category: $category")
            
            val snapshot = FirebaseDatabase.getInstance()
                .reference
                .child("department")
                .child(category)
                .get()
                .await()

            if (snapshot.exists()) {
                val quizData = mutableListOf<QuizModel>()
                // Every child except "tag" and "data" is parsed as a QuizModel. Children that
                // give null are dropped.
                snapshot.children.forEach { childSnapshot ->
                    // Tag'i skip et, sadece quiz verilerini al
                    if (childSnapshot.key != "tag" && childSnapshot.key != "data") {
                        childSnapshot.getValue(QuizModel::class.java)?.let { quizData.add(it) }
                    }
                }
                
                // Veriyi kontrol et
                if (quizData.isNotEmpty()) {
                    // This path detects change by content hash rather than by tag. It calls
                    // saveQuizData, which is passed no tag.
                    val dataHash = cacheManager.generateDataHash(quizData)
                    val cachedHash = cacheManager.getCachedHash(category)
                    
                    // Eğer veri değişmişse cache'i güncelle
                    if (dataHash != cachedHash) {
                        cacheManager.saveQuizData(category, quizData)
                        Log.d("QuizModelSyncWorker", "Updated cache for $category with ${quizData.size} items (fallback)")
                    } else {
                        Log.d("QuizModelSyncWorker", "Data unchanged for $category, skipping update (fallback)")
                    }
                } else {
                    Log.w("QuizModelSyncWorker", "Empty data received for category: $category - skipping cache update (fallback)")
                }
            } else {
                Log.w("QuizModelSyncWorker", "No data exists at path for category: $category (fallback)")
            }
        } catch (e: Exception) {
            Log.e("QuizModelSyncWorker", "Fallback sync failed for category $category: ${e.message}")
        }
    }
}
