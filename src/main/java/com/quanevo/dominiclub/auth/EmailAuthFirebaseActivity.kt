/*
 * Handles the e-mail sign-in form. On the button click it reads the e-mail, password and consent
 * box and tries Firebase sign-in, and it registers the account with the same credentials when none
 * exists. Either outcome goes to FirebaseSignIn.onComplete with the consent flag, and the screen
 * then closes.
 */
package com.quanevo.dominiclub.auth

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.auth.FirebaseAuthException
import com.quanevo.dominiclub.DCActivity
import com.quanevo.dominiclub.Helper
import com.quanevo.dominiclub.R

/* E-mail sign in of the club: signs the user in, or registers the e-mail when it has no account yet */
class EmailAuthFirebaseActivity : AppCompatActivity(), View.OnClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dominiclub_email_auth)
        findViewById<Button>(R.id.emailSignInBtn).setOnClickListener(this)
    }

    override fun onClick(v: View) {
        // Without a shared DCActivity there is nobody to report to, so the screen just closes.
        val dcActivity = DCActivity.sharedInstance() ?: return finish()
        // Only the e-mail is trimmed; the password is used exactly as typed.
        val email = findViewById<EditText>(R.id.emailET).text.toString().trim()
        val password = findViewById<EditText>(R.id.passwordET).text.toString()
        val hasEmailConsent = findViewById<CheckBox>(R.id.emailConsentCB).isChecked
        // Empty input is reported as a failed e-mail sign-in without contacting Firebase.
        if (email.isEmpty() || password.isEmpty()) {
            dcActivity.signInFailed(DCActivity.SIGN_IN_TYPE.EMAIL, getString(R.string.dominiclub_email_password_empty))
            finish()
            return
        }
        val auth = Helper.getDominiClubFirebaseAuthInstance()
        // Only ERROR_USER_NOT_FOUND switches to account creation; any other failure, such as a
        // wrong password, passes through unchanged.
        auth.signInWithEmailAndPassword(email, password).continueWithTask { task ->
            if ((task.exception as? FirebaseAuthException)?.errorCode == "ERROR_USER_NOT_FOUND") auth.createUserWithEmailAndPassword(email, password) else task
        }.addOnCompleteListener { task ->
            FirebaseSignIn.onComplete(dcActivity, task, DCActivity.SIGN_IN_TYPE.EMAIL, hasEmailConsent)
            finish()
        }
    }
}
