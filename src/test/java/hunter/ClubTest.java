/*
 * Robolectric tests that drive the club library inside the game activity: init, the club content
 * provider, the club screen, e-mail, Google and Facebook sign-in, server resource calls, and
 * invite links sent and received. boot runs before each test, clearing the recorded server hits
 * and the club's static user state before booting the game. Outcomes are read from the engine's
 * recorded calls, Servers.hits, provider rows, toasts and the analytics log. The helpers are used
 * in the order init, openClub, then a sign-in helper. stored(url, uid) and stored(url) write and
 * read the USER_ID row of a provider.
 */
package hunter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.quanevo.bfg.placeholder.GameActivity;
import com.quanevo.dominiclub.ActivityHelper;
import com.quanevo.dominiclub.ConnectionChecker;
import com.quanevo.dominiclub.DCActivity;
import com.quanevo.dominiclub.DynamicLinkHelper;
import com.quanevo.dominiclub.GameRes;
import com.quanevo.dominiclub.Helper;
import com.quanevo.dominiclub.NIActivity;
import com.quanevo.dominiclub.R;
import com.quanevo.dominiclub.UserInfoHelper;
import com.quanevo.dominiclub.auth.EmailAuthFirebaseActivity;

import device.ClubFunctions;
import device.Device;
import device.Servers;
import engine.Engine;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ClubTest
{
    /**
     * This game's club provider at its config path; rows are _key/_value pairs, and stored(url)
     * reads the USER_ID row back.
     */
    private static final String OURS = "content://com.quanevo.cc5.DCContentProvider/config";
    /**
     * Authority of another game's club provider, kept without a scheme or path.
     */
    private static final String OTHER = "com.quanevo.other.DCContentProvider";
    private GameActivity game;

    /**
     * Puts the server recorder, club functions, engine switch and club user state back to one
     * starting point, then boots the game activity.
     */
    @Before
    public void boot() throws Exception
    {
        Servers.start();
        ClubFunctions.reset();
        Servers.hits.clear();
        Engine.cheatsOn = false;
        game = Device.boot(true);
        Field lastCheck = Helper.class.getDeclaredField("m_lastCheckTime"); // as on a phone, the last check is long before the clock's now
        lastCheck.setAccessible(true);
        // -86,400,000 ms puts the last check one full day before the epoch.
        lastCheck.setLong(null, -86_400_000L);
        // A new game info object and a logout, so no user or info from an earlier test stays in
        // the helper's statics.
        Helper.staticFields.setM_gameInfo(new Helper.staticFields.gameInfo());
        Helper.staticFields.onLogout();
    }

    // The engine inits the club; a user id found in another game's provider is copied into ours.
    @Test
    public void initFindsTheUserIdOfAnotherGameAndCopiesIt() throws Exception
    {
        // Before init the uid sits only in the other game's provider.
        otherGame("uid-from-mor2");
        init();
        // init also sets up the club's own Firebase app under the name dominiclub.
        assertEquals("dominiclub-placeholder", FirebaseApp.getInstance("dominiclub").getOptions().getProjectId());
        assertEquals("uid-from-mor2", UserInfoHelper.staticFields.getCrtUserId());
        assertEquals("uid-from-mor2", stored(OURS));
        // The engine hears about the finished init exactly once.
        assertEquals(1, Engine.callsOf("onInitDCClub").size());
    }

    // The club provider answers a key, a caller's selection, and keeps its rows when an insert fails.
    @Test
    public void clubProviderAnswersByKeyAndSelectionAndKeepsRowsOnAFailedInsert() throws Exception
    {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // A USER_ID row is stored first, so the failed insert can be seen to keep it.
        ourProviderHolds("uid-1");
        ContentValues loggedOut = new ContentValues();
        loggedOut.put("_key", "LOGGED_OUT");
        resolver.insert(Uri.parse(OURS), loggedOut);   // no value: not stored
        assertEquals("uid-1", stored(OURS));
        loggedOut.put("_value", "yes");
        // With a _value the same key is now stored.
        resolver.insert(Uri.parse(OURS), loggedOut);
        // A key given in the path after /config and a selection on the bare config URI each find
        // exactly one row.
        try (Cursor byKey = resolver.query(Uri.parse(OURS + "/USER_ID"), null, null, null, null);
             Cursor selected = resolver.query(Uri.parse(OURS), null, "_key = ?", new String[]{"LOGGED_OUT"}, null))
        {
            assertEquals(1, byKey.getCount());
            assertEquals(1, selected.getCount());
        }
        // Deleting by a key in the path reports one removed row.
        assertEquals(1, resolver.delete(Uri.parse(OURS + "/LOGGED_OUT"), null, null));
    }

    // The club screen online: the server's bonus in the logged-out texts; the privacy link; close.
    @Test
    public void clubScreenShowsServerBonusOpensPrivacyAndCloses() throws Exception
    {
        // The server's config supplies the registration bonus; 77 appears unchanged in the
        // logged-out row text.
        ClubFunctions.config.put("bonus_for_registration", 77);
        init();
        DCActivity dc = openClub();
        assertEquals("Join DominiClub", text(dc, R.id.connections_title));
        assertEquals("Get 77 coins for registration", text(dc, R.id.pos1TV));
        // While no one is signed in, the debug logout button is hidden and the e-mail sign-in
        // button is shown.
        assertEquals(View.GONE, dc.findViewById(R.id.logoutDebug).getVisibility());
        assertEquals(View.VISIBLE, dc.findViewById(R.id.loginBtnWithEmail).getVisibility());

        // The privacy text opens its page with an ACTION_VIEW intent.
        dc.findViewById(R.id.privacyPoliciyTV).performClick();
        Intent privacy = shadowOf(dc).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals(Uri.parse("https://games-vendor.example/privacy-policy/"), privacy.getData());

        // Closing tells the engine once and finishes the club screen.
        dc.findViewById(R.id.closeBtn).performClick();
        assertEquals(1, Engine.callsOf("onDominiClubClosedCallback").size());
        assertTrue(dc.isFinishing());
    }

    @Test
    public void clubScreenOfflineAndUnderMaintenance() throws Exception
    {
        // With the server's maintenance flag set, the club screen hides e-mail sign-in and shows a
        // status message.
        ClubFunctions.config.put("the_service_is_down_for_maintance", true);
        init();
        DCActivity dc = openClub();
        assertEquals(View.GONE, dc.findViewById(R.id.loginBtnWithEmail).getVisibility());
        assertEquals(View.VISIBLE, dc.findViewById(R.id.statusMessage).getVisibility());

        // Without an active network, asking for the club starts NIActivity and not DCActivity.
        shadowOf((ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ActivityHelper.showClubActivity(game);
        assertEquals(NIActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
    }

    // E-mail sign-in of a new account -> registration, login, start balance, user info; logout; returning account.
    @Test
    public void emailSignInRegistersLogsInAndLogoutClearsEveryProvider() throws Exception
    {
        // The other game is installed with no uid, so the account made below is new.
        otherGame(null);
        Engine.cheatsOn = true;
        // A start balance of 5 free crystals; after sign-in it goes to the server with setStartRes
        // and is read back from the server's resources as 5.
        Helper.setStartRes("{\"CRYSTALS\":{\"FREE\":5}}");
        init();
        DCActivity dc = openClub();
        signInByEmail(dc, "ann@mail.example", "secret1");
        String uid = UserInfoHelper.staticFields.getCrtUserId();
        assertFalse(uid.isEmpty());
        // A new account is registered: the analytics event carries its uid, and the engine gets
        // type 1 with consent true from the checkbox signInByEmail ticks.
        assertEquals("[sendEvent: Registration_user (reg011) {uid=" + uid + "}]", events("Registration_user").toString());
        assertEquals("[onRegistrationCallback(1, true)]", Engine.callsOf("onRegistrationCallback").toString());
        assertEquals(uid, stored(OURS));
        // The message argument prints every parameter of the setStartRes call if the check fails.
        assertTrue(hit("setStartRes").params.toString(), hit("setStartRes").params.get("resources").contains("CRYSTALS"));
        assertEquals(5, GameRes.getResTotalByTypeCPP(new JSONObject(Helper.getServerResJSON()), "CRYSTALS"));
        assertFalse(Engine.callsOf("sendLocalBallanceCallback").isEmpty());
        // Once logged in, the title drops the join text and the first row offers the invite bonus
        // of 30.
        assertEquals("DominiClub", text(dc, R.id.connections_title));
        assertEquals("Invite a friend to the game and get 30 coins", text(dc, R.id.pos1TV));

        // The uid is also written through the other game's authority, so the logout below is
        // checked against two providers.
        stored(OTHER + "/config", uid);
        dc.findViewById(R.id.logoutDebug).performClick();
        // Logout finishes asynchronously; the logged-out title is the sign it has finished, waited
        // for up to 5 s.
        assertTrue(Device.await(() -> text(dc, R.id.connections_title).equals("Join DominiClub"), 5000));
        assertNull(stored(OURS));
        assertNull(stored("content://" + OTHER + "/config"));
        // The user info is emptied to an empty JSON object.
        assertEquals("{}", Helper.getUserInfoJsonString());

        // Signing in again with the same account is a returning login: same uid and still one
        // registration callback.
        signInByEmail(dc, "ann@mail.example", "secret1");
        assertEquals(uid, UserInfoHelper.staticFields.getCrtUserId());
        assertEquals(1, Engine.callsOf("onRegistrationCallback").size());
    }

    @Test
    public void emailSignInFailsOnEmptyFieldOrWrongPassword() throws Exception
    {
        init();
        DCActivity dc = openClub();
        // An empty password fails inside the form; the toast's second line asks for both fields.
        signInByEmail(dc, "bob@mail.example", "");
        assertEquals("E-mail sign-in failed\nEnter your e-mail and password.", ShadowToast.getTextOfLatestToast());
        // The account is created straight on the club's auth instance and signed out, so the
        // form's next try meets an existing account.
        Helper.staticFields.getDominiClubFirebaseAuthInstance().createUserWithEmailAndPassword("bob@mail.example", "secret2");
        Helper.staticFields.signOutSilently();
        signInByEmail(dc, "bob@mail.example", "wrong-password");
        // A wrong password shows the auth error as the toast's second line.
        assertEquals("E-mail sign-in failed\nWrong password for this account", ShadowToast.getTextOfLatestToast());
    }

    // Google sign-in: the account returned to the club screen logs in; no account fails.
    @Test
    public void googleSignInLogsInOrFails() throws Exception
    {
        init();
        DCActivity dc = openClub();
        // 3 is the GOOGLE ordinal that GoogleAuth.auth passes as the request code.
        ShadowActivity.IntentForResult request = startSignIn(dc, R.id.loginWithGoogleContainer, "com.google.android.gms.auth.GOOGLE_SIGN_IN", 3);
        // A cancelled result with no data gives a toast with no detail line, since
        // GoogleAuth.processAuth reports its failure without a message.
        shadowOf(dc).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Google sign-in failed", ShadowToast.getTextOfLatestToast());

        // The same request is answered with an ID token; the Firebase step completes later, so the
        // test waits for the login callback.
        shadowOf(dc).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("idToken", "google-id-token"));
        assertTrue(Device.await(() -> !Engine.callsOf("onLoginCallback").isEmpty(), 5000));
        assertTrue(UserInfoHelper.isLoggedIn());
        // Type 3 with consent false, the value FirebaseSignIn.signInWithCredential passes for
        // every provider.
        assertEquals("[onRegistrationCallback(3, false)]", Engine.callsOf("onRegistrationCallback").toString());
    }

    // Facebook sign-in through the callback manager.
    @Test
    public void facebookSignInLogsIn() throws Exception
    {
        init();
        DCActivity dc = openClub();
        ShadowActivity.IntentForResult request = startSignIn(dc, R.id.loginWithFacebookContainer, "com.facebook.LOGIN", 64206);
        // The club screen gets the login result with an access token; success shows as the login
        // callback and as the new uid in setStartRes.
        shadowOf(dc).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("accessToken", "fb-token"));
        assertTrue(Device.await(() -> !Engine.callsOf("onLoginCallback").isEmpty(), 5000));
        assertEquals(UserInfoHelper.staticFields.getCrtUserId(), hit("setStartRes").params.get("uid"));
    }

    // The engine's resource calls reach the server and come back.
    @Test
    public void resourcesReachTheServerAndComeBackToTheEngine() throws Exception
    {
        // A uid already in this game's provider, so the resource calls below run for a known user.
        ourProviderHolds("uid-res");
        init();
        // The info update asks the server for this user's data; the local balance callback marks
        // its answer.
        Helper.updateDominiClubInfoCPP(game);
        assertTrue(Device.await(() -> !Engine.callsOf("sendLocalBallanceCallback").isEmpty(), 5000));
        assertEquals(1, Engine.callsOf("onDominiClubInfoUpdatedInternal").size());
        assertTrue(Helper.isResponseServerCPP(game));
        // Values from the server's answer: invite bonus 30, registration bonus 50 and a balance of
        // 50 coins.
        assertEquals(30, Helper.getInviteBonusInfo());
        assertEquals(50, Helper.getRegistrationBonusInfo());
        assertEquals(50, coins());

        // Volley's thread count before the calls, compared at the end to show the resource calls
        // leave it unchanged.
        long volleyThreads = Device.volleyThreads();
        // 20 paid and 5 ad coins are added: 50 + 20 + 5 = 75.
        Helper.addResCPP(game, "{\"COINS\":{\"PAID\":20,\"ADS\":5}}");
        assertTrue(Device.await(() -> !Engine.callsOf("addResCallback").isEmpty(), 5000));
        assertEquals(75, coins());
        assertTrue(Helper.getUserInfoJsonString().contains("uid-res"));

        // 10 free coins are taken: 75 - 10 = 65.
        Helper.subResCPP(game, "{\"COINS\":{\"FREE\":10}}");
        assertTrue(Device.await(() -> !Engine.callsOf("subResCallback").isEmpty(), 5000));
        assertEquals(65, coins());
        // 100 paid coins is more than the 20 paid held; the engine still gets a second callback
        // and the balance stays 65.
        Helper.subResCPP(game, "{\"COINS\":{\"PAID\":100}}");
        assertTrue(Device.await(() -> Engine.callsOf("subResCallback").size() == 2, 5000));
        assertEquals(65, coins());
        assertEquals(volleyThreads, Device.volleyThreads());

        JSONObject res = new JSONObject(Helper.getServerResJSON());   // ADS 5, FREE 40, PAID 20
        // Local arithmetic on the same JSON: FREE 40 + 5 = 45 and PAID 20 - 20 = 0, so the COINS
        // total is 5 + 45 + 0 = 50.
        GameRes.staticFields.addResByTypeAndCurrency(res, GameRes.ResType.COINS, GameRes.CurrencyType.FREE, 5);
        GameRes.staticFields.subResByTypeAndCurrency(res, GameRes.ResType.COINS, GameRes.CurrencyType.PAID, 20);
        assertEquals(50, GameRes.getResTotalByTypeCPP(res, "COINS"));
    }

    @Test
    public void resourcesWithoutASignedInUserComeBackToTheEngine() throws Exception
    {
        // init only: no provider holds a uid, so no user is signed in.
        init();
        Helper.addResCPP(game, "{\"COINS\":{\"PAID\":20}}");
        Helper.subResCPP(game, "{\"COINS\":{\"FREE\":10}}");
        // There is no await: with no user, both callbacks arrive before the calls return.
        assertEquals(1, Engine.callsOf("addResCallback").size());
        assertEquals(1, Engine.callsOf("subResCallback").size());
    }

    @Test
    public void resourcesComeBackWhenTheServerAnswersAPageThatIsNotJson() throws Exception
    {
        ourProviderHolds("uid-res");
        init();
        // From here on the server answers with an HTML page instead of JSON.
        ClubFunctions.page = "<html>Bad gateway</html>";
        Helper.updateDominiClubInfoCPP(game);
        Helper.addResCPP(game, "{\"COINS\":{\"PAID\":20}}");
        // Both the info update and the add must still reach the engine.
        assertTrue(Device.await(() -> !Engine.callsOf("addResCallback").isEmpty() && !Engine.callsOf("onDominiClubInfoUpdatedInternal").isEmpty(), 5000));
    }

    // Invites: the link with the user id, the share chooser, the chosen app's event.
    @Test
    public void inviteIsSharedAndTheChosenAppSendsTheEvent() throws Exception
    {
        ourProviderHolds("uid-inviter");
        init();
        // The chooser is started through the main looper, which is idled before looking for it.
        DynamicLinkHelper.showShareDialog(game);
        ShadowLooper.idleMainLooper();
        Intent chooser = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The invite link is kept in the game's preferences under STORED_INVITE_LINK_KEY.
        String link = game.getPreferences(Context.MODE_PRIVATE).getString("STORED_INVITE_LINK_KEY", "");
        assertTrue(link, link.startsWith("https://dominiclub.page.link/"));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The share text is a fixed sentence followed by the link.
        assertEquals("Join me in this game: " + link, share.getStringExtra(Intent.EXTRA_TEXT));

        IntentSender chosen = chooser.getParcelableExtra("android.intent.extra.CHOOSER_RESULT_INTENT_SENDER"); // SDK 35's chooser
        // Sends the chooser's result as if an app had been picked; the picked component leads to
        // the invite event carrying the inviter's uid.
        chosen.sendIntent(RuntimeEnvironment.getApplication(), 0, new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT, new ComponentName("com.chat", "com.chat.Share")), null, null);
        ShadowLooper.idleMainLooper();
        assertEquals("[sendEvent: Invite_friends_new (ifn008) {unique_id=uid-inviter}]", events("Invite_friends_new").toString());

        shadowOf((ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        DynamicLinkHelper.showShareDialog(game);   // no network, no short link: no chooser
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    // An incoming invite link: the inviter is kept and sent with the start balance, the engine told once.
    @Test
    public void incomingInviteLinkNamesTheInviterToTheServer() throws Exception
    {
        ourProviderHolds("uid-friend");
        init();
        // The encoded inner link carries invitedBy=uid-inviter as a query parameter of the store
        // link.
        DynamicLinkHelper.onLinkReceived(game, "https://dominiclub.page.link/x?link=https%3A%2F%2Fplay.google.com%2Fstore%2Fapps%2Fdetails%3Fid%3Dcom.quanevo.cc5%26invitedBy%3Duid-inviter");
        // The engine is asked to send the install event once under its once-key, with the inviter
        // as unique_id.
        assertEquals("[onSendEventOnce(uniqueIdInstallFriendlink, Install_friendlink_new, {\"unique_id\":\"uid-inviter\"})]", Engine.callsOf("onSendEventOnce").toString());

        Helper.updateDominiClubInfoCPP(game);
        assertTrue(Device.await(() -> !Engine.callsOf("sendLocalBallanceCallback").isEmpty(), 5000));
        // The inviter taken from the link is named to the server in the setStartRes call.
        assertEquals("uid-inviter", hit("setStartRes").params.get("invitedBy"));
    }

    /**
     * Starts the club for this game's package and name, then waits up to 5 s until the engine has
     * been told of init and the connection checker reports internet.
     */
    private void init() throws Exception
    {
        Helper.initDClub(game, game.getPackageName(), "Hunter");
        assertTrue(Device.await(() -> !Engine.callsOf("onInitDCClub").isEmpty() && ConnectionChecker.Companion.isInternetAvailable(), 5000));
    }

    /**
     * Shows the club from the game, checks that the started intent names DCActivity, builds that
     * activity from the same intent and waits up to 5 s for its progress bar to be hidden.
     */
    private DCActivity openClub() throws Exception
    {
        ActivityHelper.showClubActivity(game);
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(DCActivity.class.getName(), intent.getComponent().getClassName());
        DCActivity dc = Robolectric.buildActivity(DCActivity.class, intent).setup().get();
        assertTrue(Device.await(() -> dc.findViewById(R.id.progressBar).getVisibility() == View.GONE, 5000));
        return dc;
    }

    /** Clicks the sign-in button, checks the intent the device is asked for, returns it. */
    private static ShadowActivity.IntentForResult startSignIn(DCActivity dc, int button, String action, int requestCode)
    {
        // Only the intent and the request code are checked here; the caller feeds the result back.
        dc.findViewById(button).performClick();
        ShadowActivity.IntentForResult request = shadowOf(dc).getNextStartedActivityForResult();
        assertEquals(action, request.intent.getAction());
        assertEquals(requestCode, request.requestCode);
        return request;
    }

    /** The e-mail form started from the club screen, filled in and sent; waits until it has finished. */
    private void signInByEmail(DCActivity dc, String email, String password) throws Exception
    {
        dc.findViewById(R.id.loginBtnWithEmail).performClick();
        ShadowActivity.IntentForResult request = shadowOf(dc).getNextStartedActivityForResult();
        // The e-mail form is started with request code 1.
        assertEquals(1, request.requestCode);
        // The form is built from the requested intent, so it gets the extras the club screen put
        // in it.
        EmailAuthFirebaseActivity form = Robolectric.buildActivity(EmailAuthFirebaseActivity.class, request.intent).setup().get();
        ((EditText) form.findViewById(R.id.emailET)).setText(email);
        ((EditText) form.findViewById(R.id.passwordET)).setText(password);
        ((CheckBox) form.findViewById(R.id.emailConsentCB)).setChecked(true);
        // Counts taken before the click, so the wait below sees only a new toast or a new login.
        int toasts = ShadowToast.shownToastCount(), logins = Engine.callsOf("onLoginCallback").size();
        form.findViewById(R.id.emailSignInBtn).performClick();
        // Done when the form finishes and either a new toast (failure) or a new login callback has
        // appeared.
        assertTrue(Device.await(() -> form.isFinishing() && (ShadowToast.shownToastCount() > toasts || Engine.callsOf("onLoginCallback").size() > logins), 5000));
    }

    /** Another of the publisher's games on the phone, holding uid in its club provider if not null. */
    private static void otherGame(String uid)
    {
        Device.installOtherGame("com.quanevo.other");
        if (uid != null)
            stored("content://" + OTHER + "/config", uid);
    }

    private static void ourProviderHolds(String uid)
    {
        stored(OURS, uid);
    }

    /**
     * Writes uid as the USER_ID row of the provider at url.
     */
    private static void stored(String url, String uid)
    {
        ContentValues values = new ContentValues();
        values.put("_key", "USER_ID");
        values.put("_value", uid);
        RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse(url), values);
    }

    /** The user id kept by the provider of url, or null. */
    private static String stored(String url)
    {
        // Reads every row of url and returns the USER_ID value; column 0 is the key and column 1
        // the value.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Uri.parse(url), null, null, null, null))
        {
            while (c.moveToNext())
                if (c.getString(0).equals("USER_ID"))
                    return c.getString(1);
        }
        // With no USER_ID row, as after logout, the result is null.
        return null;
    }

    /**
     * Returns the first recorded server call to /function, or fails with a list of all recorded
     * calls.
     */
    private static Servers.Hit hit(String function)
    {
        // Hits are read under the list's lock, since other threads may add to it during the test.
        synchronized (Servers.hits)
        {
            for (Servers.Hit hit : Servers.hits)
                if (hit.path.equals("/" + function))
                    return hit;
        }
        throw new AssertionError("no " + function + " in " + Servers.hits);
    }

    /**
     * The COINS total over all currencies in the server's resource JSON.
     */
    private static int coins() throws Exception
    {
        return GameRes.getResTotalByTypeCPP(new JSONObject(Helper.getServerResJSON()), "COINS");
    }

    private static String text(Activity activity, int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The analytics events sent (as the analytics wrapper logs them). */
    private static List<String> events(String name)
    {
        List<String> sent = new ArrayList<>();
        // Matching "sendEvent: name " with the trailing space keeps out events whose names merely
        // begin with name.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AdjustAnalyticsWrapper"))
            if (item.msg.startsWith("sendEvent: " + name + " "))
                sent.add(item.msg);
        return sent;
    }

}
