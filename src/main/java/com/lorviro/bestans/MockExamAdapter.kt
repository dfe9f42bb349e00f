/*
 * Shows each mock exam as a row with its title, subtitle and duration, and starts MockExamActivity
 * when a row is tapped. Before launching, it writes the tapped model's question list and time into
 * MockExamActivity's companion fields, which that activity reads in onCreate. An optional click
 * listener is told the tapped position first.
 */
package com.lorviro.bestans

import android.content.Intent
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.lorviro.bestans.databinding.MockExamItemRecyclerRowBinding

class MockExamAdapter (private val mockExamList: List<MockModel>) :
    RecyclerView.Adapter<MockExamAdapter.MyViewHolder>() {

    // Interface for handling item clicks
    interface OnItemClickListener {
        fun onItemClick(position: Int)
    }

    private var onItemClickListener: OnItemClickListener? = null

    fun setOnItemClickListener(listener: OnItemClickListener) {
        onItemClickListener = listener
    }

    class MyViewHolder(private val binding: MockExamItemRecyclerRowBinding) : RecyclerView.ViewHolder(binding.root) {
        /**
         * The listener is captured at bind time, so a listener set later reaches a row only when
         * that row is bound again.
         */
        fun bind(model: MockModel, listener: OnItemClickListener?) {
            binding.mockExamTitleText.text = model.title
            binding.mockExamSubtitleText.text = model.subtitle
            binding.mockExamTimeText.text = model.time+" min"

            binding.root.setOnClickListener {
                listener?.onItemClick(adapterPosition) // Notify the listener with the position
                val intent = Intent(binding.root.context, MockExamActivity::class.java)
                // These static fields must be assigned before startActivity, because the new
                // activity reads them when it is created.
                MockExamActivity.questionModelList = model.questionList
                MockExamActivity.time = model.time
                binding.root.context.startActivity(intent)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val binding = MockExamItemRecyclerRowBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return MyViewHolder(binding)
    }

    override fun getItemCount(): Int {
        return mockExamList.size
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        holder.bind(mockExamList[position], onItemClickListener)
    }
}
