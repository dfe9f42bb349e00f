/*
 * Main menu screen. On creation it forces English and light mode, inflates the layout, loads a
 * greeting from the user's Firestore document, and wires the bell icon and seven tiles to other
 * activities. It also requests notification permission. While the activity is started, an
 * auth-state listener checks the signed-in user's document: the user must be approved, and the
 * account is tied to one device ID, which is saved the first time none is stored. A sign-out, or
 * an unapproved, missing or mismatched account, clears the local caches and sync work and sends
 * the user to SignInActivity with the back stack cleared.
 */
package com.lorviro.bestans

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.Log
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.work.WorkManager
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.lorviro.bestans.databinding.ActivityMainBinding
import java.util.Locale

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding

    /**
     * Registered as a field initializer, so it exists before the activity reaches STARTED, which
     * registerForActivityResult requires. Only a denial is acted on; a grant needs no further step
     * here.
     */
    private val notificationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            if (!isGranted) {
                showPermissionDeniedMessage()
            }
        }
    /**
     * These are assigned in onCreate. authStateListener is assigned last and must exist before
     * onStart adds it, or the lateinit access throws.
     */
    private lateinit var auth: FirebaseAuth
    private lateinit var prefs: SharedPreferences
    private lateinit var firestore: FirebaseFirestore
    private lateinit var authStateListener: FirebaseAuth.AuthStateListener
    private lateinit var bellIcon: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Runs before the layout is inflated, so strings and layout direction resolve under the
        // English configuration.
        forceEnglishLanguage()

        prefs = getSharedPreferences("app_prefs", Context.MODE_PRIVATE)

        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        auth = FirebaseAuth.getInstance()
        firestore = FirebaseFirestore.getInstance()

        // Depends on auth and firestore having been assigned just above.
        setupUserGreeting()
        setupFrameLayoutNavigation()
        bellIcon = findViewById(R.id.bell_icon)
        bellIcon.setOnClickListener {
            val intent = Intent(this, NotificationActivity::class.java)
            startActivity(intent)
        }
        checkNotificationPermission()
        // Only builds the listener. onStart, which runs after onCreate returns, registers it.
        setupAuthStateListener()
    }

    private fun setupAuthStateListener() {
        // FirebaseAuth calls the listener once when it is registered and again on each sign-in
        // change. So every onStart rechecks approval and the device for the current user.
        authStateListener = FirebaseAuth.AuthStateListener { firebaseAuth ->
            val user = firebaseAuth.currentUser
            if (user != null) {
                // User is signed in, check approval status
                checkUserApprovalStatus(user.uid)
            } else {
                // User is signed out, clear caches
                clearAllCaches()
                redirectToSignIn()
            }
        }
    }

    /**
     * Checks in a fixed order: document exists, then approved, then device ID. The first check
     * that fails signs the user out, and success only logs.
     */
    private fun checkUserApprovalStatus(userId: String) {
        firestore.collection("users")
            .document(userId)
            .get()
            .addOnSuccessListener { document ->
                if (document.exists()) {
                    // A missing or non-boolean approved field counts as not approved.
                    val isApproved = document.getBoolean("approved") ?: false
                    val storedDeviceId = document.getString("device_id")
                    val currentDeviceId = getDeviceId(this)

                    // Approval is checked before the device ID, so an unapproved account never
                    // gets a device bound to it.
                    if (!isApproved) {
                        handleNotApprovedUser()
                        return@addOnSuccessListener
                    }

                    // Check device ID
                    if (storedDeviceId == null) {
                        // No device stored yet - save this one
                        updateDeviceId(userId, currentDeviceId)
                        return@addOnSuccessListener
                    } else if (storedDeviceId != currentDeviceId) {
                        // Device mismatch - clear caches and sign out
                        handleDeviceMismatch()
                        return@addOnSuccessListener
                    }

                    // User is approved and device is correct
                    Log.d(TAG, "Device ID verified successfully")

                } else {
                    // A signed-in user with no users document is treated like a disabled account
                    // and gets the default message.
                    handleNotApprovedUser()
                }
            }
            .addOnFailureListener { exception ->
                Log.e(TAG, "Error checking approval status: ${exception.message}")
                // A failed read, such as a network error, also signs the user out, but with a
                // retry message instead of the disabled-account one.
                handleNotApprovedUser("Unable to verify account status. Please try again later.")
            }
    }

    /**
     * The write is not awaited. If it fails, the failure is only logged, the field stays null, and
     * the next check tries to store the ID again.
     */
    private fun updateDeviceId(userId: String, currentDeviceId: String) {
        firestore.collection("users")
            .document(userId)
            .update("device_id", currentDeviceId)
            .addOnSuccessListener {
                Log.d(TAG, "Device ID updated successfully for user: $userId")
            }
            .addOnFailureListener { e ->
                Log.e(TAG, "Error updating device ID: ${e.message}")
            }
    }

    private fun handleDeviceMismatch() {
        clearAllCaches()
        // Removed first, or signOut would fire it and redirect a second time.
        auth.removeAuthStateListener(authStateListener)
        auth.signOut()
        Toast.makeText(this, getString(R.string.device_not_allowed), Toast.LENGTH_LONG).show()
        redirectToSignIn()
    }

    /**
     * Follows the same teardown order as handleDeviceMismatch; only the toast text differs. The
     * default text covers both the unapproved case and the missing-document case.
     */
    private fun handleNotApprovedUser(errorMessage: String = "Your account has been disabled. Please contact support.") {
        clearAllCaches()
        auth.removeAuthStateListener(authStateListener)
        auth.signOut()
        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show()
        redirectToSignIn()
    }

    /**
     * Creates new managers on every call. If any step throws, the steps after it are skipped, but
     * the exception is caught and logged so the sign-out path continues.
     */
    private fun clearAllCaches() {
        try {
            // Clear all cache managers
            val quizCacheManager = QuizCacheManager(this)
            quizCacheManager.clearUserCache()

            val mockModelCacheManager = MockModelCacheManager(this)
            mockModelCacheManager.clearUserCache()

            val quizModelCacheManager = QuizModelCacheManager(this)
            quizModelCacheManager.clearUserCache()

            // Cancel all sync work managers
            val workManager = WorkManager.getInstance(this)
            // cancelUniqueWork only affects work that was enqueued under exactly these unique
            // names.
            workManager.cancelUniqueWork("quiz_sync_work")
            workManager.cancelUniqueWork("mockmodel_sync_work")
            workManager.cancelUniqueWork("quizmodel_sync_work")

            Log.d(TAG, "All caches cleared successfully")
        } catch (e: Exception) {
            Log.e(TAG, "Error clearing caches: ${e.message}")
        }
    }

    private fun redirectToSignIn() {
        val intent = Intent(this, SignInActivity::class.java)
        // NEW_TASK together with CLEAR_TASK empties the existing task, so Back from sign-in cannot
        // return to this menu. finish() also ends this instance.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }

    /**
     * On API 29 and above this always returns ANDROID_ID. Below that, it returns the telephony
     * device ID when READ_PHONE_STATE is granted, and ANDROID_ID otherwise. On such a device, the
     * permission state therefore decides which value is compared with the stored device_id.
     */
    private fun getDeviceId(context: Context): String {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ANDROID_ID
            )
        } else {
            val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                // deviceId can return null, so ANDROID_ID is used in that case too.
                telephonyManager.deviceId ?: Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            } else {
                Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Paired with the removal in onStop, so the listener, and any redirect it triggers, is
        // active only while the screen is started.
        auth.addAuthStateListener(authStateListener)
    }

    override fun onStop() {
        super.onStop()
        auth.removeAuthStateListener(authStateListener)
    }

    override fun onDestroy() {
        super.onDestroy()
        auth.removeAuthStateListener(authStateListener)
    }

    private fun checkNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33. On older versions nothing
        // is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            when {
                // When the permission is already granted, this branch does nothing; only the else
                // branch launches the request.
                ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
                        PackageManager.PERMISSION_GRANTED -> {
                }
                else -> {
                    notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                }
            }
        }
    }

    private fun showPermissionDeniedMessage() {
        Toast.makeText(this,
            "Notification permission is required to get last Updates & news!!",
            Toast.LENGTH_LONG).show()
    }

    /**
     * Sets the JVM default locale and updates this activity's resources to English. It must run
     * before setContentView to affect the inflated views.
     */
    private fun forceEnglishLanguage() {
        val locale = Locale("en")
        Locale.setDefault(locale)
        val config = Configuration(resources.configuration)
        config.setLocale(locale)
        config.setLayoutDirection(locale)

        resources.updateConfiguration(config, resources.displayMetrics)
    }

    /**
     * Reads currentUser once, at creation. The greeting becomes "Hi Dr. " followed by the
     * document's name field. A null user, a missing document, a missing name or a failed read all
     * produce "Hi Dr. Guest".
     */
    private fun setupUserGreeting() {
        val userId = auth.currentUser?.uid

        if (userId != null) {
            firestore.collection("users")
                .document(userId)
                .get()
                .addOnSuccessListener { document ->
                    if (document.exists()) {
                        val userName = document.getString("name") ?: "Guest"
                        binding.userGreeting.text = "Hi Dr. $userName"
                    } else {
                        binding.userGreeting.text = "Hi Dr. Guest"
                        Log.w(TAG, "User document not found for userId: $userId")
                    }
                }
                .addOnFailureListener { exception ->
                    binding.userGreeting.text = "Hi Dr. Guest"
                    Log.e(TAG, "Error fetching user name: ${exception.message}")
                }
        } else {
            binding.userGreeting.text = "Hi Dr. Guest"
            Log.w(TAG, "No user ID found for greeting")
        }
    }

    /**
     * Each of the seven tiles starts its activity without finishing this one, so Back returns to
     * this menu.
     */
    private fun setupFrameLayoutNavigation() {
        findViewById<FrameLayout>(R.id.button1).setOnClickListener {
            val intent = Intent(this, MainActivity2::class.java)
            startActivity(intent)
        }

        findViewById<FrameLayout>(R.id.button2).setOnClickListener {
            val intent = Intent(this, OldFilesMockExamActivity::class.java)
            startActivity(intent)
        }

        // Button 3: Recalls Study
        findViewById<FrameLayout>(R.id.button3).setOnClickListener {
            val intent = Intent(this, RecallsStudyActivity::class.java)
            startActivity(intent)
        }

        // Button 4: Recalls Mock Exam
        findViewById<FrameLayout>(R.id.button4).setOnClickListener {
            val intent = Intent(this, RecallsMockExamActivity::class.java)
            startActivity(intent)
        }

        // Button 5: Random Mock Exam
        findViewById<FrameLayout>(R.id.button5).setOnClickListener {
            val intent = Intent(this, RandomMockExamActivity::class.java)
            startActivity(intent)
        }

        // Button 6: Local Study
        findViewById<FrameLayout>(R.id.button6).setOnClickListener {
            val intent = Intent(this, LocalStudyActivity::class.java)
            startActivity(intent)
        }

        findViewById<FrameLayout>(R.id.button7).setOnClickListener {
            val intent = Intent(this, LocalMockExamActivity::class.java)
            startActivity(intent)
        }
    }

    companion object {
        /**
         * Log tag shared by every log call in this class.
         */
        private const val TAG = "MainActivity"
    }
}
