/*
 * Connects a native game to a second, named Firebase app and a remote server, all through static
 * companion state. initDClub registers the Firebase app from a raw google services resource,
 * starts connectivity checks and creates UserInfoHelper. updateDominiClubInfo fetches the server
 * config at most once per throttle interval. Boolean flags in that config then decide whether the
 * start balance and added or subtracted resources are posted. Each successful post refreshes the
 * cached user JSON before its completion runs, and completions end in external native functions so
 * the native side learns that a request finished. Config keys are the entry names of Android
 * resources, not literal strings.
 */
package com.quanevo.dominiclub

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.WindowManager
import android.widget.Toast

import androidx.fragment.app.FragmentActivity

import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.auth.FirebaseAuth

import java.util.concurrent.atomic.AtomicReference

import kotlin.jvm.JvmStatic

import org.json.JSONArray
import org.json.JSONObject

class Helper {
    companion object staticFields {
        private val TAG = "Helper"

        /**
         * Name under which the second FirebaseApp is registered and later looked up;
         * initFirebaseStuff and getDominiClubFirebaseInstance must use the same value.
         */
        val m_secondFirebaseName = "dominiclub"
        private var m_gameName: String = ""
        /**
         * Set once initializeApp has run, so a repeated initDClub does not register the same app
         * name again, which Firebase rejects with an exception.
         */
        var m_firebaseInited = false
        var m_gameInfo: gameInfo = gameInfo()

        /**
         * User JSON from the last GET_USER_INFO response; null before the first successful fetch
         * and after onLogout. Read by getUserEmail, getServerRes and getUserInfoJsonString.
         */
        internal var m_UserModel: JSONObject? = null
        /**
         * Last parsed server config; null until a fetch succeeds, and a response that fails to
         * parse keeps the previous value, so every flag lookup reads false until the first good
         * config.
         */
        internal var m_dominiClubConfig: JSONObject? = null

        private var m_UserInfoHelper : UserInfoHelper? = null

        external fun onInitDCClub()
        external fun onDominiClubInfoUpdatedInternal()

        /**
         * Fallback throttle interval (5000 ms) used when the config has no interval entry.
         */
        private val m_defTimeBetweenCheckMs = 5 * 1000L
        /**
         * Starts at 0, so the first throttle check always passes.
         */
        private var m_lastCheckTime = 0L

        /**
         * -1 until updateDominiClubInfo has run; afterwards each holds the config integer, or 0
         * when the key or the whole config is missing.
         */
        internal var m_coinsRegistration = -1
        internal var m_coinsInvite = -1

        @JvmStatic
        fun initDClub(fragmentActivity: FragmentActivity, gameId: String, gameName: String) {
            ConnectionChecker.startChecks()

            m_gameInfo.m_gameId = gameId
            m_gameName = gameName
            // The named Firebase app is registered before UserInfoHelper is built, with the native
            // onInitDCClub passed to it as callback.
            initFirebaseStuff(fragmentActivity)
            m_UserInfoHelper = UserInfoHelper(fragmentActivity, { onInitDCClub() })
        }

        @JvmStatic
        fun getInviteBonusInfo() : Int {
            return m_coinsInvite
        }

        @JvmStatic
        fun getRegistrationBonusInfo() : Int {
            return m_coinsRegistration
        }

        /**
         * Signs out of the auth instance bound to the second app only; m_UserModel is cleared
         * separately by onLogout.
         */
        fun signOutSilently() {
            FirebaseAuth.getInstance(getDominiClubFirebaseInstance()).signOut()
        }

        fun onLogout() {
            m_UserModel = null
        }

        @JvmStatic
        fun setStartRes(startRes: String) {
            m_gameInfo.m_startBallance = startRes
        }

        @JvmStatic
        fun setBonusForInstall(bonusForInstall: String) {
            m_gameInfo.m_bonusForInstall = bonusForInstall
        }

        /**
         * FirebaseApp.getInstance throws IllegalStateException when no app with this name exists,
         * so initDClub must have run first.
         */
        fun getDominiClubFirebaseInstance() : FirebaseApp {
            return FirebaseApp.getInstance(m_secondFirebaseName)
        }

        fun getDominiClubFirebaseAuthInstance() : FirebaseAuth {
            return FirebaseAuth.getInstance(getDominiClubFirebaseInstance())
        }

        @JvmStatic
        fun updateDominiClubInfoCPP(context: Context) {
            return updateDominiClubInfo(context, { onDominiClubInfoUpdatedInternal() })
        }

        @JvmStatic
        fun addResCPP(context: Context, resources: String) {
            return addRes(context, resources, {})
        }

        @JvmStatic
        fun subResCPP(context: Context, resources: String) {
            return subRes(context, resources, {})
        }

        @JvmStatic
        fun updateDominiClubInfoForTestApp(context: Context, onComplete: ()->Unit) {
            // Touch input on the current activity is re-enabled before the caller's callback runs.
            return updateDominiClubInfo(context, {
                enableUserInput(UserInfoHelper.getCrtActivity(),true)
                onComplete()
            })
        }

        @JvmStatic
        fun addResForTestApp(context: Context, resources: String, onComplete: ()->Unit) {
            return addRes(context,resources, { onComplete() })
        }

        @JvmStatic
        fun subResForTestApp(context: Context, resources: String, onComplete: ()->Unit) {
            return subRes(context,resources, { onComplete() })
        }

        @JvmStatic
        fun isResponseServerCPP(context: Context) : Boolean {
            try {
                // True only when the cached config holds an integer at registrationBonus, COINS,
                // FREE; a null config makes the !! throw inside the try, so that case, like a
                // missing key or wrong type, returns false.
                val configGate = m_dominiClubConfig!!.getJSONObject(GameRes.TypeBonusServer.registrationBonus.name)
                val configResources = configGate.getJSONObject(GameRes.ResType.COINS.name)
                val configResFree = configResources.getInt(GameRes.CurrencyType.FREE.name)

                Log.e("isResponseServer",configResFree.toString())
                return true
            }
            catch(e:Exception){
                print(e.localizedMessage)

                return false
            }
        }

        /**
         * A null object or an absent key gives the default; a present value that getBoolean cannot
         * read throws to the caller.
         */
        private fun getBooleanWithDefault(obj:JSONObject?, key:String, defValue: Boolean) : Boolean {
            if (obj != null) {
                if(obj.has(key)){
                    return obj.getBoolean(key)
                }
            }
            return defValue
        }

        private fun getLongWithDefault(obj:JSONObject?, key:String, defValue: Long) : Long {
            if (obj != null) {
                if(obj.has(key)){
                    return obj.getLong(key)
                }
            }
            return defValue
        }

        private fun initFirebaseStuff(context: Context) {
            if(m_firebaseInited){
                return;
            }

            // Project id, application id and API key all come from the raw google_services
            // resource; any entry the getters cannot find becomes an empty string.
            var config = readJsonByName(context)

            var options = FirebaseOptions.Builder()
                    .setProjectId(getProjectId(config))
                    .setApplicationId(getApplicationId(config))
                    .setApiKey(getApiKey(config))
                    .build()

            FirebaseApp.initializeApp(context,options,m_secondFirebaseName)
            m_firebaseInited = true
        }

        external fun sendLocalBallanceCallback() : Unit

        private  fun getTimeBetweenChecks(context: Context) : Long {
            // The config key is the resource's entry name; a config value of 10000 gives 10 s
            // between fetches, an absent one 5000 ms.
            val key = context.resources.getResourceEntryName(R.integer.time_between_checks_ms)
            return getLongWithDefault(m_dominiClubConfig,key,m_defTimeBetweenCheckMs)
        }

        /**
         * The timestamp is stored when the check passes, before any fetch, so a failed fetch still
         * blocks retries for a full interval. Example with 5000 ms: last at 100000, a call at
         * 103000 differs by 3000, not more than 5000, so false; at 105001 it is true and 105001 is
         * stored.
         */
        private fun isNeedToUpdateConfig(context: Context) : Boolean {
            val curTime = System.currentTimeMillis()
            var res = false
            if(curTime - m_lastCheckTime > getTimeBetweenChecks(context)){
                m_lastCheckTime = curTime
                res = true
            }
            return res
        }

        private fun getDominiClubConfig(context: Context, onComplete: ()->Unit) {

            // When throttled, completion runs at once against the cached config.
            if(!isNeedToUpdateConfig(context)) {
                onComplete()
                return
            }
            val params = mutableMapOf<String, String>(
                requestParams.gameId.field to m_gameInfo.m_gameId
            )

            ServerHelper.getRequest(context
                    ,ServerHelper.Func.GET_DOMINI_CLUB_CONFIG.funcName
                    ,params
                    ,{ resultStr ->
                        try {
                            m_dominiClubConfig = JSONObject(resultStr)
                        }
                        catch (e:Exception){
                            System.out.print(e.localizedMessage)
                        }
                        // Completion runs after both success and failure, so callers continue in
                        // every case, possibly with an older config.
                        onComplete()
                    }
                    ,{
                        onComplete()
                    }
            )
        }

        fun updateDominiClubInfo(context: Context, onComplete: ()->Unit) {
            getDominiClubConfig(context, {
                // Entry names of these resources are the config keys read below.
                val orientation = context.resources.getResourceEntryName(R.bool.orientation)
                val add_res = context.resources.getResourceEntryName(R.string.add_res)
                val send_res_pack_to_server = context.resources.getResourceEntryName(R.bool.send_res_pack_to_server)
                val send_res_purchase_to_server = context.resources.getResourceEntryName(R.bool.send_res_purchase_to_server)
                val sub_resources = context.resources.getResourceEntryName(R.string.sub_resources)
                val bonusForRegistration = context.resources.getResourceEntryName(R.integer.bonus_for_registration)
                val bonusForInvite = context.resources.getResourceEntryName(R.integer.bonus_for_invite)
                val use_invite_bonus = context.resources.getResourceEntryName(R.bool.use_invite_bonus)

                try {
                    // optInt gives 0 for an absent or non-numeric key, and the elvis covers a null
                    // config. Example: config {"bonus_for_invite":50} without a registration entry
                    // leaves 0 and 50.
                    m_coinsRegistration = m_dominiClubConfig?.optInt(bonusForRegistration, 0) ?: 0
                    m_coinsInvite = m_dominiClubConfig?.optInt(bonusForInvite, 0) ?: 0
                    //send start resources
                    if (getConfigBooleanValue(orientation)) {
                        // Runs when the config value keyed by the entry name of R.bool.orientation
                        // is true; the native callback fires from sendLocalBallance itself, so the
                        // completion here is empty.
                        sendLocalBallance(context, m_gameInfo, {})
                    }
                    // add
                    if (getConfigBooleanValue(send_res_pack_to_server)) {
                        // Resource JSON text comes from the config; when it is absent, the empty
                        // string fails to parse in addRes, which then only calls its empty
                        // completion and posts nothing.
                        addRes(context, m_dominiClubConfig?.optString(add_res, "") ?: "", {})
                    }
                    // subtract
                    if (getConfigBooleanValue(send_res_purchase_to_server)) {
                        // Same handling for the subtraction text and subRes.
                        subRes(context, m_dominiClubConfig?.optString(sub_resources, "") ?: "", {})
                    }

                    // use bonus
                    UserInfoHelper.useInviteBonus(getConfigBooleanValue(use_invite_bonus))
                }
                catch(e:Exception){
                    System.out.print(e.localizedMessage)
                }
                // Runs even when the try block threw; the requests above got empty completions, so
                // this completion is not tied to them.
                onComplete()
            })
        }

        internal fun getUserInfo(context: Context, onComplete:()->Unit) {

            // The maintenance flag from the config; when true, the user model is not refreshed and
            // the cached m_UserModel stays.
            if(isServiceDown(context)){
                onComplete()
                return
            }

            var currentUserId = UserInfoHelper.getCrtUserId()
            if(currentUserId.isNullOrEmpty()){
                onComplete()
                return
            }

            val params = mutableMapOf<String, String>(
                    requestParams.uid.field to currentUserId
            )

            ServerHelper.getRequest(context
                    ,ServerHelper.Func.GET_USER_INFO.funcName
                    ,params
                    ,{ resultStr ->
                        try {
                            // A response that fails to parse leaves the previous model in place.
                            m_UserModel = JSONObject(resultStr)
                        }
                        catch (e:Exception){
                            System.out.print(e.localizedMessage)
                        }
                        onComplete()
                    }
                    ,{
                        onComplete()
                    }
            )
        }

        /**
         * gameInfo fields are sent as they are, so unset ones go out as empty strings. Without a
         * user id nothing is posted and only onComplete runs; the native callback does not fire.
         */
        fun sendLocalBallance(context: Context, gameInfo: gameInfo, onComplete:()->Unit) {
            var currentUserId = UserInfoHelper.getCrtUserId()
            if(currentUserId.isNullOrEmpty()){
                onComplete()
                return
            }
            val params = mutableMapOf<String, String>(
                    requestParams.bonusForInstall.field to gameInfo.m_bonusForInstall,
                    requestParams.gameId.field to gameInfo.m_gameId,
                    requestParams.invitedBy.field to gameInfo.m_invitedBy,
                    requestParams.resources.field to gameInfo.m_startBallance,
                    requestParams.uid.field to currentUserId
            )

            // activity whose input is re-enabled once the user info is refreshed
            val activityRef = AtomicReference<Activity?>()
            ServerHelper.postRequest(context
                    ,ServerHelper.Func.SET_START_RES.funcName
                    ,params
                    ,{
                        // The activity is captured when the post succeeds, before the user
                        // refresh, so input is re-enabled on that same activity even if the
                        // current one changes during getUserInfo.
                        activityRef.set(UserInfoHelper.getCrtActivity())
                        getUserInfo(context) {
                            enableUserInput(activityRef.get(),true)
                            onComplete()
                            sendLocalBallanceCallback()
                        }
                    }
                    ,{
                        // The failure path runs the same three steps, without the user refresh.
                        enableUserInput(UserInfoHelper.getCrtActivity(),true)
                        onComplete()
                        sendLocalBallanceCallback()
                    }
            )
        }

        external fun addResCallback()

        /**
         * addResCallback fires for a missing user, for success and for failure; when resources is
         * not valid JSON, only onComplete runs.
         */
        fun addRes(context: Context, resources:String, onComplete:()->Unit) {
            val currentUserId = UserInfoHelper.getCrtUserId()
            if(currentUserId.isNullOrEmpty()){
                addResCallback()
                onComplete()
                return
            }
            val obj = try {
                // Parsing and re-serializing sends compact JSON text, e.g. "{ \"a\" : 1 }" goes
                // out as {"a":1}.
                JSONObject(resources)
            }
            catch(e:Exception) {
                System.out.print(e.localizedMessage)
                onComplete()
                return
            }

            val params = mutableMapOf<String, String>(
                    requestParams.resources.field to obj.toString(),
                    requestParams.uid.field to currentUserId
            )

            ServerHelper.postRequest(context
                    ,ServerHelper.Func.ADD_RES.funcName
                    ,params
                    ,{
                        // The refresh uses the current activity as context instead of the passed
                        // one; getCrtActivity must be non-null here or the !! throws.
                        getUserInfo(UserInfoHelper.getCrtActivity()!!) {
                            addResCallback()
                            onComplete()
                        }
                    }
                    ,{
                        addResCallback()
                        onComplete()
                    }
            )
        }

        external fun subResCallback()

        fun subRes(context: Context, resources:String, onComplete:()->Unit) {
            var currentUserId = UserInfoHelper.getCrtUserId()
            if(currentUserId.isNullOrEmpty()){
                subResCallback()
                onComplete()
                return
            }
            val obj = try {
                JSONObject(resources)
            }
            catch (e:Exception){
                System.out.print(e.localizedMessage)
                onComplete()
                return
            }

            val params = mutableMapOf<String, String>(
                    requestParams.resources.field to obj.toString(),
                    requestParams.uid.field to currentUserId
            )

            ServerHelper.postRequest(context
                    ,ServerHelper.Func.SUB_RES.funcName
                    ,params
                    ,{
                        // On success, onComplete runs before subResCallback, the reverse of
                        // addRes's order.
                        getUserInfo(UserInfoHelper.getCrtActivity()!!) {
                            onComplete()
                            subResCallback()
                        }
                    }
                    ,{
                        subResCallback()
                        onComplete()
                    }
            )
        }

        fun readJsonByName(context: Context) : JSONObject {
            // Reads and parses the whole raw resource; use closes the reader even when parsing
            // throws.
            return context.resources.openRawResource(R.raw.google_services).bufferedReader().use { JSONObject(it.readText()) }
        }

        /**
         * Linear scan where the first element containing the key wins, e.g.
         * [{"x":{}},{"client_info":{...}}] returns the second one's object. An empty array gives
         * null, and a non-object element makes getJSONObject throw.
         */
        fun getObjectFromArrayByName(jsonArray: JSONArray, key:String): JSONObject? {

            val end = jsonArray.length()-1
            if(end>=0) {
                for (i in 0..end) {
                    val obj = jsonArray.getJSONObject(i)
                    if (obj.has(key)) {
                        return obj.getJSONObject(key)
                    }
                }
            }
            return null
        }

        /**
         * Same scan as above, returning the array stored under the key.
         */
        fun getArrayFromArrayByName(jsonArray: JSONArray, key:String): JSONArray? {

            val end = jsonArray.length()-1
            if(end>=0) {
                for (i in 0..end) {
                    val obj = jsonArray.getJSONObject(i)
                    if (obj.has(key)) {
                        return obj.getJSONArray(key)
                    }
                }
            }
            return null
        }

        /**
         * Same scan, returning "" when no element has the key.
         */
        fun getStringFromArrayByName(jsonArray: JSONArray, key:String): String {

            val end = jsonArray.length()-1
            if(end>=0) {
                for (i in 0..end) {
                    val obj = jsonArray.getJSONObject(i)
                    if (obj.has(key)) {
                        return obj.getString(key)
                    }
                }
            }
            return ""
        }

        fun getProjectId(googleConfig: JSONObject) : String {
            try {
                // Reads project_info.project_id; any missing level is caught and gives "".
                val projectInfo = googleConfig.getJSONObject("project_info")
                return projectInfo.getString("project_id")

            }
            catch(e:Exception) {
                Log.e(TAG, e.toString())
                return ""
            }
        }

        fun getApplicationId(googleConfig: JSONObject) : String {
            try {
                // Takes mobilesdk_app_id from client_info in the first client element that has
                // one; "" when none exists or a lookup throws.
                val clientInfo = getObjectFromArrayByName(googleConfig.getJSONArray("client"),"client_info")
                if(clientInfo is JSONObject) {
                    return clientInfo.getString("mobilesdk_app_id")
                }
            }
            catch(e:Exception) {
                Log.e(TAG, e.toString())
                return ""
            }
            return ""
        }

        fun getApiKey(googleConfig: JSONObject) : String {
            try {
                // api_key inside a client element is itself an array, whose first element with
                // current_key supplies the value.
                val apiKey = getArrayFromArrayByName(googleConfig.getJSONArray("client"),"api_key")
                if(apiKey is JSONArray) {
                    return getStringFromArrayByName(apiKey,"current_key")
                }
            }
            catch(e:Exception) {
                Log.e(TAG, e.toString())
                return ""
            }
            return ""
        }

        @JvmStatic
        fun getUserEmailForTestApp() : String {
            return getUserEmail()
        }

        fun getUserEmail() : String {
            try {
                // getString throws when the model lacks an email; that is caught, logged and
                // turned into "".
                return m_UserModel?.getString(userInfoFields.email.field) ?: ""
            }
            catch(e:Exception){
                Log.e(TAG, e.message ?: "exception!")

                return ""
            }
        }

        fun getConfigBooleanValue(key:String) : Boolean {
            // False whenever the config is null or lacks the key.
            return getBooleanWithDefault(m_dominiClubConfig,key,false)
        }

        @JvmStatic
        fun getUserInfoJsonString() : String {
            if(m_UserModel!=null)
            {
                // Callers receive "{}" instead of null before the first user fetch, so the result
                // always parses as JSON.
                return m_UserModel.toString()
            }
            else
            {
                return "{}"
            }
        }

        @JvmStatic
        fun getServerResJSON() : String {
            return getServerRes().toString()
        }

        fun getServerRes() : JSONObject {
            try {
                // An empty object is returned when there is no model, or when it has no readable
                // resources object.
                return m_UserModel?.getJSONObject(userInfoFields.resources.field) ?: JSONObject()
            }
            catch(e:Exception){
                Log.e(TAG, e.message ?: "exception!")

                return JSONObject()
            }
        }

        fun showToastOnUIThread(activity:Activity, stringId:Int, toastLength:Int) {
            // Toasts must be shown on the UI thread, so this is usable from network callbacks.
            activity.runOnUiThread{
                Toast.makeText(activity, activity.getText(stringId), toastLength).show()
            }
        }

        fun isServiceDown(context: Context): Boolean {
            // The entry name of this boolean resource keys the maintenance flag in the config.
            val showCommunicationError = context.resources.getResourceEntryName(R.bool.the_service_is_down_for_maintance)
            return getConfigBooleanValue(showCommunicationError)
        }
        
        fun openEmailClient(activity: Activity, emailAddress:String) {
            // The subject joins two string resources, a fixed text and m_gameName, which stays
            // empty until initDClub runs.
            val subject = "${activity.getString(R.string.token_support_subject)} 1.0.2178 ${activity.getString(R.string.token_email_question)}$m_gameName"
            val intent = Intent(Intent.ACTION_SENDTO).apply {
                data = Uri.parse("mailto:$emailAddress?subject=$subject")
            }
            // When no app handles the intent, nothing happens and no toast shows; the toast
            // appears only if startActivity throws.
            if (intent.resolveActivity(activity.packageManager) != null) {
                try {
                    activity.startActivity(intent)
                }
                catch(e:java.lang.RuntimeException){
                    showToastOnUIThread(activity,R.string.token_no_email_client,Toast.LENGTH_SHORT)
                }
            }
        }

        fun openUrl(activity: Activity, url:String) {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }

        fun enableUserInput(activity: Activity?, isNeedToEnable: Boolean) {
            if(isNeedToEnable) {
                // A null activity or window makes either branch a no-op; FLAG_NOT_TOUCHABLE, while
                // set, keeps the window from receiving touches.
                activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            }
            else {
                activity?.window?.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                                            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            }
        }

        fun runOnMainThread(funcToRun:()->Unit){
            // Always posts, even from the main thread, so funcToRun runs after the current message
            // finishes.
            Handler(Looper.getMainLooper()).post {
                funcToRun()
            }
        }

        fun saveString(activity: Activity, inKey:String, inValue:String) {

            // Activity.getPreferences is private to the activity's class, so getString must be
            // called with an activity of the same class to see the value.
            val sharedPref = activity.getPreferences(Context.MODE_PRIVATE)

            with (sharedPref.edit()) {
                putString(inKey, inValue)
                // apply updates memory at once and writes to disk asynchronously.
                apply()
            }
        }
        fun getString(activity: Activity, inKey:String) : String? {
            val sharedPref = activity.getPreferences(Context.MODE_PRIVATE)
            // Returns "" when the key was never saved.
            return sharedPref.getString(inKey, "")
        }

        private fun isConnectedToAny(activity: Activity) : Boolean {

            val connMgrSvc = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            var connected: Boolean

            // From API 23 on, only Wi-Fi, cellular, Ethernet or Bluetooth transports count as
            // connected, and a missing active network or capabilities gives false. Older releases
            // use the NetworkInfo connected state.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val activeNetwork: Network = connMgrSvc.getActiveNetwork() ?: return false
                val networkCapabilities = connMgrSvc.getNetworkCapabilities(activeNetwork) ?: return false
                connected = false
                if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    connected = true
                } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    connected = true
                } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                    connected = true
                } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) {
                    connected = true
                }
            } else {
                var activeNetwork: NetworkInfo = connMgrSvc.getActiveNetworkInfo() ?: return false
                connected = activeNetwork.isConnected
            }
            return connected
        }

        @JvmStatic
        fun isInternetAvailable(activity: Activity) : Boolean {
            // Both conditions must hold, and the && skips ConnectionChecker when the device has no
            // connected network.
            return isConnectedToAny(activity) && ConnectionChecker.isInternetAvailable()
        }

        /**
         * Values posted by sendLocalBallance for SET_START_RES; each field defaults to an empty
         * string.
         */
        class gameInfo {
            var m_startBallance: String = ""
            var m_bonusForInstall: String = ""
            var m_invitedBy: String = ""
            var m_gameId: String = ""
        }
    }

    /**
     * String values are the JSON keys read from the cached user model.
     */
    public enum class userInfoFields(val field : String) {
        email("email"),
        created("created"),
        registeredGames("registeredGames"),
        resources("resources")
    }

    /**
     * String values are the parameter names placed in ServerHelper request maps.
     */
    public enum class requestParams(val field : String) {
        authToken("authToken"),
        gameId("gameId"),
        bonusForInstall("bonusForInstall"),
        invitedBy("invitedBy"),
        resources("resources"),
        uid("uid")
    }
}
