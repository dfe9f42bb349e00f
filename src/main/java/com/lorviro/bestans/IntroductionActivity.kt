package com.lorviro.bestans

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate

import com.lorviro.bestans.databinding.ActivityIntroductionBinding

class IntroductionActivity : AppCompatActivity() {

    private lateinit var binding: ActivityIntroductionBinding // Binding object

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // This sets the night mode for the whole app, not only this screen.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO) // Disable dark mode
        binding = ActivityIntroductionBinding.inflate(layoutInflater) // Inflate layout
        setContentView(binding.root)

        binding.okButton.setOnClickListener {
            // Mark the introduction as shown
            val sharedPreferences = getSharedPreferences("com.lorviro.bestans.PREFERENCE_FILE_KEY", MODE_PRIVATE)
            val editor = sharedPreferences.edit()
            editor.putBoolean("INTRODUCTION_SHOWN", true)
            // apply() writes in the background, so the click does not wait on disk.
            editor.apply()

            // Start a new activity
            val intent = Intent(this, SignUpActivity::class.java)
            startActivity(intent)
            // This screen leaves the back stack, so Back from sign-up does not return here.
            finish() // Close the activity when the button is clicked

        }
    }
}
