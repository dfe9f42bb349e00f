/*
 * Checks that each of three sync workers keeps its category's encrypted cache in step with the
 * department data that TestHost serves. Each Sync ties a worker to a category, the screen whose
 * opening schedules its unique work, the preferences file it writes, and a reader that turns the
 * cache into titles. The tests run workers directly through run, or through WorkManager's test
 * driver, and then compare the cached titles. They also edit the encrypted store by hand, through
 * store, to backdate or corrupt an entry.
 */
package com.lorviro.bestans

import android.app.Activity
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The sync workers and the encrypted per-category caches. */
@RunWith(RobolectricTestRunner::class)
class CacheSyncTest {
    /** A worker, a category it syncs, the screen that schedules it, and that cache's store and reader. */
    private class Sync(
        val worker: Class<out ListenableWorker>, val category: String, val screen: Class<out Activity>,
        val work: String, val store: String, val titles: (String) -> List<String>?)

    private val syncs = listOf(
        Sync(QuizSyncWorker::class.java, "study mode", MainActivity2::class.java, "quiz_sync_work",
            "encrypted_quiz_cache") { c -> QuizCacheManager(TestHost.context).getCachedQuizData(c)?.map { it.title } },
        Sync(QuizModelSyncWorker::class.java, "old files mock exam", OldFilesMockExamActivity::class.java, "quizmodel_sync_work",
            "encrypted_quiz_model_cache") { c -> QuizModelCacheManager(TestHost.context).getCachedQuizData(c)?.map { it.title } },
        Sync(MockModelSyncWorker::class.java, "local mock exam", LocalMockExamActivity::class.java, "mockmodel_sync_work",
            "encrypted_mockmodel_cache") { c -> MockModelCacheManager(TestHost.context).getCachedMockData(c)?.map { it.title } })

    /** The app's encrypted store, opened as the cache managers open it. */
    private fun store(name: String) = EncryptedSharedPreferences.create(
        TestHost.context, name,
        MasterKey.Builder(TestHost.context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM)

    /**
     * startWork().get() blocks until the worker finishes. Every call here must return success,
     * including runs against empty data or an unreadable item.
     */
    private fun run(sync: Sync) =
        assertEquals(ListenableWorker.Result.success(), TestListenableWorkerBuilder.from(TestHost.context, sync.worker).build().startWork().get())

    @Test fun scheduledWorkRefreshesTheScreensCacheWhenTheTagChanges() {
        TestHost.setUp(Lists.db(Lists.tagged("1", "AB")))
        val driver = WorkManagerTestInitHelper.getTestDriver(TestHost.context)!!
        for (sync in syncs) {
            // Opening each screen schedules its unique work and fills its cache with A and B from
            // tag "1".
            Robolectric.buildActivity(sync.screen).setup()
            TestHost.idle()
            assertEquals(listOf("A", "B"), sync.titles(sync.category))
        }
        TestHost.useData(Lists.db(Lists.tagged("2", "CD")))
        for (sync in syncs) {
            // Opening the screen enqueued exactly one periodic request under this name, which
            // single() enforces. Marking its constraints and period delay as met lets the test
            // driver run it.
            val id = WorkManager.getInstance(TestHost.context).getWorkInfosForUniqueWork(sync.work).get().single().id
            driver.setAllConstraintsMet(id)
            driver.setPeriodDelayMet(id)
            // That run does not finish on this thread. The loop therefore polls the cache every 20
            // ms and gives up after 10 s, and the assert then reports the work name.
            val end = System.currentTimeMillis() + 10_000
            while (sync.titles(sync.category) != listOf("C", "D") && System.currentTimeMillis() < end) Thread.sleep(20)
            assertEquals(sync.work, listOf("C", "D"), sync.titles(sync.category))
        }
    }

    @Test fun unchangedTagSkipsTheDownloadUnlessTheCacheIsOlderThan30DaysAndEmptyDataKeepsTheCache() {
        TestHost.setUp(Lists.db(Lists.tagged("1", "AB")))
        for (sync in syncs) run(sync)
        // Same tag "1" with new sets, so the first run keeps A and B because an unchanged tag
        // skips the download.
        TestHost.useData(Lists.db(Lists.tagged("1", "CD")))
        for (sync in syncs) {
            run(sync)
            assertEquals(sync.worker.simpleName, listOf("A", "B"), sync.titles(sync.category))
            // 31 days is 31 × 86,400,000 = 2,678,400,000 ms, which is more than an Int holds,
            // hence 31L. The next run sees a cache older than 30 days and downloads C and D
            // despite the same tag.
            store(sync.store).edit().putLong("${sync.category}_last_updated",
                System.currentTimeMillis() - 31L * 24 * 60 * 60 * 1000).commit()
            run(sync)
            assertEquals(sync.worker.simpleName, listOf("C", "D"), sync.titles(sync.category))
        }
        // Tag "2" with an empty data object: the runs still succeed, and the cache keeps C and D.
        TestHost.useData(Lists.db("""{"tag":"2","data":{}}"""))
        for (sync in syncs) {
            run(sync)
            assertEquals(sync.worker.simpleName, listOf("C", "D"), sync.titles(sync.category))
        }
    }

    @Test fun oldLayoutIsSyncedThroughTheFallbackWhichSkipsTheDataChildAndAnUnchangedHashLeavesTheCache() {
        TestHost.setUp(Lists.db("""{"tag":"4",${Lists.items("AB")}}"""))
        for (sync in syncs) {
            run(sync)
            assertEquals(sync.worker.simpleName, listOf("A", "B"), sync.titles(sync.category))
        }
        // Each cache's write time is saved first. The 5 ms sleep makes any rewrite store a
        // different value, so an equal value after the next run shows that the same content under
        // the same tag left the cache untouched.
        val saved = syncs.map { store(it.store).getLong("${it.category}_last_updated", 0) }
        Thread.sleep(5)
        for ((i, sync) in syncs.withIndex()) {
            run(sync)
            assertEquals(sync.worker.simpleName, saved[i], store(sync.store).getLong("${sync.category}_last_updated", 0))
        }
        // Same tag "4" but with set C in place of B. In this layout, the change of content alone
        // refreshes the cache to A and C.
        TestHost.useData(Lists.db("""{"tag":"4",${Lists.items("AC")}}"""))
        for (sync in syncs) {
            run(sync)
            assertEquals(sync.worker.simpleName, listOf("A", "C"), sync.titles(sync.category))
        }
        // An item that can't be read fails the tagged sync; its fallback must not take "data" for a set.
        TestHost.useData(Lists.db("""{"tag":"5","data":{${Lists.items("B")},"2":"draft"}}"""))
        for (sync in syncs) {
            run(sync)
            assertEquals(sync.worker.simpleName, listOf("A", "C"), sync.titles(sync.category))
        }
    }

    @Test fun corruptCacheIsClearedWithItsTag() {
        TestHost.setUp()
        for (sync in syncs) {
            // A data value that is not JSON is stored with a tag. Reading it yields null and also
            // removes the tag, so a later sync with tag "1" cannot skip the download as it would
            // for a valid cache.
            store(sync.store).edit().putString("${sync.category}_data", "{not json")
                .putString("${sync.category}_tag", "1").commit()
            assertNull(sync.titles(sync.category))
            assertNull(sync.worker.simpleName, store(sync.store).getString("${sync.category}_tag", null))
        }
    }
}
