/*
 * Shows old files exams as rows with a title, subtitle and time, and starts MockExamActivity when
 * a row is tapped. The exam is not put into the Intent. The listener writes the question list and
 * the time into MockExamActivity's companion fields just before startActivity, so those fields are
 * set before the activity starts.
 */
package com.lorviro.bestans

import android.content.Intent
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.lorviro.bestans.databinding.QuizItemRecyclerRowBinding

/**
 * Lists old files exams; a tap hands the chosen exam to MockExamActivity through its companion
 * fields, as MockExamAdapter does.
 */
class QuizListAdapter(private val quizModelList: List<QuizModel>) :
    RecyclerView.Adapter<QuizListAdapter.MyViewHolder>() {

    class MyViewHolder(private val binding: QuizItemRecyclerRowBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(model: QuizModel) {
            binding.quizTitleText.text = model.title
            binding.quizSubtitleText.text = model.subtitle
            // time is a String and is shown as it is, so "90" appears as "90 min".
            binding.quizTimeText.text = model.time + " min"

            binding.root.setOnClickListener {
                // Both fields are overwritten on each tap, so the exam tapped last is the one the
                // activity gets.
                MockExamActivity.questionModelList = model.questionList
                MockExamActivity.time = model.time
                binding.root.context.startActivity(Intent(binding.root.context, MockExamActivity::class.java))
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val binding = QuizItemRecyclerRowBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return MyViewHolder(binding)
    }

    override fun getItemCount(): Int {
        return quizModelList.size
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        holder.bind(quizModelList[position])
    }
}
