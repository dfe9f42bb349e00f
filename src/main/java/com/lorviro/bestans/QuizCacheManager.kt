/*
 * Keeps lists of QuizModel2 in an encrypted preference file under four keys per category: the Gson
 * JSON, the save time, a UUID digest of that JSON, and an optional tag. The save methods write
 * these keys in one edit. getCachedQuizData parses the JSON back, and the validity checks combine
 * presence, age and tag. A category must be saved before reads return anything but null. Saving an
 * empty list, or failing to parse what was stored, clears that category's keys.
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

class QuizCacheManager(private val context: Context) {
    private val masterKey = MasterKey.Builder(context)
        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
        .build()

    /**
     * Key names use deterministic AES256_SIV, so the same category key always maps to the same
     * stored entry and can be looked up; values use AES256_GCM.
     */
    private val sharedPreferences = EncryptedSharedPreferences.create(
        context,
        "encrypted_quiz_cache",
        masterKey,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )

    private val gson = Gson()

    // Cache quiz data with timestamp
    fun saveQuizData(category: String, quizList: List<QuizModel2>) {
        // Any exception while serializing or editing is only logged, so the caller gets no signal
        // and the previous entries remain.
        try {
            // Don't save empty data
            if (quizList.isEmpty()) {
                Log.w("QuizCacheManager", "Attempt to save empty data for $category, clearing cache instead")
                clearCategoryCache(category)
                return
            }

            val json = gson.toJson(quizList)
            val timestamp = System.currentTimeMillis()

            // The keys go into one editor, and apply() updates memory at once and writes to disk
            // in the background. The tag key is not touched here, so a tag from an earlier tagged
            // save stays in place.
            sharedPreferences.edit()
                .putString("${category}_data", json)
                .putLong("${category}_last_updated", timestamp)
                .putString("${category}_hash", generateHash(json))
                .apply()

            Log.d("QuizCacheManager", "Saved ${quizList.size} items for category: $category")
        } catch (e: Exception) {
            Log.e("QuizCacheManager", "Error saving cache for $category: ${e.message}")
        }
    }

    fun saveQuizDataWithTag(category: String, quizList: List<QuizModel2>, tag: String) {
        try {
            if (quizList.isEmpty()) {
                Log.w("QuizCacheManager", "Attempt to save empty data for $category, clearing cache instead")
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

            Log.d("QuizCacheManager", "Saved ${quizList.size} items for category: $category with tag: $tag")
        } catch (e: Exception) {
            Log.e("QuizCacheManager", "Error saving cache for $category: ${e.message}")
        }
    }

    // Get cached quiz data
    fun getCachedQuizData(category: String): List<QuizModel2>? {
        return try {
            val json = sharedPreferences.getString("${category}_data", null)
            // This return leaves the whole function, not just the try expression, so a missing key
            // yields null without logging.
            if (json.isNullOrEmpty()) {
                return null
            }

            val type = object : TypeToken<List<QuizModel2>>() {}.type
            val data = gson.fromJson<List<QuizModel2>>(json, type)

            if (data.isNullOrEmpty()) {
                Log.w("QuizCacheManager", "Cached data is empty for $category")
                null
            } else {
                Log.d("QuizCacheManager", "Retrieved ${data.size} cached items for $category")
                data
            }
        } catch (e: Exception) {
            Log.e("QuizCacheManager", "Error reading cache for $category: ${e.message}")
            // A parse failure removes all four keys, so hasCachedData for this category turns
            // false afterwards.
            clearCategoryCache(category) // Clear corrupted cache
            null
        }
    }

    // Check if cache is valid (within specified duration)
    fun isCacheValid(category: String, maxAgeMillis: Long = 1000L * 60 * 60 * 24 * 30): Boolean {
        val lastUpdated = sharedPreferences.getLong("${category}_last_updated", 0)
        // A category never saved reads lastUpdated as 0, so its age spans the whole time since the
        // epoch and the result is false. With the default of 2,592,000,000 ms (30 days), data
        // saved 10 days ago is 864,000,000 ms old and counts as valid.
        val isValid = (System.currentTimeMillis() - lastUpdated) < maxAgeMillis

        Log.d("QuizCacheManager", "Cache validity for $category: $isValid (last updated: ${Date(lastUpdated)})")
        return isValid
    }

    // Generate a name-based UUID hash of the data
    private fun generateHash(data: String): String {
        // nameUUIDFromBytes builds a version 3 UUID from an MD5 digest of the UTF-8 bytes, so
        // equal JSON always gives the same string; generateDataHash relies on this to compare
        // fresh data with getCachedHash.
        return UUID.nameUUIDFromBytes(data.toByteArray()).toString()
    }

    fun generateDataHash(quizList: List<QuizModel2>): String {
        val json = gson.toJson(quizList)
        return generateHash(json)
    }

    fun getCachedHash(category: String): String {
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
        // When no tag is stored, null never equals the non-null currentTag, so the check fails.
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

        Log.d("QuizCacheManager", "Cleared cache for category: $category")
    }

    // Clear all user-specific cache
    fun clearUserCache() {
        sharedPreferences.edit().clear().apply()
        Log.d("QuizCacheManager", "Cleared all user cache")
    }

    // Check if cache exists for a category
    fun hasCachedData(category: String): Boolean {
        return sharedPreferences.contains("${category}_data")
    }

    /**
     * The checks short-circuit left to right, so age and tag are read only when the data key
     * exists.
     */
    fun hasValidCachedDataWithTag(category: String, currentTag: String): Boolean {
        return hasCachedData(category) &&
                isCacheValid(category) &&
                isTagValid(category, currentTag)
    }
}
