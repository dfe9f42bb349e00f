/*
 * Gates entry to the app: an email and password sign-in screen that, once Firebase Authentication
 * accepts the credentials, reads the user's document in the Firestore "users" collection and opens
 * MainActivity only when that document marks the account approved and its stored device identifier
 * matches this device. onCreate applies the saved language first, then redirects to the
 * introduction screen until its preference flag is set. onStart runs the same check automatically
 * for an already signed-in user, waiting through up to five connectivity retries first. Every
 * rejection path ends in safeSignOut, which clears the cache managers and cancels their sync work
 * before signing out, while showLoading locks the inputs during each request. A top-level Context
 * extension reports whether a validated internet connection exists.
 */
package com.lorviro.bestans

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.Log
import android.util.Patterns
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.work.WorkManager
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.lorviro.bestans.databinding.ActivitySignInBinding
import java.util.Locale

class SignInActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "SignInActivity"
    }

    private lateinit var binding: ActivitySignInBinding
    private lateinit var firebaseAuth: FirebaseAuth
    private lateinit var firestore: FirebaseFirestore
    // Tracks whether an auto sign-in is currently running
    private var isAutoSignInInProgress = false



    /**
     * The order of steps matters here: the language is applied before the layout is inflated so
     * strings and layout direction use it, and the introduction redirect returns before binding or
     * the Firebase fields are set. Calling finish() inside onCreate skips onStart, so onStart
     * never reads the uninitialized firebaseAuth on that path.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // IMPORTANT: Set language FIRST before any UI operations
        setAppLanguage()

        // Check if introduction has been shown
        val sharedPreferences = getSharedPreferences("com.lorviro.bestans.PREFERENCE_FILE_KEY", MODE_PRIVATE)
        // The flag defaults to false, so a fresh install always goes to IntroductionActivity
        // first.
        val introShown = sharedPreferences.getBoolean("INTRODUCTION_SHOWN", false)

        // If introduction hasn't been shown, redirect to IntroductionActivity
        if (!introShown) {
            val intent = Intent(this, IntroductionActivity::class.java)
            startActivity(intent)
            finish()
            return
        }

        // Force light mode
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)

        // Inflate UI
        binding = ActivitySignInBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Initialize Firebase
        firebaseAuth = FirebaseAuth.getInstance()
        firestore = FirebaseFirestore.getInstance()

        // Language switch
        setupLanguageSwitch()

        // Navigate to SignUp
        binding.textView.setOnClickListener {
            startActivity(Intent(this, SignUpActivity::class.java))
        }

        // Forgot password click listener
        binding.forgotPasswordText.setOnClickListener {
            showForgotPasswordDialog()
        }

        // Login button
        binding.button.setOnClickListener {
            // Values are read untrimmed, so a whitespace-only entry passes the empty check below
            // and is left to Firebase to reject.
            val email = binding.emailEt.text.toString()
            val password = binding.passET.text.toString()

            if (email.isNotEmpty() && password.isNotEmpty()) {
                if (isInternetAvailable()) {
                    showLoading(true)
                    firebaseAuth.signInWithEmailAndPassword(email, password)
                        .addOnCompleteListener { task ->
                            showLoading(false)
                            // Loading is hidden first, but checkUserApprovalAndDevice shows it
                            // again straight away on the same thread, so the inputs stay disabled
                            // through the Firestore read.
                            if (task.isSuccessful) {
                                // A successful task with no current user is treated as a failed
                                // sign-in and the session is cleared.
                                val userId = firebaseAuth.currentUser?.uid
                                if (userId != null) {
                                    checkUserApprovalAndDevice(userId)
                                } else {
                                    Toast.makeText(this, getString(R.string.authentication_failed), Toast.LENGTH_SHORT).show()
                                    safeSignOut()
                                }
                            } else {
                                // Every failed task lands here, so network or server errors also
                                // show the invalid email or password message.
                                Toast.makeText(this, getString(R.string.invalid_email_password), Toast.LENGTH_SHORT).show()
                            }
                        }
                } else {
                    Toast.makeText(this, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                }
            } else {
                Toast.makeText(this, getString(R.string.empty_fields_not_allowed), Toast.LENGTH_SHORT).show()
            }
        }

        // Subscription button
        binding.subscribeButton.setOnClickListener {
            val url = "https://wa.me/message/EXAMPLE"
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            startActivity(intent)
        }
    }

    // Shows or hides the loading state for both manual and auto sign-in
    private fun showLoading(isLoading: Boolean, isAutoSignIn: Boolean = false) {
        // runOnUiThread runs the block at once when called on the main thread and posts it
        // otherwise, so the retry thread in waitForInternetConnection can also reach this code.
        runOnUiThread {
            if (isLoading) {
                // Show progress bar
                binding.progressBar.visibility = View.VISIBLE
            } else {
                // Hide progress bar
                binding.progressBar.visibility = View.GONE

                // Reset auto sign-in flag when loading finishes
                isAutoSignInInProgress = false
            }

            // Enable or disable interactive components
            binding.button.isEnabled = !isLoading
            binding.button.alpha = if (isLoading) 0.5f else 1.0f
            // Disabling navigation and the language switch as well keeps the user from leaving or
            // restarting the activity while a Firebase callback is still pending.
            binding.textView.isEnabled = !isLoading
            binding.emailEt.isEnabled = !isLoading
            binding.passET.isEnabled = !isLoading
            binding.forgotPasswordText.isEnabled = !isLoading
            binding.languageSwitchButton.isEnabled = !isLoading
        }
    }

    /**
     * The language is read once and captured by the click listener; this stays correct because
     * each click restarts the activity, which runs this setup again.
     */
    private fun setupLanguageSwitch() {
        val sharedPreferences = getSharedPreferences("com.lorviro.bestans.PREFERENCE_FILE_KEY", MODE_PRIVATE)
        val currentLanguage = sharedPreferences.getString("APP_LANGUAGE", "en") ?: "en"

        // Button texts:
        // If current is English → show Arabic
        // If current is Arabic → show English
        binding.languageSwitchButton.text = getString(
            if (currentLanguage == "en") R.string.arabic else R.string.english
        )

        binding.languageSwitchButton.setOnClickListener {
            // For example, a stored "en" becomes "ar" and the reverse; any other stored value is
            // also treated as not English and switches to "en".
            val newLanguage = if (currentLanguage == "en") "ar" else "en"
            sharedPreferences.edit { putString("APP_LANGUAGE", newLanguage) }
            restartActivity()
        }
    }

    /**
     * Copies the current configuration, sets the saved locale on it, and pushes it into the base
     * context's resources, so every later getString and layout inflation in this activity uses
     * that language. Locale.setDefault also changes the process-wide default locale.
     */
    private fun setAppLanguage() {
        val sharedPreferences = getSharedPreferences("com.lorviro.bestans.PREFERENCE_FILE_KEY", MODE_PRIVATE)
        val language = sharedPreferences.getString("APP_LANGUAGE", "en") ?: "en"

        // Builds a language-only locale with no country; a missing preference falls back to "en".
        val locale = Locale(language)
        Locale.setDefault(locale)

        // Create configuration
        val configuration = Configuration(resources.configuration)
        configuration.setLocale(locale)

        // Set the layout direction for RTL support
        configuration.setLayoutDirection(locale)

        // Update the configuration
        baseContext.resources.updateConfiguration(configuration, baseContext.resources.displayMetrics)
        createConfigurationContext(configuration)
    }

    /**
     * Starts a fresh instance with CLEAR_TOP and NEW_TASK and finishes this one, so onCreate runs
     * again and setAppLanguage picks up the newly saved language.
     */
    private fun restartActivity() {
        val intent = Intent(this, javaClass)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
        finish()
    }
    private fun showForgotPasswordDialog() {
        // Inflated with no parent because the AlertDialog supplies the container through setView.
        val dialogView = layoutInflater.inflate(R.layout.dialog_forgot_password, null)
        val emailInput = dialogView.findViewById<TextInputEditText>(R.id.emailInput)
        val cancelButton = dialogView.findViewById<AppCompatButton>(R.id.cancelButton)
        val sendButton = dialogView.findViewById<AppCompatButton>(R.id.sendButton)

        // Pre-populate with email if entered
        val enteredEmail = binding.emailEt.text.toString()
        // Copies whatever is typed in the sign-in email field, including an invalid address, so
        // the user can correct it in the dialog.
        if (enteredEmail.isNotEmpty()) {
            emailInput.setText(enteredEmail)
        }

        // Setup dialog with transparent background
        val builder = AlertDialog.Builder(this)
            .setView(dialogView)
            .setCancelable(false)

        // The transparent window background lets the dialog layout's own background show instead
        // of the default dialog frame.
        val dialog = builder.create().apply {
            window?.setBackgroundDrawableResource(android.R.color.transparent)
        }

        // Set button clicks
        cancelButton.setOnClickListener {
            dialog.dismiss()
        }

        sendButton.setOnClickListener {
            // The address is trimmed, then checked for emptiness and then format; each failure
            // sets an error on the field and keeps the dialog open. Only an address that passes
            // both checks is sent, and the dialog closes before the result comes back, which is
            // then shown as a toast.
            val email = emailInput.text.toString().trim()

            if (email.isEmpty()) {
                emailInput.error = getString(R.string.please_enter_email)
                return@setOnClickListener
            }

            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                emailInput.error = getString(R.string.please_enter_valid_email)
                return@setOnClickListener
            }

            sendPasswordResetEmail(email)
            dialog.dismiss()
        }

        // Clear error on key input
        emailInput.setOnKeyListener { _, _, _ ->
            emailInput.error = null
            // Returning false leaves the key event unconsumed, so the field still handles the
            // typed key after the error is cleared.
            false
        }

        dialog.show()

        // Set dialog width to 90% of screen
        dialog.window?.setLayout(
            (resources.displayMetrics.widthPixels * 0.9).toInt(),
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }


    /**
     * Only the progress bar is toggled here, not showLoading, so the sign-in inputs stay enabled
     * while the reset request runs.
     */
    private fun sendPasswordResetEmail(email: String) {
        if (!isInternetAvailable()) {
            Toast.makeText(this, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
            return
        }

        binding.progressBar.visibility = View.VISIBLE

        firebaseAuth.sendPasswordResetEmail(email)
            .addOnCompleteListener { task ->
                binding.progressBar.visibility = View.GONE

                // The complete listener fires on success and on failure, so it alone decides which
                // toast is shown.
                if (task.isSuccessful) {
                    Toast.makeText(this, getString(R.string.password_reset_email_sent), Toast.LENGTH_LONG).show()
                } else {
                    Toast.makeText(this, getString(R.string.failed_send_reset_email), Toast.LENGTH_LONG).show()
                    Log.e(TAG, "Password reset failed: ${task.exception?.message}")
                }
            }
            .addOnFailureListener { e ->
                // The complete listener above has already shown the failure toast.
                binding.progressBar.visibility = View.GONE
                Log.e(TAG, "Password reset error: ${e.message}")
            }
    }

    // Checks approval and device binding after a manual sign-in
    private fun checkUserApprovalAndDevice(userId: String) {
        showLoading(true) // This is manual sign-in

        val currentDeviceId = getDeviceId(this)

        firestore.collection("users").document(userId)
            .get()
            .addOnSuccessListener { document ->
                if (document != null && document.exists()) {
                    val isApproved = document.getBoolean("approved") ?: false
                    val savedDeviceId = document.getString("device_id")

                    if (isApproved) {
                        handleDeviceCheck(userId, savedDeviceId, currentDeviceId)
                    } else {
                        showLoading(false)
                        Toast.makeText(this, getString(R.string.account_pending_approval), Toast.LENGTH_LONG).show()
                        safeSignOut()
                    }
                } else {
                    showLoading(false)
                    Toast.makeText(this, getString(R.string.user_data_not_found), Toast.LENGTH_SHORT).show()
                    safeSignOut()
                }
            }
            .addOnFailureListener { e ->
                showLoading(false)
                Toast.makeText(this, "Error fetching user data: ${e.message}", Toast.LENGTH_SHORT).show()
                safeSignOut()
            }
    }

    // Handles the device check logic
    private fun handleDeviceCheck(userId: String, storedDeviceId: String?, currentDeviceId: String) {
        // Three cases: with no stored id, this device is written to the document and allowed in;
        // with an equal id, access is granted; any other id is rejected. In this class the id is
        // written only when it is absent, so once set, only that device passes here.
        if (storedDeviceId == null) {
            // First time login - save device and allow login
            firestore.collection("users").document(userId)
                .update("device_id", currentDeviceId)
                .addOnSuccessListener {
                    showLoading(false)
                    navigateToMainActivity()
                }
                .addOnFailureListener { e ->
                    showLoading(false)
                    Toast.makeText(this, "Error storing device ID: ${e.message}", Toast.LENGTH_SHORT).show()
                    safeSignOut()
                }
        } else if (storedDeviceId == currentDeviceId) {
            // Same device - allow login
            showLoading(false)
            navigateToMainActivity()
        } else {
            // Different device - prevent login
            showLoading(false)
            Toast.makeText(this, getString(R.string.device_not_allowed), Toast.LENGTH_LONG).show()
            safeSignOut()
        }
    }

    /**
     * Caches are cleared before signOut. clearAllCaches catches its own errors, so signOut still
     * runs if a cache manager throws. The outer catch keeps a failure from escaping into the
     * Firebase listeners that call this.
     */
    private fun safeSignOut() {
        try {
            clearAllCaches()
            firebaseAuth.signOut()
        } catch (e: Exception) {
            Log.e(TAG, "Error during sign out: ${e.message}")
        }
    }

    // Clears user caches and cancels sync workers
    private fun clearAllCaches() {
        try {
            // If one manager throws, the later clears and the worker cancellations are skipped;
            // the error is only logged.
            QuizCacheManager(this).clearUserCache()
            MockModelCacheManager(this).clearUserCache()
            QuizModelCacheManager(this).clearUserCache()

            // Cancel sync workers
            val workManager = WorkManager.getInstance(this)
            // These unique work names must match the names the workers were enqueued under, or the
            // cancel has no effect.
            workManager.cancelUniqueWork("quiz_sync_work")
            workManager.cancelUniqueWork("mockmodel_sync_work")
            workManager.cancelUniqueWork("quizmodel_sync_work")

            Log.d(TAG, "All caches cleared during sign out")
        } catch (e: Exception) {
            Log.e(TAG, "Error clearing caches: ${e.message}")
        }
    }

    /**
     * onStart runs on every return to the foreground, for example when coming back from
     * SignUpActivity. The flag keeps a second check from starting while one is pending;
     * showLoading(false) resets it.
     */
    override fun onStart() {
        super.onStart()
        // Only trigger auto sign-in if not already processing
        if (firebaseAuth.currentUser != null && !isAutoSignInInProgress) {
            isAutoSignInInProgress = true
            checkInternetAndAutoSignIn()
        }
    }

    private fun checkInternetAndAutoSignIn() {
        if (!isInternetAvailable()) {
            // Show checking internet message
            runOnUiThread {
                Toast.makeText(this, getString(R.string.checking_internet_auto_signin), Toast.LENGTH_LONG).show()
            }

            // Check internet every 3 seconds, max 5 attempts (15 seconds total)
            waitForInternetConnection()
        } else {
            // Internet is available, perform auto sign-in immediately
            performAutoSignIn()
        }
    }

    /**
     * Each attempt starts a new thread that sleeps 3000 ms and then checks connectivity. A failed
     * check recurses from that thread with the count raised by one. With counts 0 to 4 there are
     * five checks at about 3, 6, 9, 12 and 15 seconds, and the call with count 5 gives up. A
     * success hands off to performAutoSignIn on the main thread.
     */
    private fun waitForInternetConnection(retryCount: Int = 0) {
        val maxRetries = 5
        val retryDelay = 3000L // 3 seconds

        if (retryCount >= maxRetries) {
            runOnUiThread {
                // Passing false here also resets isAutoSignInInProgress, so a later onStart can
                // try again.
                showLoading(false, true)
                Toast.makeText(this, getString(R.string.no_internet_auto_signin), Toast.LENGTH_LONG).show()
                isAutoSignInInProgress = false
            }
            return
        }

        // Check internet connection after delay
        Thread {
            try {
                Thread.sleep(retryDelay)
                if (isInternetAvailable()) {
                    runOnUiThread {
                        performAutoSignIn()
                    }
                } else {
                    waitForInternetConnection(retryCount + 1)
                }
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        }.start()
    }

    /**
     * The rules are stricter than for a manual sign-in: a device is never bound here, so a
     * document with no device_id fails the equality test and is signed out with the device
     * message, the same as a mismatched id.
     */
    private fun performAutoSignIn() {
        runOnUiThread {
            showLoading(true, true) // This is auto sign-in

            // A user who signed out between onStart and this point is cleared, and the lambda
            // returns without reading Firestore.
            val userId = firebaseAuth.currentUser?.uid ?: run {
                showLoading(false, true)
                safeSignOut()
                return@runOnUiThread
            }

            firestore.collection("users").document(userId)
                .get()
                .addOnSuccessListener { document ->
                    if (document != null && document.exists()) {
                        val isApproved = document.getBoolean("approved") ?: false
                        val savedDeviceId = document.getString("device_id")
                        val currentDeviceId = getDeviceId(this@SignInActivity)

                        // Approval is tested first, so an unapproved account on a foreign device
                        // gets the pending-approval message rather than the device one.
                        if (isApproved && savedDeviceId == currentDeviceId) {
                            showLoading(false, true)
                            navigateToMainActivity()
                        } else {
                            showLoading(false, true)
                            if (!isApproved) {
                                Toast.makeText(this@SignInActivity, getString(R.string.account_pending_approval), Toast.LENGTH_SHORT).show()
                            } else {
                                Toast.makeText(this@SignInActivity, getString(R.string.device_not_allowed), Toast.LENGTH_SHORT).show()
                            }
                            safeSignOut()
                        }
                    } else {
                        showLoading(false, true)
                        Toast.makeText(this@SignInActivity, getString(R.string.user_data_not_found), Toast.LENGTH_SHORT).show()
                        safeSignOut()
                    }
                }
                .addOnFailureListener { e ->
                    showLoading(false, true)
                    Toast.makeText(this@SignInActivity, "Error fetching user data: ${e.message}", Toast.LENGTH_SHORT).show()
                    safeSignOut()
                }
        }
    }

    // Returns an identifier for this device
    private fun getDeviceId(context: Context): String {
        // The value is compared with the device_id stored in Firestore, so on Android 9 and below
        // a change in READ_PHONE_STATE permission, which switches between IMEI and ANDROID_ID,
        // makes the same phone read as a different device.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android 10+ - Use ANDROID_ID as IMEI is restricted
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        } else {
            // Android 9 and below - Try IMEI first, fallback to ANDROID_ID
            val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                telephonyManager.deviceId ?: Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            } else {
                Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            }
        }
    }

    /**
     * finish() removes the sign-in screen, so pressing back in MainActivity does not return here.
     */
    private fun navigateToMainActivity() {
        Toast.makeText(this, getString(R.string.sign_in_successful), Toast.LENGTH_SHORT).show()
        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
        finish()
    }
}

// Check if internet is available using the ConnectivityManager network capabilities
fun Context.isInternetAvailable(): Boolean {
    // Both capabilities must be present. VALIDATED is set only after the system confirms the
    // network actually reaches the internet, so a connected network behind a captive portal
    // returns false. A missing active network or missing capabilities also returns false.
    val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val network = connectivityManager.activeNetwork ?: return false
    val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false

    return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
}
