/*
 * Drives the list screens and the random mock exam under Robolectric, with department data built
 * by Lists. Each Screen pairs an activity with the unique work it should schedule and that work's
 * worker class. open builds and settles a screen, and rows lays out its RecyclerView so the titles
 * can be read from the rows. The tests cover listing, the tag rules for cache and download, the
 * old layout, the empty state with retry, timed retries on an unreadable database, and what a row
 * tap does.
 */
package com.lorviro.bestans

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Data for department/<category>: sets named by one letter, each with one question whose right option is "<letter> ok". */
internal object Lists {
    /**
     * These are keys under department. db writes the same node under each one, so every screen and
     * worker finds data whichever category it reads.
     */
    val categories = listOf("study mode", "recall study", "local study", "old files mock exam", "recall mock exam", "local mock exam")

    /** Set A takes 30 minutes, B 60, C 90, D 120. */
    fun set(t: String) = """{"id":"$t","title":"$t","subtitle":"$t sub","time":"${(t[0] - '@') * 30}",""" +
        """"questionList":[{"question":"$t q","options":["x","$t ok","y"],"correct":"$t ok"}]}"""

    /**
     * Keys count from 1 by position, so items("AC") puts A under "1" and C under "2".
     */
    fun items(titles: String) = titles.withIndex().joinToString(",") { (i, t) -> "\"${i + 1}\":${set("$t")}" }

    /** New layout {tag, data:{...}}; titles "AB" gives sets A and B. */
    fun tagged(tag: String, titles: String) = """{"tag":"$tag","data":{${items(titles)}}}"""

    /** Every category given the same node (none when null). */
    fun db(node: String?) = """{"database":{"department":{${
        if (node == null) "" else categories.joinToString(",") { "\"$it\":$node" }}}}}"""
}

/** The seven list screens and the random mock exam, their rows and loading rules. */
@RunWith(RobolectricTestRunner::class)
class ListScreensTest {
    /**
     * work is the unique work name the screen enqueues, and worker is the class whose name
     * WorkManager adds to that work's tags.
     */
    private class Screen(val cls: Class<out Activity>, val work: String, val worker: Class<*>)

    private val study = listOf(
        Screen(MainActivity2::class.java, "quiz_sync_work", QuizSyncWorker::class.java),
        Screen(RecallsStudyActivity::class.java, "quiz_sync_work", QuizSyncWorker::class.java),
        Screen(LocalStudyActivity::class.java, "quiz_sync_work", QuizSyncWorker::class.java))
    /**
     * Only the old-files screen uses the quiz-model worker. The recall and local exams share the
     * mock-model work with the random screen.
     */
    private val exams = listOf(
        Screen(OldFilesMockExamActivity::class.java, "quizmodel_sync_work", QuizModelSyncWorker::class.java),
        Screen(RecallsMockExamActivity::class.java, "mockmodel_sync_work", MockModelSyncWorker::class.java),
        Screen(LocalMockExamActivity::class.java, "mockmodel_sync_work", MockModelSyncWorker::class.java))
    private val lists = study + exams
    private val random = Screen(RandomMockExamActivity::class.java, "mockmodel_sync_work", MockModelSyncWorker::class.java)

    private fun open(screen: Screen): Activity =
        Robolectric.buildActivity(screen.cls).setup().get().also { TestHost.idle() }

    /** The rows' first texts (titles), after a layout of the list. */
    private fun rows(activity: Activity): List<String> {
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        // A hidden list, or one without an adapter, counts as having no rows, as in the empty
        // state.
        if (list.visibility != View.VISIBLE || list.adapter == null) return emptyList()
        // The list is measured and laid out by hand at 1080 × 5000 px so that its rows are created
        // as children. That height fits every row of these small lists, which the count check
        // confirms.
        list.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(5000, MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 5000)
        assertEquals(list.adapter!!.itemCount, list.childCount)
        // The first TextView in depth-first order is taken as the row's title.
        return (0 until list.childCount).map { texts(list.getChildAt(it)).first() }
    }

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun row(activity: Activity, position: Int): View {
        // Laying out first makes the view holders exist, and !! fails if the position was not laid
        // out.
        rows(activity)
        return activity.findViewById<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun shown(activity: Activity, id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    private fun randomEnabled(activity: Activity) =
        activity.findViewById<View>(R.id.loadQuestionsButton).isEnabled && activity.findViewById<View>(R.id.loadRandomQuestionsButton).isEnabled

    @Test fun eachScreenListsBothSetsAndSchedulesItsSync() {
        TestHost.setUp(Lists.db(Lists.tagged("1", "AB")))
        val workManager = WorkManager.getInstance(TestHost.context)
        for (screen in lists + random) {
            // Several screens share a work name. Cancelling all work first means the ENQUEUED
            // state can only come from the screen just opened.
            workManager.cancelAllWork().result.get()
            val activity = open(screen)
            if (screen === random) assertTrue(randomEnabled(activity))
            else assertEquals(screen.cls.simpleName, listOf("A", "B"), rows(activity))
            val work = workManager.getWorkInfosForUniqueWork(screen.work).get().single()
            assertEquals(screen.cls.simpleName, WorkInfo.State.ENQUEUED, work.state)
            assertTrue(work.tags.contains(screen.worker.name))
        }
    }

    @Test fun sameTagShowsTheCacheEvenOfflineAndAChangedTagDownloadsAnew() {
        TestHost.setUp(Lists.db(Lists.tagged("1", "AB")))
        for (screen in lists) open(screen)
        // Same tag "1" with new sets: the screens keep showing the cached A and B, even after
        // cutDatabase leaves nothing to read. Tag "2" then brings C and D.
        TestHost.useData(Lists.db(Lists.tagged("1", "CD")))
        for (screen in lists) assertEquals(screen.cls.simpleName, listOf("A", "B"), rows(open(screen)))
        TestHost.cutDatabase()
        for (screen in lists) assertEquals(screen.cls.simpleName, listOf("A", "B"), rows(open(screen)))
        TestHost.useData(Lists.db(Lists.tagged("2", "CD")))
        for (screen in lists) assertEquals(screen.cls.simpleName, listOf("C", "D"), rows(open(screen)))
    }

    @Test fun oldLayoutIsReadSkippingItsTagChild() {
        // Here "tag" sits beside the numbered sets, and it must not become a row.
        TestHost.setUp(Lists.db("""{"tag":"4",${Lists.items("AB")}}"""))
        for (screen in lists) assertEquals(screen.cls.simpleName, listOf("A", "B"), rows(open(screen)))
    }

    @Test fun missingCategoryShowsEmptyStateWhoseRetryButtonReloads() {
        TestHost.setUp(Lists.db(null))
        // All screens are opened before any category exists, so each shows its failed state at
        // once. The same activities are then retried once data is present.
        val opened = (lists + random).map { open(it) }
        for (activity in opened) {
            assertTrue(shown(activity, R.id.retryButton))
            if (activity is RandomMockExamActivity) assertTrue(!randomEnabled(activity))
            else assertTrue(shown(activity, R.id.emptyState) && rows(activity).isEmpty())
        }
        TestHost.useData(Lists.db(Lists.tagged("1", "AB")))
        for (activity in opened) {
            activity.findViewById<View>(R.id.retryButton).performClick()
            TestHost.idle()
            if (activity is RandomMockExamActivity) assertTrue(randomEnabled(activity))
            else assertTrue(rows(activity) == listOf("A", "B") && !shown(activity, R.id.emptyState))
        }
    }

    @Test fun unreadableDatabaseWithoutCacheRetriesThreeTimesThreeSecondsApartThenOffersRetry() {
        TestHost.setUp()
        TestHost.cutDatabase()
        for (screen in lists + random) {
            val activity = open(screen)
            // With no cache, tries run 3 s apart. Attempt 1's toast shows at open, attempt 2's at
            // 3000 ms and attempt 3's at 6000 ms, and the retry button appears only 3000 ms after
            // that. The 2900 ms step checks that nothing changes early.
            for (attempt in 1..3) {
                assertEquals(screen.cls.simpleName, "Connection failed. Retrying... ($attempt/3)", ShadowToast.getTextOfLatestToast())
                assertTrue(!shown(activity, R.id.retryButton))
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900))
                assertEquals("Connection failed. Retrying... ($attempt/3)", ShadowToast.getTextOfLatestToast())
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            }
            assertTrue(screen.cls.simpleName, shown(activity, R.id.retryButton))
        }
    }

    @Test fun studyRowTapShowsThatSetsQuestionsWithTheRightOptionMarkedAndASecondTapHidesThem() {
        TestHost.setUp(Lists.db(Lists.tagged("1", "AB")))
        for (screen in study) {
            // Position 1 is set B.
            val item = row(open(screen), 1)
            val questions = item.findViewById<LinearLayout>(R.id.questionListContainer)
            item.performClick()
            assertTrue(questions.visibility == View.VISIBLE)
            // The texts are the question number, an empty text, the question, and then the options
            // lettered by position. The right option "B ok" is at letter B.
            assertEquals(listOf("1", "", "B q", "A. x", "B. B ok", "C. y"), texts(questions))
            val options = questions.findViewById<LinearLayout>(R.id.optionsContainer)
            assertNull(options.getChildAt(0).background)
            // Only the right option gets the correct-option border, and the others have no
            // background.
            assertEquals(R.drawable.correct_option_border_bg, shadowOf(options.getChildAt(1).background).createdFromResId)
            assertNull(options.getChildAt(2).background)
            item.performClick()
            assertEquals(View.GONE, questions.visibility)
        }
    }

    @Test fun examRowTapStartsMockExamWithThatSetsQuestionsAndTime() {
        TestHost.setUp(Lists.db(Lists.tagged("1", "AB")))
        for (screen in exams) {
            val activity = open(screen)
            val item = row(activity, 1)
            // These are the title, the subtitle and B's time of 60 with " min" added.
            assertEquals(listOf("B", "B sub", "60 min"), texts(item))
            item.performClick()
            val started = shadowOf(activity).nextStartedActivity
            assertNotNull(screen.cls.simpleName, started)
            assertEquals(MockExamActivity::class.java.name, started.component!!.className)
            // The tap hands the set to the exam through MockExamActivity's static time and
            // questionModelList, which are read back here.
            assertEquals("60", MockExamActivity.time)
            assertEquals(listOf("B q"), MockExamActivity.questionModelList.map { it.question })
            assertEquals("B ok", MockExamActivity.questionModelList[0].correct)
        }
    }
}
