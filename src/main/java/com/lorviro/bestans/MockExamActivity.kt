/*
 * Runs a timed mock exam. It draws up to 100 questions from the list another screen stores in the
 * companion object, builds one card per question with shuffled radio-button options, counts down
 * the minutes held in the companion's time string, and scores the answers in a dialog. onCreate
 * fills the question cards before the timer starts. Both steps feed finishExam through shared
 * fields: selectedQuestions fixes each question's index, userAnswers maps those indices to the
 * chosen option text, and totalQuestions drives the unanswered counter. finishExam is reached from
 * the next button or when the timer ends, and a back press asks for confirmation first.
 */
package com.lorviro.bestans

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.lorviro.bestans.databinding.ActivityMockExamBinding
import com.lorviro.bestans.databinding.ScoreDialogBinding
import java.util.Locale

class MockExamActivity : AppCompatActivity(), View.OnClickListener {
    private lateinit var auth: FirebaseAuth
    private lateinit var firestore: FirebaseFirestore
    private lateinit var selectedQuestions: List<QuestionsModel>
    /**
     * Keyed by index in selectedQuestions. Picking another option for the same question overwrites
     * its entry, so the map's size is the number of questions answered, not the number of clicks.
     */
    private var userAnswers = mutableMapOf<Int, String>()
    private var totalQuestions = 0
    /**
     * Kept so that finishExam, the back dialog and onDestroy can cancel it; it stays null until
     * setupTimer runs.
     */
    private var countDownTimer: CountDownTimer? = null
    private var score = 0

    companion object {
        /**
         * MockExamAdapter writes both fields just before it starts this activity, and onCreate
         * reads them, so they must be set before launch. time holds whole minutes as text.
         */
        var questionModelList: List<QuestionsModel> = listOf()
        var time: String = ""
    }

    lateinit var binding: ActivityMockExamBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Portrait, or any value other than landscape, maps to sensor portrait, and landscape maps
        // to sensor landscape. The screen can still turn upside down but cannot switch between the
        // two.
        lockToCurrentOrientation()

        // Prevent screenshots and screen recording
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )

        // Force English language
        forceEnglishLanguage()

        // The default night mode applies to the whole app, not only this screen, and forces the
        // light theme.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)

        binding = ActivityMockExamBinding.inflate(layoutInflater)
        setContentView(binding.root)

        auth = FirebaseAuth.getInstance()
        firestore = FirebaseFirestore.getInstance()

        // The greeting loads asynchronously and may appear after the questions are already shown.
        setupUserGreeting()
        loadQuestions()  // โหลดคำถามก่อน แล้วค่อยตั้งเวลา
        setupTimer()

        binding.nextBtn.setOnClickListener(this)
    }

    private fun lockToCurrentOrientation() {
        val currentOrientation = resources.configuration.orientation
        requestedOrientation = when (currentOrientation) {
            Configuration.ORIENTATION_PORTRAIT -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            Configuration.ORIENTATION_LANDSCAPE -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            else -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        }
    }

    private fun setupUserGreeting() {
        val currentUser = auth.currentUser
        // Without a signed-in user, both fields fall back to Guest. A successful read of a
        // document that does not exist leaves whatever text the layout already shows.
        currentUser?.uid?.let { userId ->
            firestore.collection("users").document(userId).get()
                .addOnSuccessListener { document ->
                    if (document != null && document.exists()) {
                        val username = document.getString("name")
                        binding.WelcomeUser.text = "Welcome $username"
                        binding.userName.text = username
                    }
                }
                .addOnFailureListener {
                    binding.WelcomeUser.text = "Welcome Guest"
                    binding.userName.text = "Guest"
                }
        } ?: run {
            binding.WelcomeUser.text = "Welcome Guest"
            binding.userName.text = "Guest"
        }
    }

    private fun setupTimer() {
        // Converts minutes to milliseconds; for example, "90" gives 90 * 60 * 1000 = 5,400,000 ms.
        // The final multiply by a Long literal makes the product a Long.
        val totalTimeInMillis = time.toInt() * 60 * 1000L

        countDownTimer = object : CountDownTimer(totalTimeInMillis, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Convert milliseconds to hours, minutes, and seconds
                val hours = millisUntilFinished / 1000 / 60 / 60
                // For 5,400,000 ms: hours = 1, minutes = 90 % 60 = 30, seconds = 0, shown as
                // 01:30:00. The modulo keeps minutes and seconds below 60.
                val minutes = (millisUntilFinished / 1000 / 60) % 60
                val seconds = (millisUntilFinished / 1000) % 60

                // Update the TextViews with the time components
                binding.hoursText.text = String.format("%02d", hours)
                binding.minutesText.text = String.format("%02d", minutes)
                binding.secondsText.text = String.format("%02d", seconds)

                // Change background to red if time is less than 3 minutes
                if (millisUntilFinished <= 180000) { // 3 minutes = 180000ms
                    // Once the red background is set it stays for the rest of the countdown,
                    // because nothing resets it.
                    binding.examTimer.setBackgroundResource(R.drawable.timer_red_background)
                }
            }

            override fun onFinish() {
                finishExam() // Automatically finish the exam when time ends
            }
        }.start()
    }

    private fun loadQuestions() {
        // Shuffling first gives a random subset, and take caps it at 100, or fewer if the source
        // list is shorter. totalQuestions follows the actual size.
        selectedQuestions = questionModelList.shuffled().take(100)
        totalQuestions = selectedQuestions.size
        updateQuestionCounter()

        selectedQuestions.forEachIndexed { index, question ->
            val questionView = layoutInflater.inflate(R.layout.question_item, binding.questionListContainer, false)
            val questionTextView = questionView.findViewById<TextView>(R.id.question_text)
            val odd5Numbers = questionView.findViewById<TextView>(R.id.odd5Numbers)
            val questionNumberTextView = questionView.findViewById<TextView>(R.id.question_countview)
            questionTextView.text = question.question
            // Each card gets a fresh random five-digit number on every load.
            odd5Numbers.text = (10000..99999).random().toString()
            questionNumberTextView.text = (index + 1).toString()
            // The number badge starts red and turns green once any option on this card is checked.
            questionNumberTextView.setBackgroundResource(R.drawable.red_background)

            val radioGroup = RadioGroup(this).apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                orientation = RadioGroup.VERTICAL
            }

            // Options are reordered for each question, so the letter shown for an option differs
            // between loads. Scoring compares option text, not letters.
            val shuffledOptions = question.options.shuffled()

            shuffledOptions.forEachIndexed { optionIndex, option ->
                val radioButton = RadioButton(this).apply {
                    text = "${getOptionLetter(optionIndex)}. $option"
                    textSize = 16f 
                    setTextColor(Color.parseColor("#212121"))
                    typeface = Typeface.createFromAsset(assets,"fonts/cairo_medium.ttf")
                    setPadding(16, 16, 16, 16)
                    // Generated ids are unique, which lets the change listener find the checked
                    // button with an activity-wide findViewById.
                    id = View.generateViewId()
                }
                radioGroup.addView(radioButton)

                val separator = View(this).apply {
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        4 // Height of the separator line
                    ).apply {
                        setMargins(88, 1, 64, 48) // Adjust leftmargin, topmargin, rightmargin, bottommargin as needed
                    }
                    setBackgroundColor(Color.LTGRAY) // Color of the line
                }
                // The separators sit inside the RadioGroup between the buttons; they are plain
                // Views, not options.
                radioGroup.addView(separator) // Add the separator below the radio button
            }

            // Add a listener for when the answer changes
            radioGroup.setOnCheckedChangeListener { _, checkedId ->
                val selectedRadioButton = findViewById<RadioButton>(checkedId)
                questionNumberTextView.setBackgroundResource(R.drawable.green_background)
                // For the button text "C. Paris", substring(3) yields "Paris", which finishExam
                // then compares with question.correct.
                userAnswers[index] = selectedRadioButton.text.toString().substring(3) // remove "A. " part
                updateQuestionCounter()
            }

            questionView.findViewById<LinearLayout>(R.id.optionsContainer).addView(radioGroup)
            binding.questionListContainer.addView(questionView)
        }
    }

    private fun updateQuestionCounter() {
        // For example, 100 questions with 3 answered shows 97.
        val unansweredCount = totalQuestions - userAnswers.size
        binding.totalQuestionNumber.text = "$unansweredCount"
    }

    override fun onClick(v: View?) {
        if (v?.id == R.id.next_btn) {
            finishExam()
        }
    }

    /**
     * Cancelling the timer first stops onFinish from calling this again later. score restarts at 0
     * so that a repeat call does not add to an earlier tally.
     */
    fun finishExam() {
        countDownTimer?.cancel()
        score = 0

        userAnswers.forEach { (index, answer) ->
            val question = selectedQuestions.getOrNull(index)
            // Only answered questions are visited, so unanswered ones score nothing.
            if (question != null && answer == question.correct) {
                score++
            }
        }

        // The result is truncated to an integer: 2 of 3 gives 66.66, then 66. With zero questions,
        // 0/0 is NaN, which toInt turns into 0.
        val scorePercentage = (score.toFloat() / totalQuestions * 100).toInt()

        val dialogBinding = ScoreDialogBinding.inflate(layoutInflater)
        dialogBinding.scoreProgressIndicator.progress = scorePercentage
        dialogBinding.scoreProgressText.text = "$scorePercentage %"
        // The test is strictly above 50, so exactly 50 % counts as a fail.
        if (scorePercentage > 50) {
            dialogBinding.scoreTitle.text = "Congrats! You have passed"
            dialogBinding.scoreTitle.setTextColor(Color.BLUE)
        } else {
            dialogBinding.scoreTitle.text = "Oops! You have failed"
            dialogBinding.scoreTitle.setTextColor(Color.RED)
        }

        // Show the total number of correct and unanswered questions
        dialogBinding.scoreSubtitle.text = "$score out of $totalQuestions are correct"
        val unansweredCount = totalQuestions - userAnswers.size // Calculate unanswered questions
        val unansweredTextView = TextView(this).apply {
            text = "Unanswered Questions: $unansweredCount"
            setTextColor(Color.DKGRAY)
            textSize = 14f
            typeface = Typeface.createFromAsset(assets,"fonts/cairo_medium.ttf")
        }
        dialogBinding.incorrectAnswersLayout.addView(unansweredTextView)
        // Closing the activity takes the non-cancelable dialog with it.
        dialogBinding.finishBtn.setOnClickListener {
            finish()
        }

        // Lists only wrongly answered questions. mutableMapOf keeps insertion order, so they
        // appear in the order first answered, even if changed later.
        userAnswers.forEach { (index, answer) ->
            val question = selectedQuestions.getOrNull(index)
            if (question != null && answer != question.correct) {
                val questionText = TextView(this).apply {
                    text = "Question ${index + 1}: ${question.question}"
                    setTextColor(Color.RED)
                    typeface = Typeface.createFromAsset(assets,"fonts/cairo_medium.ttf")
                }

                val correctAnswerText = TextView(this).apply {
                    text = "Correct Answer: ${question.correct}"
                    setTextColor(Color.GREEN)
                    typeface = Typeface.createFromAsset(assets,"fonts/cairo_medium.ttf")
                }

                // Create a horizontal line (separator) between questions
                val separator = View(this).apply {
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        1 // Height of the separator line
                    ).apply {
                        setMargins(0, 16, 0, 16) // Add margin above and below the line
                    }
                    setBackgroundColor(Color.GRAY) // Color of the line
                }

                dialogBinding.incorrectAnswersLayout.addView(questionText)
                dialogBinding.incorrectAnswersLayout.addView(correctAnswerText)
                dialogBinding.incorrectAnswersLayout.addView(separator) // Add the separator line
            }
        }

        // The dialog is non-cancelable, so the finish button is the way out.
        AlertDialog.Builder(this)
            .setView(dialogBinding.root)
            .setCancelable(false)
            .show()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        val dialogView = layoutInflater.inflate(R.layout.dialog_exit_exam, null)
        val title = dialogView.findViewById<TextView>(R.id.dialog_title)
        val message = dialogView.findViewById<TextView>(R.id.dialog_message)

        // The dialog cannot be dismissed outside its buttons. Yes cancels the timer before the
        // default back handling closes the screen; No keeps the exam and its countdown running.
        val builder = AlertDialog.Builder(this)
            .setView(dialogView)
            .setPositiveButton("Yes") { _, _ ->
                countDownTimer?.cancel()
                super.onBackPressed()
            }
            .setNegativeButton("No") { dialog, _ -> dialog.dismiss() }
            .setCancelable(false)

        builder.show()
    }

    /**
     * onCreate calls this before the layout is inflated, so resources resolve in English with a
     * left-to-right layout direction.
     */
    private fun forceEnglishLanguage() {
        val locale = Locale("en")
        Locale.setDefault(locale)
        val config = Configuration(resources.configuration)
        config.setLocale(locale)
        config.setLayoutDirection(locale)
        resources.updateConfiguration(config, resources.displayMetrics)
    }

    private fun getOptionLetter(index: Int): Char {
        // Adding an Int to a Char advances the letter: 0 gives 'A' and 2 gives 'C'.
        return 'A' + index
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops further ticks from updating the binding after the activity is destroyed.
        countDownTimer?.cancel()
    }
}
