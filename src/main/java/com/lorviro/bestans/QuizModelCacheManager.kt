/*
 * Caches lists of QuizModel in its own encrypted preference file, separate from
 * QuizCacheManager's, using the same four keys per category: JSON data, save time, UUID digest and
 * optional tag. Both save methods serialize with Gson and write all keys in one edit.
 * getCachedQuizData turns the stored JSON back into a list, and hasValidCachedDataWithTag joins
 * presence, age and tag checks. Empty saves and unreadable stored JSON both clear that category's
 * keys.
 */
package com.lorviro.bestans

import android.content.Context
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.Date
import java.util.UUID

/**
 * Properties initialize in declaration order, so masterKey is built before the preference file
 * that needs it is opened.
 */
class QuizModelCacheManager(private val context: Context) {
    private val masterKey = MasterKey.Builder(context)
        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
        .build()

    /**
     * Deterministic AES256_SIV on key names lets a lookup by the same category key find its entry
     * again; values are encrypted with AES256_GCM.
     */
    private val sharedPreferences = EncryptedSharedPreferences.create(
        context,
        "encrypted_quiz_model_cache",
        masterKey,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )

    private val gson = Gson()

    // Cache quiz data with timestamp (for QuizModel type)
    fun saveQuizData(category: String, quizList: List<QuizModel>) {
        // Failures are logged and swallowed, so nothing is written and the old entries for the
        // category stay as they were.
        try {
            // Don't save empty data
            if (quizList.isEmpty()) {
                Log.w("QuizModelCacheManager", "Attempt to save empty data for $category, clearing cache instead")
                clearCategoryCache(category)
                return
            }

            val json = gson.toJson(quizList)
            val timestamp = System.currentTimeMillis()

            // apply() commits to memory immediately and persists asynchronously. The tag key is
            // not written here, so any earlier tag survives an untagged save.
            sharedPreferences.edit()
                .putString("${category}_data", json)
                .putLong("${category}_last_updated", timestamp)
                .putString("${category}_hash", generateHash(json))
                .apply()

            Log.d("QuizModelCacheManager", "Saved ${quizList.size} items for category: $category")
        } catch (e: Exception) {
            Log.e("QuizModelCacheManager", "Error saving cache for $category: ${e.message}")
        }
    }

    // Cache quiz data with timestamp and tag (for QuizModel type)
    fun saveQuizDataWithTag(category: String, quizList: List<QuizModel>, tag: String) {
        try {
            if (quizList.isEmpty()) {
                Log.w("QuizModelCacheManager", "Attempt to save empty data for $category, clearing cache instead")
                clearCategoryCache(category)
                return
            }

            val json = gson.toJson(quizList)
            val timestamp = System.currentTimeMillis()

            sharedPreferences.edit()
                .putString("${category}_data", json)
                .putLong("${category}_last_updated", timestamp)
                .putString("${category}_hash", generateHash(json))
                .putString("${category}_tag", tag)
                .apply()

            Log.d("QuizModelCacheManager", "Saved ${quizList.size} items for category: $category with tag: $tag")
        } catch (e: Exception) {
            Log.e("QuizModelCacheManager", "Error saving cache for $category: ${e.message}")
        }
    }

    // Get cached quiz data (returns QuizModel type)
    fun getCachedQuizData(category: String): List<QuizModel>? {
        return try {
            val json = sharedPreferences.getString("${category}_data", null)
            // A return inside the try exits the function itself; an absent key gives null with no
            // log.
            if (json.isNullOrEmpty()) {
                return null
            }

            val type = object : TypeToken<List<QuizModel>>() {}.type
            val data = gson.fromJson<List<QuizModel>>(json, type)

            if (data.isNullOrEmpty()) {
                Log.w("QuizModelCacheManager", "Cached data is empty for $category")
                null
            } else {
                Log.d("QuizModelCacheManager", "Retrieved ${data.size} cached items for $category")
                data
            }
        } catch (e: Exception) {
            Log.e("QuizModelCacheManager", "Error reading cache for $category: ${e.message}")
            // Removing the category's keys keeps a bad entry from failing every later read.
            clearCategoryCache(category)
            null
        }
    }

    // Check if cache is valid (within specified duration)
    fun isCacheValid(category: String, maxAgeMillis: Long = 1000L * 60 * 60 * 24 * 30): Boolean {
        val lastUpdated = sharedPreferences.getLong("${category}_last_updated", 0)
        // A missing timestamp defaults to 0, making the age huge and the result false. With the
        // default limit of 30 days (2,592,000,000 ms), an entry saved 40 days ago (3,456,000,000
        // ms) is invalid.
        val isValid = (System.currentTimeMillis() - lastUpdated) < maxAgeMillis

        Log.d("QuizModelCacheManager", "Cache validity for $category: $isValid (last updated: ${Date(lastUpdated)})")
        return isValid
    }

    // Generate a name-based UUID hash of the data
    private fun generateHash(data: String): String {
        // Equal input strings always give the same name-based (MD5, version 3) UUID, so the result
        // can act as a content fingerprint.
        return UUID.nameUUIDFromBytes(data.toByteArray()).toString()
    }

    /**
     * Uses the same Gson and digest as the save path, so the result can be compared with
     * getCachedHash to detect changed content.
     */
    fun generateDataHash(quizList: List<QuizModel>): String {
        val json = gson.toJson(quizList)
        return generateHash(json)
    }

    fun getCachedHash(category: String): String {
        // An absent hash comes back as an empty string, not null.
        return sharedPreferences.getString("${category}_hash", "") ?: ""
    }

    fun getLastUpdated(category: String): Long {
        return sharedPreferences.getLong("${category}_last_updated", 0)
    }

    fun getCachedTag(category: String): String? {
        return sharedPreferences.getString("${category}_tag", null)
    }

    fun isTagValid(category: String, currentTag: String): Boolean {
        val cachedTag = getCachedTag(category)
        // No stored tag means null, which never equals the non-null currentTag.
        return cachedTag == currentTag
    }

    // Clear cache for a specific category
    fun clearCategoryCache(category: String) {
        sharedPreferences.edit()
            .remove("${category}_data")
            .remove("${category}_last_updated")
            .remove("${category}_hash")
            .remove("${category}_tag")
            .apply()

        Log.d("QuizModelCacheManager", "Cleared cache for category: $category")
    }

    // Clear all user-specific cache
    fun clearUserCache() {
        // Clears every key in this file, across all categories.
        sharedPreferences.edit().clear().apply()
        Log.d("QuizModelCacheManager", "Cleared all user cache")
    }

    // Check if cache exists for a category
    fun hasCachedData(category: String): Boolean {
        return sharedPreferences.contains("${category}_data")
    }

    // Check if cache is valid with tag validation
    fun hasValidCachedDataWithTag(category: String, currentTag: String): Boolean {
        // Evaluation stops at the first false, so age and tag are read only when data exists.
        return hasCachedData(category) &&
                isCacheValid(category) &&
                isTagValid(category, currentTag)
    }
}
