/*
 * Runs a full-screen, landscape sign-in screen that first refreshes info through Helper and then
 * shows either the logged-out sign-in options or the logged-in invite text. Button clicks start
 * email, Facebook or Google sign-in. Results come back through onActivityResult, while onLogin,
 * onRegistration and signInFailed are public and nothing in this class calls them. Each
 * asynchronous step is wrapped in startLoading(true)/startLoading(false), which also blocks and
 * unblocks input. The companion keeps the live instance for sharedInstance, and external functions
 * pass events to native code.
 */
package com.quanevo.dominiclub

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.quanevo.dominiclub.auth.EmailAuthFirebaseActivity
import com.quanevo.dominiclub.auth.FacebookAuth
import com.quanevo.dominiclub.auth.GoogleAuth
import com.facebook.CallbackManager
import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsLogger
import com.google.firebase.auth.FirebaseAuth
import org.json.JSONObject

class DCActivity : AppCompatActivity(), View.OnClickListener {
    /**
     * Tag for the Log.w call in onActivityResult.
     */
    private val TAG = DCActivity::class.simpleName

    /**
     * Created once per activity. The same object is handed to FacebookAuth.init and receives every
     * onActivityResult, so both must share this instance.
     */
    private val m_facebookCallbackManager = CallbackManager.Factory.create()

    /* UI related preparations */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered before any other setup, so sharedInstance returns this activity during the
        // rest of onCreate.
        mInstance = this
        // The SDK is initialized before AppEventsLogger.activateApp runs on the next line.
        FacebookSdk.sdkInitialize(applicationContext)
        AppEventsLogger.activateApp(application)

        /* Set some UI flags */
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        requestedOrientation =  ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        setContentView(R.layout.dominiclub_activity_main)

        WindowCompat.setDecorFitsSystemWindows(window, false)

        // If the decor view has no insets controller, the elvis return ends onCreate here. The
        // cutout mode, FacebookAuth.init and the first load below then do not run.
        val windowInsetsController =
            ViewCompat.getWindowInsetsController(window.decorView) ?: return
        // Configure the behavior of the hidden system bars
        windowInsetsController.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        // Hide both the status bar and the navigation bar
        windowInsetsController.hide(WindowInsetsCompat.Type.systemBars())

        // layoutInDisplayCutoutMode exists only from API 28 (P), hence the version check.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            window.attributes.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }

        FacebookAuth.init(m_facebookCallbackManager)
        // The spinner stays up and input stays disabled until Helper.updateDominiClubInfo calls
        // back in continueLoading.
        startLoading(true)
        continueLoading()
    }

    override fun onDestroy() {
        // Clears the shared reference only if it still points here, so a newer instance created
        // before this onDestroy stays registered.
        if (mInstance == this) mInstance = null
        super.onDestroy()
    }

    private fun continueLoading() {
        // The GUI is built only inside the callback, after the info update, and then the spinner
        // is removed.
        Helper.updateDominiClubInfo(this) {
            setupGui()
            startLoading(false)
        }
    }

    /**
     * true shows the progress bar and disables input, and false hides it and re-enables input.
     * Calls are not counted, so one false undoes any number of earlier trues.
     */
    fun startLoading(needToStart: Boolean) {
        val targetView = findViewById<ProgressBar>(R.id.progressBar)
        if (needToStart) {
            Helper.enableUserInput(this, false)
            targetView.visibility = View.VISIBLE
        } else {
            Helper.enableUserInput(this, true)
            targetView.visibility = View.GONE
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the foreground. setupGui reattaches the same listeners and
        // reapplies visibility, so repeating it has no extra effect.
        setupGui()
    }

    fun onLogin() {
        startLoading(true)
        // Requires a current Firebase user. If there is none, an Exception is thrown after the
        // spinner was started.
        val uid = UserInfoHelper.getCrtFirebaseUser()?.uid ?: throw Exception("Error while calling UserInfoHelper.getCrtFirebaseUser()!")
        UserInfoHelper.saveUserId(uid)
        // The order is fixed: the local balance is sent first, then info is refreshed, then the
        // GUI is rebuilt, the native login callback fires, and the spinner is removed.
        Helper.sendLocalBallance(this, Helper.m_gameInfo) {
            Helper.updateDominiClubInfo(this) {
                setupGui()
                onLoginCallback()
                startLoading(false)
            }
        }
    }

    /**
     * Sends a registration analytics event whose JSON holds a single entry, the USER_ID field name
     * mapped to the stored user id. It then reports the sign-in type and consent to native code.
     * All steps are synchronous here, so the spinner is shown and hidden at once.
     */
    fun onRegistration(_signInType: Int, _hasEmailConsent: Boolean) {
        startLoading(true)
        val params = mapOf(ServerHelper.EventParam.USER_ID.fieldName to UserInfoHelper.getCrtUserId())
        InviteEvent.sendAnalytics(this, ServerHelper.Events.REGISTRATION_USER.fieldName, JSONObject(params).toString())
        onRegistrationCallback(_signInType, _hasEmailConsent)
        startLoading(false)
    }

    /**
     * Signs out of the Firebase app from Helper, and onLogout clears the stored id. The native
     * closed callback fires last.
     */
    private fun logout() {
        val app = Helper.getDominiClubFirebaseInstance()
        startLoading(true)
        FirebaseAuth.getInstance(app).signOut()
        onLogout()
        startLoading(false)
        onDominiClubClosedCallback()
    }

    /**
     * The stored id is deleted asynchronously. Helper state is cleared and the GUI is rebuilt in
     * logged-out form only when that callback runs.
     */
    private fun onLogout() {
        startLoading(true)
        UserInfoHelper.deleteUserId(this) {
            Helper.onLogout()
            setupGui()
            startLoading(false)
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result goes to the Facebook callback manager first. Request codes are SIGN_IN_TYPE
        // ordinals, so only GOOGLE (3) is passed on. EMAIL (1) and any other code only log a
        // warning.
        m_facebookCallbackManager.onActivityResult(requestCode, resultCode, data)
        if (requestCode == SIGN_IN_TYPE.GOOGLE.ordinal) {
            GoogleAuth.processAuth(this, resultCode, data)
        } else {
            Log.w(TAG, "Check flag")
        }
    }

    /**
     * With no connection, the connection message wins for any sign-in type. Otherwise GOOGLE and
     * FACEBOOK get their own text, and APPLE and EMAIL keep the email default. The exception text,
     * if any, is added on a new line.
     */
    fun signInFailed(_signInType: SIGN_IN_TYPE, _exceptionMsg: String? = null) {
        startLoading(false)
        var messageToShow = R.string.email_sign_in_failed
        if (!Helper.isInternetAvailable(this)) {
            messageToShow = R.string.token_no_connection
        } else {
            when (_signInType) {
                SIGN_IN_TYPE.GOOGLE -> {
                    messageToShow = R.string.google_sign_in_failed
                }
                SIGN_IN_TYPE.FACEBOOK -> {
                    messageToShow = R.string.facebook_sign_in_failed
                }
                else -> {}
            }
        }
        var msg = getString (messageToShow)
        if (_exceptionMsg != null) {
            msg += "\n" + _exceptionMsg
    }
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show()

    }

    /**
     * When Helper reports the service down, the email login is hidden and the status message is
     * shown. Otherwise it is the reverse.
     */
    private fun checkServiceAvailable() {
        val loginBtnWithEmail = findViewById<RelativeLayout>(R.id.loginBtnWithEmail)
        val statusMsg = findViewById<TextView>(R.id.statusMessage)

        if (Helper.isServiceDown(this)) {
            loginBtnWithEmail.visibility = View.GONE
            statusMsg.visibility = View.VISIBLE
        }  else {
            loginBtnWithEmail.visibility = View.VISIBLE
            statusMsg.visibility = View.GONE
        }
    }

    /**
     * Safe to call repeatedly from onCreate's callback, onResume, onLogin and onLogout, because it
     * only sets listeners, texts and visibility.
     */
    internal fun setupGui() {
        /* Hide/Show special UI element */
        checkServiceAvailable()

        /* Set up events handler */
        val closeBtn = findViewById<Button>(R.id.closeBtn)
        closeBtn.setOnClickListener(this)

        val logoutBtn = findViewById<TextView>(R.id.logoutDebug)
        logoutBtn.setOnClickListener(this)

        val privacyPoliciyTV = findViewById<TextView>(R.id.privacyPoliciyTV)
        privacyPoliciyTV.setOnClickListener(this)

        val loginBtnWithEmail = findViewById<RelativeLayout>(R.id.loginBtnWithEmail)
        loginBtnWithEmail.setOnClickListener(this)

        val loginWithFacebookContainer = findViewById<RelativeLayout>(R.id.loginWithFacebookContainer)
        loginWithFacebookContainer.setOnClickListener(this)

        val loginWithGoogleContainer = findViewById<RelativeLayout>(R.id.loginWithGoogleContainer)
        loginWithGoogleContainer.setOnClickListener(this)

        /* Setup state depending on whether the user is logged in */
        val isLoggedIn = UserInfoHelper.isLoggedIn()
        val connectionTitle = findViewById<TextView>(R.id.connections_title)
        val pos1TV = findViewById<TextView>(R.id.pos1TV)
        val pos2TV = findViewById<TextView>(R.id.pos2TV)
        val pos3TV = findViewById<TextView>(R.id.pos3TV)
        /* Set this always */
        privacyPoliciyTV.setText(R.string.privacy_policy)

        val yourIdTV = findViewById<TextView>(R.id.yourIdTV)

        if (!isLoggedIn) {
            findViewById<LinearLayout>(R.id.features_block).visibility = View.VISIBLE
            findViewById<TextView>(R.id.connections_subtitle).visibility = View.VISIBLE
            connectionTitle.setText(R.string.token_dominiclub_connections)
            val registrationBonusInfo = Helper.getRegistrationBonusInfo()
            // A plain, non-regex replace fills the placeholder. With a bonus of 50, each "%coins%"
            // becomes "50".
            pos1TV.text = resources.getString(R.string.token_get_coins_for_registration)
                .replace("%coins%", "$registrationBonusInfo", false)
            pos2TV.setText(R.string.token_use_coins_and_crystals)
            pos3TV.setText(R.string.token_available_on_any_device)
            /* Hide debug logout button */
            logoutBtn.visibility = View.GONE

            /* Set congrats message */
            yourIdTV.text = resources.getString(R.string.congrats_on_registration).replace("%coins%", "$registrationBonusInfo", false)
            /* Hide user id */
            yourIdTV.visibility = View.GONE

            /* Facebook */
            loginWithFacebookContainer.visibility = View.VISIBLE

            /* Google */
            loginWithGoogleContainer.visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.features_block).visibility = View.GONE
            findViewById<TextView>(R.id.connections_subtitle).visibility = View.GONE
            connectionTitle.setText(R.string.token_dominiclub)
            val inviteBonusInfo = Helper.getInviteBonusInfo()
            pos1TV.text = resources.getString(R.string.token_get_friend_for_game).replace("%coins%", "$inviteBonusInfo", false)
            // The friend reward is the fixed value 15, not taken from Helper.
            pos2TV.text = resources.getString(R.string.token_friend_get_coins).replace("%coins%", "15", false)
            pos3TV.setText(R.string.token_more_friend_more_coins)

            /* Show debug logout button when cheats are on */
            if (isCheatsOn()) {
                logoutBtn.visibility = View.VISIBLE
            }

            /* Show current user id */
            yourIdTV.visibility = View.VISIBLE
            /* Email sign in */
            loginBtnWithEmail.visibility = View.GONE
            /* Facebook */
            loginWithFacebookContainer.visibility = View.GONE
            /* Google */
            loginWithGoogleContainer.visibility = View.GONE
        }
    }

    /**
     * Dispatches on view id. The Facebook and Google sign-ins are started by their helpers, and
     * email sign-in opens a separate activity.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.closeBtn -> {
                onDominiClubClosedCallback()
                finish()
            }
            R.id.logoutDebug -> {
                logout()
            }
            R.id.privacyPoliciyTV -> {
                val privacyUri = getString(R.string.token_privacy_url)
                Helper.openUrl(this, privacyUri)
            }
            R.id.loginBtnWithEmail -> {
                val startIntent = Intent(this, EmailAuthFirebaseActivity::class.java)
                // Uses EMAIL's ordinal (1) as the request code, which onActivityResult does not
                // route to any handler.
                startActivityForResult(startIntent, SIGN_IN_TYPE.EMAIL.ordinal)
            }
            R.id.loginWithFacebookContainer -> {
                FacebookAuth.auth(this)
            }
            R.id.loginWithGoogleContainer -> {
                GoogleAuth.auth(this)
            }
        }
    }

    /**
     * These are JNI functions, so a native library that provides them must be loaded before any of
     * them is called.
     */
    private external fun onDominiClubClosedCallback()
    public external fun onLoginCallback()
    private external fun onRegistrationCallback(_signInType: Int, _hasEmailConsent: Boolean)
    public external fun isCheatsOn(): Boolean

    /**
     * Ordinals serve as request codes (APPLE 0, EMAIL 1, FACEBOOK 2, GOOGLE 3), and onRegistration
     * receives the sign-in type as an Int. Reordering the constants changes these values.
     */
    enum class SIGN_IN_TYPE {
        APPLE,
        EMAIL,
        FACEBOOK,
        GOOGLE
    }

    companion object {
        /**
         * Set in onCreate and cleared in onDestroy. It is a public var, so code outside this class
         * can also assign it.
         */
        var mInstance: DCActivity? = null

        public fun sharedInstance(): DCActivity? {
            return mInstance
        }
    }
}
