/*
 * Checks the timed mock exam and the random exam builder under Robolectric. openExam puts
 * questions and a time in minutes on MockExamActivity's static fields before building it. answer
 * clicks the radio whose label ends in the chosen option, and next_btn scores the current answers
 * in a dialog whose texts are read by id. RandomMockExamActivity is fed recallData, and checkExam
 * clicks a button and inspects the list it leaves in those same statics.
 */
package com.lorviro.bestans

import android.app.Dialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.firebase.auth.FirebaseAuth
import com.google.gson.Gson
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MockExamTest {
    @Test fun examListsAnswersCountsAndScoresWrongAnswers() {
        TestHost.setUp()
        TestHost.createUser("ann@b.com", "secret1", approved = true, name = "Ann")
        FirebaseAuth.getInstance().signInWithEmailAndPassword("ann@b.com", "secret1")
        // Three questions and 90 minutes. Each question has the options right, wrong and maybe,
        // with right correct.
        val exam = openExam(List(3) { q("Q$it") }, "90")
        assertEquals("Welcome Ann", text(exam, R.id.Welcome_user))
        assertClock(exam, "01:30:00", "01:29:59")
        val container = exam.findViewById<LinearLayout>(R.id.questionListContainer)
        assertEquals(3, container.childCount)
        val options = radios(container.getChildAt(0)).map { it.text.toString() }
        // Options are lettered A. to C. by position, while the option texts are compared only as a
        // set, so their order is not fixed.
        assertEquals(listOf("A. ", "B. ", "C. "), options.map { it.take(3) })
        assertEquals(setOf("right", "wrong", "maybe"), options.map { it.drop(3) }.toSet())
        // Before any answer this shows 3. Answering Q0 and Q1 brings it to 1, the number of
        // questions still unanswered.
        assertEquals("3", text(exam, R.id.total_question_number))

        answer(exam, "Q0", "right")
        answer(exam, "Q1", "wrong")
        answer(exam, "Q1", "maybe") // a changed answer still counts once
        assertEquals("1", text(exam, R.id.total_question_number))

        exam.findViewById<View>(R.id.next_btn).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // 1 right out of 3 is 33.3 %, shown as 33, which is a fail.
        assertEquals("33 %", text(dialog, R.id.score_progress_text))
        assertEquals("Oops! You have failed", text(dialog, R.id.score_title))
        assertEquals("1 out of 3 are correct", text(dialog, R.id.score_subtitle))
        // The unanswered Q2 is only counted. The wrong Q1 is listed with its right answer, and the
        // correct Q0 does not appear.
        val listed = texts(dialog.findViewById(R.id.incorrect_answers_layout))
        assertTrue(listed.contains("Unanswered Questions: 1"))
        assertTrue(listed.any { it.startsWith("Question ") && it.endsWith(": Q1") })
        assertTrue(listed.contains("Correct Answer: right"))
        assertFalse(listed.any { it.endsWith(": Q0") || it.endsWith(": Q2") })
        dialog.findViewById<View>(R.id.finish_btn).performClick()
        assertTrue(exam.isFinishing)
    }

    @Test fun passedOnlyAboveHalfAndRescoredAfresh() {
        TestHost.setUp()
        val exam = openExam(listOf(q("Q0"), q("Q1")), "10")
        answer(exam, "Q0", "right")
        answer(exam, "Q1", "wrong")
        exam.findViewById<View>(R.id.next_btn).performClick()
        // Exactly half right, 50 %, still fails, so passing needs more than half.
        assertEquals("50 %", text(ShadowDialog.getLatestDialog(), R.id.score_progress_text))
        assertEquals("Oops! You have failed", text(ShadowDialog.getLatestDialog(), R.id.score_title))

        // Changing Q1 and submitting again scores all the answers afresh, giving 2 out of 2 and a
        // pass.
        answer(exam, "Q1", "right")
        exam.findViewById<View>(R.id.next_btn).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("Congrats! You have passed", text(dialog, R.id.score_title))
        assertEquals("2 out of 2 are correct", text(dialog, R.id.score_subtitle))
    }

    @Test fun atMost100QuestionsAndTimerTurnsRedThenFinishesExam() {
        TestHost.setUp()
        // 120 questions are cut to 100, and the time is 4 minutes.
        val exam = openExam(List(120) { q("Q$it") }, "4")
        assertEquals(100, exam.findViewById<LinearLayout>(R.id.questionListContainer).childCount)
        assertEquals("100", text(exam, R.id.total_question_number))
        val timer = exam.findViewById<View>(R.id.exam_timer)
        // After 50 s, 3:10 remains: the minutes show 03 and the timer is not red.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50))
        assertEquals("03", text(exam, R.id.minutes_text))
        assertFalse(shadowOf(timer.background).createdFromResId == R.drawable.timer_red_background)

        // At 70 s, 2:50 remains: the minutes show 02 and the background is red, so the switch
        // falls within those 20 s. No score has been shown yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        assertEquals("02", text(exam, R.id.minutes_text))
        assertEquals(R.drawable.timer_red_background, shadowOf(timer.background).createdFromResId)
        assertNull(ShadowDialog.getLatestDialog())

        // At 4:10 the time is up, and the score dialog opens on its own, out of the 100 kept
        // questions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3))
        assertEquals("0 out of 100 are correct", text(ShadowDialog.getLatestDialog(), R.id.score_subtitle))
    }

    /**
     * onBackPressed is deprecated, and calling it here opens the leave dialog.
     */
    @Suppress("DEPRECATION")
    @Test fun backAsksAndLeavesOnlyOnYes() {
        TestHost.setUp()
        val exam = openExam(listOf(q("Q0")), "10")
        exam.onBackPressed()
        var dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Leave the exam?", text(dialog, R.id.dialog_title))
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        TestHost.idle()
        assertFalse(exam.isFinishing)

        exam.onBackPressed()
        dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestHost.idle()
        assertTrue(exam.isFinishing)
    }

    @Test fun randomButtonsBuildExamsFromTheirTitledSets() {
        TestHost.setUp(recallData())
        val screen = Robolectric.buildActivity(RandomMockExamActivity::class.java).setup().get()
        val first = screen.findViewById<View>(R.id.loadQuestionsButton)
        val second = screen.findViewById<View>(R.id.loadRandomQuestionsButton)
        assertTrue(first.isEnabled && second.isEnabled)

        // From the seven sets, the first button takes 47 Medicine, 47 Pediatric and 6 Ethics
        // questions. The second takes 47 Surgery, 47 Obs and Gynae and 6 Community Medicine. Each
        // makes 100, and Anatomy is never used.
        checkExam(screen, first, mapOf("Medicine" to 47, "Pediatric" to 47, "Ethics" to 6))
        checkExam(screen, second, mapOf("Surgery" to 47, "Obs and Gynae" to 47, "Community Medicine" to 6))

        // A new exam reads the statics left by the last click: 100 questions and "120", which is
        // two hours.
        val exam = Robolectric.buildActivity(MockExamActivity::class.java).setup().get()
        assertEquals(100, exam.findViewById<LinearLayout>(R.id.questionListContainer).childCount)
        assertClock(exam, "02:00:00", "01:59:59")
    }

    @Test fun buttonsStayDisabledUntilDataLoads() {
        TestHost.setUp(recallData())
        TestHost.cutDatabase()
        val screen = Robolectric.buildActivity(RandomMockExamActivity::class.java).setup().get()
        val retry = screen.findViewById<View>(R.id.retryButton)
        // The tries end three tries at 3 s apart, so by 15 s they have given up and the retry
        // button shows. Both buttons stay disabled throughout.
        for (wait in listOf(0L, 15L)) { // while retrying, then after the retries gave up
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(wait))
            assertEquals(wait > 0, retry.visibility == View.VISIBLE)
            assertFalse(screen.findViewById<View>(R.id.loadQuestionsButton).isEnabled)
            assertFalse(screen.findViewById<View>(R.id.loadRandomQuestionsButton).isEnabled)
        }

        TestHost.useData(recallData())
        retry.performClick()
        TestHost.idle()
        assertTrue(screen.findViewById<View>(R.id.loadQuestionsButton).isEnabled)
        assertTrue(screen.findViewById<View>(R.id.loadRandomQuestionsButton).isEnabled)
    }

    private fun checkExam(screen: RandomMockExamActivity, button: View, counts: Map<String, Int>) {
        // Clearing the list means only this click can fill it.
        MockExamActivity.questionModelList = listOf()
        button.performClick()
        // The exam starts about 2 s after the click: nothing has started at 1900 ms, and it has
        // started by 2100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900))
        assertNull(shadowOf(screen).nextStartedActivity)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals(MockExamActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        val list = MockExamActivity.questionModelList
        // Question texts are "<title> #<n>", so the part before " #" is the set's title.
        assertEquals(counts, list.groupingBy { it.question.substringBefore(" #") }.eachCount())
        // 100 distinct entries mean no question is picked twice.
        assertEquals(100, list.toSet().size)
        assertEquals("120", MockExamActivity.time)
    }

    /** Each of the six titles with more questions than its cap, plus a set of another title. */
    private fun recallData(): String {
        // Every size exceeds the cap that checkExam expects for its title (47, 47 or 6), so each
        // pick has to choose among the set's questions.
        val sizes = listOf("Medicine" to 60, "Pediatric" to 50, "Ethics" to 9, "Surgery" to 48,
            "Obs and Gynae" to 55, "Community Medicine" to 7, "Anatomy" to 20)
        val sets = sizes.mapIndexed { i, (title, n) ->
            "${i + 1}" to MockModel("${i + 1}", title, "", "120", List(n) { q("$title #$it") }) }.toMap()
        // Only the recall mock exam category has data, in the tagged layout under tag "1".
        return Gson().toJson(mapOf("database" to mapOf("department" to
            mapOf("recall mock exam" to mapOf("tag" to "1", "data" to sets))), "firestore" to mapOf("users" to mapOf<String, Any>())))
    }

    /** The first tick comes a few ms after the start, as on a device, so it may show a second less. */
    private fun assertClock(exam: MockExamActivity, vararg shown: String) {
        val clock = listOf(R.id.hours_text, R.id.minutes_text, R.id.seconds_text).joinToString(":") { text(exam, it) }
        assertTrue(clock, clock in shown)
    }

    private fun q(text: String) = QuestionsModel(text, listOf("right", "wrong", "maybe"), "right")

    private fun openExam(questions: List<QuestionsModel>, time: String): MockExamActivity {
        // The statics are set before the activity is built, since it shows them as soon as setup
        // returns.
        MockExamActivity.questionModelList = questions
        MockExamActivity.time = time
        return Robolectric.buildActivity(MockExamActivity::class.java).setup().get().also { TestHost.idle() }
    }

    private fun answer(exam: MockExamActivity, question: String, option: String) {
        val container = exam.findViewById<LinearLayout>(R.id.questionListContainer)
        val item = (0 until container.childCount).map { container.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.question_text).text == question }
        // Matching on the end of the label finds the option whatever letter it was given.
        radios(item).first { it.text.endsWith(". $option") }.performClick()
    }

    private fun radios(view: View): List<RadioButton> = when (view) {
        is RadioButton -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { radios(view.getChildAt(it)) }
        else -> listOf()
    }

    /**
     * Only direct TextView children count, and nested views are not searched.
     */
    private fun texts(group: ViewGroup) = (0 until group.childCount).mapNotNull { (group.getChildAt(it) as? TextView)?.text?.toString() }

    private fun text(exam: MockExamActivity, id: Int) = exam.findViewById<TextView>(id).text.toString()

    private fun text(dialog: Dialog, id: Int) = dialog.findViewById<TextView>(id).text.toString()
}
