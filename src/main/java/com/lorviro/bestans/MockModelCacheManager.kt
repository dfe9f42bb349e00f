/*
 * Caches lists of MockModel per category in an encrypted SharedPreferences file, storing each list
 * as Gson JSON together with a save timestamp, a name-based UUID hash of that JSON and,
 * optionally, a caller-supplied tag. Each category uses four keys formed by suffixing the category
 * name, and the save and clear methods work on that same key set. Reads return null instead of
 * throwing, and writes are committed asynchronously through apply. hasValidCachedDataWithTag
 * combines the presence, age and tag checks.
 */
package com.lorviro.bestans

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.Date
import java.util.UUID

class MockModelCacheManager(private val context: Context) {

    /**
     * The master key is created or loaded from the Android keystore. The preferences initializer
     * below reads it, so this field must stay declared first.
     */
    private val masterKey = MasterKey.Builder(context)
        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
        .build()

    private val sharedPreferences: SharedPreferences = EncryptedSharedPreferences.create(
        context,
        "encrypted_mockmodel_cache",
        masterKey,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )

    private val gson = Gson()

    fun saveMockData(category: String, mockList: List<MockModel>) {
        try {
            // An empty list is never stored. It removes all four keys for the category, including
            // any tag, so later reads return null.
            if (mockList.isEmpty()) {
                Log.w(TAG, "Attempt to save empty data for $category, clearing cache instead")
                clearCategoryCache(category)
                return
            }

            val jsonData = gson.toJson(mockList)
            val timestamp = System.currentTimeMillis()

            // The three keys share one editor so they are written together. apply persists
            // asynchronously and reports no failure, and any tag from an earlier
            // saveMockDataWithTag is left unchanged.
            sharedPreferences.edit()
                .putString("${category}_data", jsonData)
                .putLong("${category}_last_updated", timestamp)
                .putString("${category}_hash", generateHash(jsonData))
                .apply()

            Log.d(TAG, "Saved ${mockList.size} items for category: $category")
        } catch (e: Exception) {
            Log.e(TAG, "Error saving cache for $category: ${e.message}")
        }
    }

    fun saveMockDataWithTag(category: String, mockList: List<MockModel>, tag: String) {
        try {
            if (mockList.isEmpty()) {
                Log.w(TAG, "Attempt to save empty data for $category, clearing cache instead")
                clearCategoryCache(category)
                return
            }

            val jsonData = gson.toJson(mockList)
            val timestamp = System.currentTimeMillis()

            sharedPreferences.edit()
                .putString("${category}_data", jsonData)
                .putLong("${category}_last_updated", timestamp)
                .putString("${category}_hash", generateHash(jsonData))
                .putString("${category}_tag", tag)
                .apply()

            Log.d(TAG, "Saved ${mockList.size} items for category: $category with tag: $tag")
        } catch (e: Exception) {
            Log.e(TAG, "Error saving cache for $category: ${e.message}")
        }
    }

    fun getCachedMockData(category: String): List<MockModel>? {
        return try {
            val jsonData = sharedPreferences.getString("${category}_data", null)

            // A missing key and an empty string both yield null without logging.
            if (!jsonData.isNullOrEmpty()) {
                val type = object : TypeToken<List<MockModel>>() {}.type
                // Gson can return null for input such as the JSON literal null, so the result is
                // checked again below.
                val cachedData = gson.fromJson<List<MockModel>>(jsonData, type)

                if (!cachedData.isNullOrEmpty()) {
                    Log.d(TAG, "Retrieved ${cachedData.size} cached items for $category")
                    cachedData
                } else {
                    Log.w(TAG, "Cached data is empty for $category")
                    null
                }
            } else {
                null
            }
        } catch (e: Exception) {
            // Any decryption or parse failure drops the whole category, so the next read starts
            // clean instead of failing again.
            Log.e(TAG, "Error reading cache for $category: ${e.message}")
            clearCategoryCache(category)
            null
        }
    }

    fun getLastUpdated(category: String): Long {
        // Returns 0 when the category was never saved, which makes isCacheValid false for any
        // realistic maxAge.
        return sharedPreferences.getLong("${category}_last_updated", 0L)
    }

    fun getCachedHash(category: String): String {
        return sharedPreferences.getString("${category}_hash", "") ?: ""
    }

    fun getCachedTag(category: String): String? {
        return sharedPreferences.getString("${category}_tag", null)
    }

    fun isTagValid(category: String, currentTag: String): Boolean {
        val cachedTag = getCachedTag(category)
        // currentTag is non-null, so a category saved without a tag never matches.
        return cachedTag == currentTag
    }

    fun clearUserCache() {
        // Removes every key in the file, for all categories at once.
        sharedPreferences.edit().clear().apply()
        Log.d(TAG, "Cleared all user cache")
    }

    fun clearCategoryCache(category: String) {
        sharedPreferences.edit()
            .remove("${category}_data")
            .remove("${category}_last_updated")
            .remove("${category}_hash")
            .remove("${category}_tag")
            .apply()
        Log.d(TAG, "Cleared cache for category: $category")
    }

    // Default max age is 30 days in milliseconds
    fun isCacheValid(category: String, maxAge: Long = 30L * 24 * 60 * 60 * 1000): Boolean {
        val lastUpdated = getLastUpdated(category)
        // Example: the default maxAge is 2,592,000,000 ms. Data saved 31 days ago exceeds it,
        // giving false, while data saved 29 days ago gives true.
        val isValid = System.currentTimeMillis() - lastUpdated < maxAge
        Log.d(TAG, "Cache validity for $category: $isValid (last updated: ${Date(lastUpdated)})")
        return isValid
    }

    // Name-based UUID of the UTF-8 bytes, used as a content hash
    private fun generateHash(data: String): String {
        return UUID.nameUUIDFromBytes(data.toByteArray()).toString()
    }

    fun generateDataHash(mockList: List<MockModel>): String {
        // Uses the same Gson instance as the save methods, so an unchanged list yields the hash
        // stored under the category's _hash key.
        val jsonData = gson.toJson(mockList)
        return generateHash(jsonData)
    }

    fun hasCachedData(category: String): Boolean {
        return sharedPreferences.contains("${category}_data")
    }

    fun hasValidCachedDataWithTag(category: String, currentTag: String): Boolean {
        // Evaluated left to right with short-circuiting: age and tag are checked only when data
        // exists, and isCacheValid logs each time it runs.
        return hasCachedData(category) &&
                isCacheValid(category) &&
                isTagValid(category, currentTag)
    }

    companion object {
        private const val TAG = "MockModelCacheManager"
    }
}
