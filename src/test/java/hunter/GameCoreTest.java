/*
 * Robolectric tests of the game shell around the native engine: the boot path from the application
 * to the engine's init and frames, start counting with its analytics events, and touch, key, focus
 * and text input queued until the next frame. They also cover back and exit, JProxy's platform
 * queries and intents, local notifications, the gate that downloads missing OBB files, and saving
 * images to the gallery. Engine calls are compared as text from Engine.calls and Engine.callsOf,
 * and Device.frames(n) renders n frames. reset puts shared statics back before each test.
 * running() gives a booted game one frame old, with recorded calls and started activities cleared.
 */
package hunter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.view.inputmethod.InputMethodManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Process;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.quanevo.bfg.placeholder.App;
import com.quanevo.bfg.placeholder.GameActivity;
import com.quanevo.bfg.placeholder.GameCoreLib;
import com.quanevo.bfg.placeholder.JProxy;
import com.quanevo.bfg.placeholder.UI.MoreGames;
import com.quanevo.bfg.placeholder.helpers.helperFuncs;
import com.quanevo.bfg.placeholder.input.GameInputView;
import com.quanevo.bfg.placeholder.notifications.NotificationsScheduler;
import com.quanevo.cc5.R;

import device.Device;
import engine.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class GameCoreTest
{
    @Before
    public void reset()
    {
        // These statics outlive a test; the more-games flag is cleared so boot can open MoreGames
        // again, and both JProxy paths are emptied.
        GameActivity.m_bIsMoregamesShowed = false;
        JProxy.m_srDocumentsPath = "";
        JProxy.m_srExternalResourcesPath = "";
    }

    /**
     * Every message logged under tag, one per line, in logging order.
     */
    private static String log(String tag)
    {
        StringBuilder text = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
            text.append(item.msg).append('\n');
        return text.toString();
    }

    /** The analytics events sent to Adjust, in order. */
    private static List<String> events()
    {
        List<String> names = new ArrayList<>();
        // Takes the name between "sendEvent: " and the next " ("; AB_TEST_VALUE events are left
        // out.
        Matcher m = Pattern.compile("sendEvent: (\\S+) \\(").matcher(log("AdjustAnalyticsWrapper"));
        while (m.find())
            if (!m.group(1).equals("AB_TEST_VALUE"))
                names.add(m.group(1));
        return names;
    }

    /**
     * A booted game past one frame, with engine calls and pending started activities cleared, so a
     * test sees only what it causes.
     */
    private static GameActivity running() throws Exception
    {
        GameActivity game = Device.boot(true);
        Device.frames(1);
        Engine.calls.clear();
        shadowOf(game).clearNextStartedActivities();
        return game;
    }

    @Test
    public void bootRunsFromTheAppToNativeInitAndFrames() throws Exception
    {
        GameActivity game = Device.boot(true);
        assertEquals(game.getApplication(), App.getApp());
        // Observers are attached to the activity in this order: billing, video ads, notifications.
        assertTrue(log("ActivityObservable").contains("GameActivity observed by BillingGoogleNew\nGameActivity observed by VideoAdsManager\nGameActivity observed by NotificationsScheduler"));
        // Child 1 of the layout is the progress view shown while the engine starts.
        View progress = game.getLayout().getChildAt(1);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(View.VISIBLE, game.mView.getVisibility());
        // Creating the activity alone does not call the engine's init.
        assertTrue(Engine.callsOf("init").isEmpty());

        Device.frames(3);
        // After three frames init has run once, with both package paths and a 1280 by 720 surface,
        // and render three times.
        assertEquals("[init(com/quanevo/bfg/placeholder, com/quanevo/analytics, 1280, 720)]", Engine.callsOf("init").toString());
        assertEquals(3, Engine.callsOf("render").size());
        // Once the engine runs, the progress view is hidden and billing has asked for purchases.
        assertEquals(View.GONE, progress.getVisibility());
        assertTrue(log("BillingGoogleNew").contains("getPurchases"));

        // With the more-games flag reset, boot also starts MoreGames, which finishes by itself
        // within 10 s.
        Intent moreGames = shadowOf(game).getNextStartedActivity();
        assertEquals(MoreGames.class.getName(), moreGames.getComponent().getClassName());
        assertTrue(Device.await(Robolectric.buildActivity(MoreGames.class, moreGames).setup().get()::isFinishing, 10000));
    }

    @Test
    public void startTrackingCountsStartsAndReportsAStartThatNeverReachedTheEngine() throws Exception
    {
        Device.boot(true);
        // First boot: FirstRun and the device info event, and a start count of 1.
        assertEquals("[FirstRun, UserInfo.Device]", events().toString());
        assertEquals(1, GameActivity.m_SharedPreferences.getInt(GameActivity.m_StartCountID, 0));
        // Destroyed before any frame, so the engine was never reached.
        Device.controller.pause().stop().destroy();

        ShadowLog.clear();
        Device.boot(true);
        // The second boot reports the unfinished first load as StopFirstLoad, and the start count
        // becomes 2.
        assertEquals("[StopFirstLoad]", events().toString());
        assertEquals(2, GameActivity.m_SharedPreferences.getInt(GameActivity.m_StartCountID, 0));
        // This run renders a frame before it ends, so the third boot reports nothing.
        Device.frames(1);
        Device.controller.pause().stop().destroy();

        ShadowLog.clear();
        Device.boot(true);
        assertEquals("[]", events().toString());
    }

    @Test
    public void touchKeysAndFocusReachTheEngineOnTheNextFrame() throws Exception
    {
        GameActivity game = running();
        // Touches are queued; none reach the engine before the next frame.
        game.dispatchTouchEvent(Device.touch(MotionEvent.ACTION_DOWN, 10, 20));
        game.dispatchTouchEvent(Device.touch(MotionEvent.ACTION_MOVE, 30, 40));
        // The second pointer goes down as index 1, placed in the action's pointer-index bits.
        game.dispatchTouchEvent(Device.touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 30, 40, 100, 200));
        game.dispatchTouchEvent(Device.touch(MotionEvent.ACTION_MOVE, 35, 45, 110, 210));
        game.dispatchTouchEvent(Device.touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 35, 45, 110, 210));
        game.dispatchTouchEvent(Device.touch(MotionEvent.ACTION_UP, 36, 46));
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        // Losing focus mutes the music stream and tells the engine at once, before any frame.
        game.onWindowFocusChanged(false);
        AudioManager audio = (AudioManager) game.getSystemService(Context.AUDIO_SERVICE);
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        assertEquals("[Sound_SetSoundMute(true)]", Engine.calls.toString());

        Device.frames(1);
        // Queued input comes in order before render. Fields: pointer id, action (0 down, 2 move, 1
        // up, 5 and 6 for the second pointer), start point, current point. The multitouch call
        // pairs both pointers' start and current points. Keys come as 1000 down and 1010 up with
        // keycode 29 in the last field.
        assertEquals("[Sound_SetSoundMute(true), onInputEvent(0, 0, 10, 20, 10, 20, -1, -1), onInputEvent(0, 2, 10, 20, 30, 40, -1, -1), "
                + "onInputEvent(1, 5, 100, 200, 100, 200, -1, -1), onInputMultitouchEvent(10, 20, 35, 45, 100, 200, 110, 210), "
                + "onInputEvent(1, 6, 100, 200, 110, 210, -1, -1), onInputEvent(0, 1, 10, 20, 36, 46, -1, -1), "
                + "onInputEvent(-1, 1000, -1, -1, -1, -1, -1, 29), onInputEvent(-1, 1010, -1, -1, -1, -1, -1, 29), "
                + "onInputEventForce(-1, 5000), render()]", Engine.calls.toString());

        Engine.calls.clear();
        // Regaining focus unmutes at once and sends forced event 5010 on the next frame.
        game.onWindowFocusChanged(true);
        Device.frames(1);
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        assertEquals("[Sound_SetSoundMute(false), onInputEventForce(-1, 5010), render()]", Engine.calls.toString());
    }

    @Test
    public void textInputShowsTheEngineTextAndSendsTypedKeys() throws Exception
    {
        GameActivity game = running();
        // The text field is shown through the main looper, so the looper is idled before the view
        // is looked for.
        GameCoreLib.showTextInput("abc");
        ShadowLooper.idleMainLooper();
        GameInputView edit = null;
        for (int i = 0; i < game.getLayout().getChildCount(); ++i)
            if (game.getLayout().getChildAt(i) instanceof GameInputView)
                edit = (GameInputView) game.getLayout().getChildAt(i);
        assertEquals(View.VISIBLE, edit.getVisibility());
        assertEquals("abc", edit.getText().toString());
        InputMethodManager imm = (InputMethodManager) game.getSystemService(Context.INPUT_METHOD_SERVICE);
        assertTrue(shadowOf(imm).isSoftInputVisible());

        // An input connection taken as the keyboard would take it; deleteSurroundingText(1, 0)
        // then acts as one backspace.
        InputConnection ime = edit.onCreateInputConnection(new EditorInfo());
        assertTrue(edit.isFocused());
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_D));
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_D));
        ime.deleteSurroundingText(1, 0);
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        Device.frames(1);
        // Each character comes as a 1000 down and a 1010 up, with its code in the seventh field:
        // 100 for d, 8 for backspace, 13 for enter.
        assertEquals("[onInputEvent(-1, 1000, -1, -1, -1, -1, 100, -1), onInputEvent(-1, 1010, -1, -1, -1, -1, 100, -1), "
                + "onInputEvent(-1, 1000, -1, -1, -1, -1, 8, -1), onInputEvent(-1, 1010, -1, -1, -1, -1, 8, -1), "
                + "onInputEvent(-1, 1000, -1, -1, -1, -1, 13, -1), onInputEvent(-1, 1010, -1, -1, -1, -1, 13, -1)]", typed().toString());

        // a paste over the whole text: a backspace for each character it replaces, then the pasted one
        GameCoreLib.showTextInput("abc");
        ShadowLooper.idleMainLooper();
        Engine.calls.clear();
        ((ClipboardManager) game.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText(null, "z"));
        edit.selectAll();
        edit.onTextContextMenuItem(android.R.id.paste);
        Device.frames(1);
        String backspace = "onInputEvent(-1, 1000, -1, -1, -1, -1, 8, -1), onInputEvent(-1, 1010, -1, -1, -1, -1, 8, -1), ";
        // "abc" has three characters, so three backspaces come before the 122 of "z".
        assertEquals("[" + backspace + backspace + backspace + "onInputEvent(-1, 1000, -1, -1, -1, -1, 122, -1), onInputEvent(-1, 1010, -1, -1, -1, -1, 122, -1)]", typed().toString());

        GameCoreLib.hideTextInput();
        ShadowLooper.idleMainLooper();
        // Hiding leaves the field INVISIBLE rather than GONE and closes the keyboard.
        assertEquals(View.INVISIBLE, edit.getVisibility());
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }

    /** The characters sent to the engine; key-ups of the keys the text field took come too, as keycodes. */
    private static List<String> typed()
    {
        List<String> typed = new ArrayList<>();
        for (String call : Engine.callsOf("onInputEvent"))
            if (!call.split(", ")[6].equals("-1"))
                typed.add(call);
        return typed;
    }

    @Test
    public void backPushesTheQuitMessageAndExitGameEndsTheProcess() throws Exception
    {
        GameActivity game = running();
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Device.frames(1);
        // Back reaches the engine as message 1001 on the next frame.
        assertTrue(Engine.calls.contains("onMessage(1001)"));

        JProxy.ExitGame();
        // ExitGame kills this process and leaves firstrun false in activity_pref.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertFalse(game.getSharedPreferences("activity_pref", Context.MODE_PRIVATE).getBoolean("firstrun", true));
    }

    private static String startedUrl(GameActivity game)
    {
        // Null when no activity was started; otherwise the action and the data string joined by a
        // space.
        Intent intent = shadowOf(game).getNextStartedActivity();
        return intent == null ? null : intent.getAction() + " " + intent.getDataString();
    }

    @Test
    public void platformQueriesAndLinksOfTheEngineBridge() throws Exception
    {
        GameActivity game = running();
        App app = App.getApp();
        String pkg = app.getPackageName(), ext = Environment.getExternalStorageDirectory().toString();
        assertEquals(app.getFilesDir().getAbsolutePath(), JProxy.getDocumentsPath());
        // Logs go under the public Downloads folder, in a folder named after the package.
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/ExampleStudio/" + pkg + "/logs/", JProxy.getLogsPath());
        // The main OBB path is built even while the file is absent.
        assertEquals(ext + "/android/obb/" + pkg + "/main.30." + pkg + ".obb", JProxy.getExternalResourcesPathMainObb());
        // With storage not mounted and no .pak file there is no resources path.
        assertEquals("", JProxy.getExternalResourcesPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);   // the phone's storage
        assertTrue(new File(ext + "/android/obb/" + pkg + "/1024.pak").createNewFile());
        // Mounted storage with a .pak file in the package's obb folder makes that folder the
        // resources path.
        assertEquals(ext + "/android/obb/" + pkg, JProxy.getExternalResourcesPath());
        assertEquals(app.getApplicationInfo().sourceDir, JProxy.getApkPath());
        assertTrue(JProxy.getSystemInfo().contains("\nOS API Level: 35\n"));
        assertEquals("en", JProxy.getSystemLanguage());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // hasConnection also checks the mobile and Wi-Fi networks: with all three gone it is
        // false, and a connected Wi-Fi alone makes it true.
        assertTrue(JProxy.hasConnection());
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        assertFalse(JProxy.hasConnection());
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(JProxy.hasConnection());

        // Screen-on changes are posted to the main thread, hence the idles.
        JProxy.DisableSleepTimer();
        ShadowLooper.idleMainLooper();
        assertTrue(game.mView.getKeepScreenOn());
        JProxy.EnableSleepTimer();
        ShadowLooper.idleMainLooper();
        assertFalse(game.mView.getKeepScreenOn());

        InputMethodManager imm = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
        JProxy.showVirtualKeyboard(true);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        assertNull(game.getCurrentFocus());   // hidden also while no view holds the focus
        JProxy.showVirtualKeyboard(false);
        assertFalse(shadowOf(imm).isSoftInputVisible());

        // sendMail starts a chooser that wraps an ACTION_SEND of type message/rfc822 addressed to
        // the given mailbox.
        JProxy.sendMail("support@example.com");
        Intent chooser = shadowOf(game).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER + " " + Intent.ACTION_SEND + " message/rfc822 [support@example.com]",
                chooser.getAction() + " " + mail.getAction() + " " + mail.getType() + " " + Arrays.toString(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        JProxy.showPage("https://example.com/page");
        assertEquals(Intent.ACTION_VIEW + " https://example.com/page", startedUrl(game));
        // Offer 1 returns its tracker URL and opens it; offer 4 returns an empty string and opens
        // nothing.
        assertEquals("https://app.adjust.com/ADJUST_TRACKER?campaign=test&creative=trailer", JProxy.acceptAdsOffer(1));
        assertEquals(Intent.ACTION_VIEW + " https://app.adjust.com/ADJUST_TRACKER?campaign=test&creative=trailer", startedUrl(game));
        assertEquals("", JProxy.acceptAdsOffer(4));
        assertNull(startedUrl(game));
        // The club name opens the app URL resource; the "site" more-games call opens the site URL
        // resource.
        JProxy.showDominiAppPage("DominiClub");
        assertEquals(Intent.ACTION_VIEW + " " + game.getString(R.string.more_games_app_url_google), startedUrl(game));
        JProxy.showMoreGames("site");
        assertEquals(Intent.ACTION_VIEW + " " + game.getString(R.string.more_games_url_google), startedUrl(game));

        // Without activity checks the market: URI is started as it is.
        helperFuncs.openInMarket(game, "com.quanevo.mor2");
        assertEquals(Intent.ACTION_VIEW + " market://details?id=com.quanevo.mor2", startedUrl(game));
        // no store app: the store's web page opens in the browser
        shadowOf(app).checkActivities(true);
        ComponentName browser = new ComponentName("com.android.browser", "com.android.browser.Browser");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        // Only an https VIEW handler is registered, so the market: intent does not resolve and the
        // store's web URL opens instead.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        helperFuncs.openInMarket(game, "com.quanevo.mor2");
        assertEquals(Intent.ACTION_VIEW + " https://play.google.com/store/apps/details?id=com.quanevo.mor2", startedUrl(game));
    }

    @Test
    public void localNotificationIsScheduledPostedOpenedAndCancelled() throws Exception
    {
        GameActivity game = running();
        // Time and window are given in seconds: 2,000,000,000 s becomes 2,000,000,000,000 ms and
        // 60 s becomes 60,000 ms.
        NotificationsScheduler.scheduleNotification(2000000000L, 60, "Hunter", "Come back", "42");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(2000000000000L, alarm.getTriggerAtMs());
        assertEquals(60000L, alarm.getWindowLengthMs());

        // Firing the alarm posts a notification with the title and text given.
        alarms.fireAlarm(alarm);
        ShadowLooper.idleMainLooper();
        NotificationManager manager = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification posted = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Hunter Come back", posted.extras.getString(Notification.EXTRA_TITLE) + " " + posted.extras.getString(Notification.EXTRA_TEXT));

        Intent open = shadowOf(posted.contentIntent).getSavedIntent();
        // Opened while the game runs, the notification arrives as a new intent; id 42 reaches the
        // engine as onMessage1(9000, 42) on the next frame.
        Device.controller.newIntent(open);
        Device.frames(1);
        assertTrue(Engine.calls.contains("onMessage1(9000, 42)"));

        NotificationsScheduler.cancelAllNotifications();
        // Cancelling leaves no notification posted.
        assertEquals(0, shadowOf(manager).size());

        // opened while the game was not running: the new game hands the id on after its native init
        Device.controller.pause().stop().destroy();
        GameActivity cold = Robolectric.buildActivity(GameActivity.class, open).setup().get();
        ShadowLooper.idleMainLooper();
        // The new activity's renderer gets its surface callbacks by hand before frames can run.
        Device.renderer(cold).onSurfaceCreated(null, null);
        Device.renderer(cold).onSurfaceChanged(null, Device.WIDTH, Device.HEIGHT);
        Engine.calls.clear();
        Device.frames(2);
        assertTrue(Engine.calls.contains("onMessage1(9000, 42)"));
    }

    @Test
    public void missingObbIsDownloadedUntilTheLicenceServerRefuses() throws Exception
    {
        String write = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // With boot(false) the game requests permission to write external storage.
        GameActivity game = Device.boot(false);
        ShadowActivity.PermissionsRequest asked = shadowOf(game).getLastRequestedPermission();
        assertEquals(write, asked.requestedPermissions[0]);
        // denied with "don't ask again": a toast and the app's settings page, with no new request (Android would
        // deny it at once); allowed there, the download starts when the user comes back
        game.onRequestPermissionsResult(200, new String[]{write}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("You must enable " + write + " permission to play the game", ShadowToast.getTextOfLatestToast());
        Intent settings = shadowOf(game).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The last request is still the first one, so none was made after the denial.
        assertSame(asked, shadowOf(game).getLastRequestedPermission());

        shadowOf(App.getApp()).grantPermissions(write);
        // Coming back from settings with the permission granted starts the OBB downloader service.
        shadowOf(game).receiveResult(settings, android.app.Activity.RESULT_CANCELED, null);
        assertEquals("[GooglePlayObbDownloaderService]", Device.startServices().toString());
        // After a pause and resume, the latest dialog shows the unlicensed failure message.
        Device.controller.pause().resume();
        ShadowLooper.idleMainLooper();

        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(game.getString(R.string.state_failed_unlicensed), shadowOf(error).getMessage().toString());
        // its button ends the process (System.exit), so it is only looked at here
        assertEquals("close", error.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        Device.frames(1);
        // No native init takes place while the download has failed.
        assertTrue(Engine.callsOf("init").isEmpty());
    }

    /** The device's media store: rows kept in memory, each image's bytes in a file of dir. */
    @Test
    public void imageIsSavedToTheGalleryAndAStorageFailureAsksForThePermission() throws Exception
    {
        GameActivity game = running();
        String write = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // Media store files go to a cache subfolder that does not exist yet.
        device.MediaStore.dir = new File(game.getCacheDir(), "media");
        byte[] png = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==", Base64.DEFAULT);

        JProxy.setImageToGallery("shot.png", png, png.length);   // storage not there: the permission is asked for
        assertEquals(write, shadowOf(game).getLastRequestedPermission().requestedPermissions[0]);
        // Creating the folder makes storage available before the grant.
        assertTrue(device.MediaStore.dir.mkdirs());
        shadowOf(App.getApp()).grantPermissions(write);
        // The grant result retries the save that was waiting.
        game.onRequestPermissionsResult(200, new String[]{write}, new int[]{PackageManager.PERMISSION_GRANTED});
        // The store names the file 2.jpg and records row index 1 as image/jpeg, whatever name was
        // passed in.
        File saved = new File(device.MediaStore.dir, "2.jpg");
        assertEquals("image/jpeg", device.MediaStore.rows.get(1).getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertTrue(saved.length() > 0);
        assertFalse(device.MediaStore.opened.getFileDescriptor().valid());   // the image's file is closed

        // later failures without the permission: a toast each, no permission screen and no settings,
        // whether the user denied it before (rationale) or for good
        shadowOf(game).clearNextStartedActivities();   // the permission screen of the first ask
        shadowOf(App.getApp()).denyPermissions(write);
        // A folder that is never created, so the next saves fail.
        device.MediaStore.dir = new File(game.getCacheDir(), "unmounted");
        // One failure with the rationale flag set and one without; each gives only a toast.
        shadowOf(game.getPackageManager()).setShouldShowRequestPermissionRationale(write, true);
        JProxy.setImageToGallery("shot.png", png, png.length);
        shadowOf(game.getPackageManager()).setShouldShowRequestPermissionRationale(write, false);
        JProxy.setImageToGallery("shot.png", png, png.length);
        // Two toasts, the last asking for permission to save the image, and no activity started.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("You must enable " + write + " permission to save image", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(game).getNextStartedActivity());
    }
}
