/*
 * Shows a list of study sets, each a QuizModel2 with a title, subtitle and questionList.
 * onCreateViewHolder inflates a row, and onBindViewHolder passes the model to MyViewHolder.bind.
 * bind resets the row and sets a click listener that opens and closes a container of question
 * views. addQuestions builds those views on the first open, and later taps reuse them until the
 * holder is bound again.
 */
package com.lorviro.bestans

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lorviro.bestans.databinding.QuizItemRecyclerRow2Binding

/**
 * Lists study sets. A tap on a row opens that set's questions in place, each with its options and
 * the correct option marked; another tap closes them.
 */
class QuizAdapter(private val quizModelList: List<QuizModel2>) :
    RecyclerView.Adapter<QuizAdapter.MyViewHolder>() {

    class MyViewHolder(private val binding: QuizItemRecyclerRow2Binding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(model: QuizModel2) {
            binding.quizTitleText.text = model.title
            binding.quizSubtitleText.text = model.subtitle
            // Holders are reused, so questions of an earlier set are dropped.
            binding.questionListContainer.removeAllViews()
            // Each bind starts the row collapsed, so a row scrolled back into view is closed even
            // if it was open before.
            binding.questionListContainer.visibility = View.GONE

            binding.root.setOnClickListener {
                val container = binding.questionListContainer
                if (container.visibility == View.VISIBLE) {
                    container.visibility = View.GONE
                } else {
                    // Questions are added only while the container is empty, so reopening a row
                    // reuses the views from the first open instead of adding a second copy.
                    if (container.childCount == 0) {
                        addQuestions(model.questionList)
                    }
                    container.visibility = View.VISIBLE
                }
            }
        }

        /**
         * Inflates one question_item per question without attaching it, numbers it from 1 and
         * appends it. An empty list adds nothing, so the container stays empty and the next open
         * tries again.
         */
        private fun addQuestions(questions: List<QuestionModel2>) {
            val context = binding.root.context
            questions.forEachIndexed { index, question ->
                val questionView = LayoutInflater.from(context)
                    .inflate(R.layout.question_item, binding.questionListContainer, false)
                questionView.findViewById<TextView>(R.id.question_countview).text = (index + 1).toString()
                questionView.findViewById<TextView>(R.id.question_text).text = question.question

                val optionsContainer = questionView.findViewById<LinearLayout>(R.id.optionsContainer)
                question.options.forEachIndexed { optionIndex, option ->
                    optionsContainer.addView(TextView(context).apply {
                        // The letter comes from character arithmetic: option index 2 gives 'A' + 2
                        // = 'C', so "Paris" at index 2 shows as "C. Paris".
                        text = "${'A' + optionIndex}. $option"
                        textSize = 16f
                        setPadding(16, 16, 16, 16)
                        // The comparison is on exact text, so every option equal to correct gets
                        // the border, and no option gets it if none matches.
                        if (option == question.correct) {
                            setBackgroundResource(R.drawable.correct_option_border_bg)
                        }
                    })
                }
                binding.questionListContainer.addView(questionView)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val binding = QuizItemRecyclerRow2Binding.inflate(LayoutInflater.from(parent.context), parent, false)
        return MyViewHolder(binding)
    }

    override fun getItemCount(): Int {
        return quizModelList.size
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        holder.bind(quizModelList[position])
    }
}
