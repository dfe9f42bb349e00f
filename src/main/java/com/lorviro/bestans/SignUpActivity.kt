/*
 * Registers a new account. The form's fields are checked in order, then Firebase Auth creates an
 * account from the email and password. A user document is then written under the new uid in the
 * Firestore users collection. showLoading turns the progress bar on and the buttons off for the
 * whole request, and each of the three completion branches turns it off again. After the document
 * is saved, the user is signed out and sent to SignInActivity.
 */
package com.lorviro.bestans

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthUserCollisionException
import com.google.firebase.firestore.FirebaseFirestore
import com.lorviro.bestans.databinding.ActivitySignUpBinding

class SignUpActivity : AppCompatActivity() {

    companion object {
        /**
         * Tag for the Log.e calls made when sign-up or the save fails.
         */
        private const val TAG = "SignUpActivity"
    }

    private lateinit var binding: ActivitySignUpBinding
    private lateinit var firebaseAuth: FirebaseAuth
    private lateinit var firestore: FirebaseFirestore

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Force light mode
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)

        binding = ActivitySignUpBinding.inflate(layoutInflater)
        setContentView(binding.root)

        firebaseAuth = FirebaseAuth.getInstance()
        firestore = FirebaseFirestore.getInstance()

        // The picker reads the number from the phone field to check it for the chosen country
        binding.ccp.registerCarrierNumberEditText(binding.phoneEt)

        // Navigate to SignIn
        binding.textView.setOnClickListener {
            startActivity(Intent(this, SignInActivity::class.java))
            finish()
        }

        // Sign-up button: each check shows its message and stops
        binding.button.setOnClickListener {
            val name = binding.nameEt.text.toString().trim()
            val email = binding.emailEt.text.toString().trim()
            // The raw phone text is checked here only for being empty. The number that is saved is
            // ccp.fullNumberWithPlus, the number with its country code.
            val phone = binding.phoneEt.text.toString().trim()
            val password = binding.passET.text.toString()
            val confirmPassword = binding.confirmPassEt.text.toString()

            when {
                name.isEmpty() || email.isEmpty() || phone.isEmpty() || password.isEmpty() || confirmPassword.isEmpty() ->
                    showToast(R.string.empty_fields_not_allowed)
                // Length is counted in chars: a 5-char or 11-char password is rejected, and 6 to
                // 10 chars pass.
                password.length !in 6..10 -> showToast(R.string.new_password_only_6_to_10)
                password != confirmPassword -> showToast(R.string.password_not_matching)
                !binding.ccp.isValidFullNumber -> showToast(R.string.invalid_phone_number)
                // Connectivity is checked only after all the local checks pass, so no request
                // starts without a connection.
                !isInternetAvailable() -> showToast(R.string.no_internet)
                else -> createAccount(name, email, binding.ccp.fullNumberWithPlus, password)
            }
        }
    }

    // Creates the account, then stores its user document; approval is left to the administrators
    private fun createAccount(name: String, email: String, phone: String, password: String) {
        showLoading(true)
        firebaseAuth.createUserWithEmailAndPassword(email, password)
            .addOnCompleteListener { task ->
                val userId = firebaseAuth.currentUser?.uid
                if (task.isSuccessful && userId != null) {
                    val user = hashMapOf(
                        "name" to name,
                        "email" to email,
                        "phone" to phone,
                        "approved" to false
                    )
                    // The document is keyed by the auth uid, so the auth account and the stored
                    // record share one id. set replaces any document already stored at that path.
                    firestore.collection("users").document(userId).set(user)
                        .addOnSuccessListener {
                            showLoading(false)
                            Toast.makeText(this, getString(R.string.registration_successful), Toast.LENGTH_LONG).show()
                            // The new account waits for approval, so it is not left signed in
                            firebaseAuth.signOut()
                            startActivity(Intent(this, SignInActivity::class.java))
                            finish()
                        }
                        .addOnFailureListener { e ->
                            showLoading(false)
                            Log.e(TAG, "Saving user data failed: ${e.message}")
                            showToast(R.string.failed_save_user_data)
                            // After a failed save, the auth account exists but has no user
                            // document. The user is signed out and stays on this screen.
                            firebaseAuth.signOut()
                        }
                } else {
                    showLoading(false)
                    Log.e(TAG, "Sign-up failed: ${task.exception?.message}")
                    if (task.exception is FirebaseAuthUserCollisionException) {
                        showToast(R.string.email_already_registered)
                    } else {
                        showToast(R.string.authentication_failed)
                    }
                }
            }
    }

    /**
     * Disabling both controls during the request blocks a second submit and blocks leaving for
     * sign-in while the calls are still running.
     */
    private fun showLoading(isLoading: Boolean) {
        binding.progressBar.visibility = if (isLoading) View.VISIBLE else View.GONE
        binding.button.isEnabled = !isLoading
        binding.textView.isEnabled = !isLoading
    }

    private fun showToast(messageId: Int) {
        Toast.makeText(this, getString(messageId), Toast.LENGTH_SHORT).show()
    }
}
