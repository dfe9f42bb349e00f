package com.lorviro.bestans

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.lorviro.bestans.databinding.ActivityFullNotificationBinding

/**
 * Shows one notification's title and full text, handed in by NotificationActivity as the extras
 * "title" and "fullText".
 */
class FullNotificationView : AppCompatActivity() {

    private lateinit var binding: ActivityFullNotificationBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityFullNotificationBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.fullNotificationTitle.text = intent.getStringExtra("title")
        binding.fullNotificationText.text = intent.getStringExtra("fullText")
    }
}
