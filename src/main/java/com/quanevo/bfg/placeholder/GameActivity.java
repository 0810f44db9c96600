/*
 * Hosts the game in a full-screen activity. It builds a GameView inside a RelativeLayout with a
 * touch-blocking progress overlay on top. Only in the abtestsClass.staticFields.initClass callback
 * does it create the billing, video-ad and notification observers and pick an asset source, and
 * the view is shown once resources are ready. Lifecycle, back-press, activity-result and
 * permission callbacks are passed on to an ActivityObservable, the view and Permission. Purchase
 * results, unlock state and back presses reach native code as numbered messages through
 * GameNativeMsgProcessor, and counters and unlock state are kept in SharedPreferences.
 */
package com.quanevo.bfg.placeholder;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.quanevo.abtests.abtestsClass;
import com.quanevo.analytics.AnalyticsWrapper;
import com.quanevo.analytics.AppAnalytics.Events.FailedStartEvent;
import com.quanevo.analytics.AppAnalytics.Events.FirstStartDeviceInfoEvent;
import com.quanevo.analytics.AppAnalytics.Events.FirstStartEvent;
import com.quanevo.bfg.placeholder.PlayAssetDelivery.PlayAssetDeliveryService;
import com.quanevo.bfg.placeholder.PlayAssetDelivery.PlayAssetDeliveryUI;
import com.quanevo.bfg.placeholder.UI.MoreGames;
import com.quanevo.bfg.placeholder.UI.RateAppDialog;
import com.quanevo.bfg.placeholder.billing.ActivityObservable;
import com.quanevo.bfg.placeholder.billing.Billing;
import com.quanevo.bfg.placeholder.billing.BillingAmazon;
import com.quanevo.bfg.placeholder.billing.BillingGoogleNew;
import com.quanevo.bfg.placeholder.downloader.GooglePlayObbDownloaderClient;
import com.quanevo.bfg.placeholder.notifications.NotificationsScheduler;
import com.quanevo.bfg.placeholder.server.RequestToServer;
import com.quanevo.bfg.placeholder.support.Zendesk.ZendeskManager;
import com.quanevo.bfg.placeholder.support.Zendesk.ui.ZendeskActivity;
import com.quanevo.bfg.placeholder.videoAds.VideoAdsManager;
import com.quanevo.cc5.R;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.safedk.android.utils.Logger;

import java.io.IOException;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public class GameActivity extends FragmentActivity
{
	private static final int REQUEST_READ_WRITE = 200;
	private static final String LOG_TAG = "GameActivity";
	
    /**
     * Static handle to the most recent instance, set in onCreate before anything calls
     * getGameActivity(); it stays null until then.
     */
    protected static GameActivity gameActivity = null;
    public static GameActivity getGameActivity()
    {
        return gameActivity;
    }

    /**
     * Static per-activity preferences from getPreferences, holding the start-failure flag, start
     * and purchase counters, the unlock state and rate-dialog flags. It is separate from prefs,
     * which only holds the first-run flag.
     */
    public static SharedPreferences m_SharedPreferences;
    protected SharedPreferences prefs = null;
    private static final String m_FirstRunID = "firstrun";
    public static final String m_StartFailed = "starfailed";
    public static final String m_StartCountID = "startcount";
    public static final String m_MoreGamesUpdated_at = "MoreGamesUpdated_at";
    public static final String m_IsMoreGamesCacheReady = "IsMoreGamesCacheReady";
    public static final String m_PurchaseCount = "purchase_count";
    public static final String m_RateCount = "rate_count";

    /**
     * getSimpleName on the runtime class, so a subclass logs under its own name.
     */
    public final String TAG = getClass().getSimpleName();

    public GameActivity()
    {
    }

    /**
     * Values stored in m_nUnlockState and under the "<package>.unlock" preference key.
     */
    class GameUnlockState
    {
        public static final int NONE = 0;
        public static final int PLAY_WITH_ADS = 1;
        public static final int COLLECTORS_EDITION = 2;
        public static final int DELUXE_EDITION = 3;
    }

    /**
     * handleMessage is empty, so every message posted to commandHandler is dropped.
     */
    protected static class CommandHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg) {
        }
    }; Handler commandHandler = new CommandHandler();

    protected ActivityObservable m_Observable;
    public GameNativeMsgProcessor m_GameNativeMsgProcessor;
    public Permission mPermissions;

    public GameView mView;
    protected ViewGroup mLayout;

    protected GooglePlayObbDownloaderClient mObbDownloader;
    protected PlayAssetDeliveryService mPlayAssetDeliveryService;

    protected Billing m_BillingService;
    protected VideoAdsManager m_VideoAdsManager;
    public Bundle m_SaveBundle;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Log.d("GameActivity", "onCreate");

        // Kept so other components can read the state this launch was restored from; it is null on
        // a fresh start.
        m_SaveBundle = savedInstanceState;

        prefs = getSharedPreferences("activity_pref", MODE_PRIVATE);

        super.onCreate(savedInstanceState);
        gameActivity = this;

		// gameActivity must already be set here, because FailedStartEvent is built from
		// getGameActivity().
		m_SharedPreferences = getPreferences(MODE_PRIVATE);
        // A value above zero means an earlier launch set the flag and nothing cleared it, which is
        // reported as a failed start. The flag is then set to 1 for this launch, so the next
        // launch also reports a failure unless it is cleared first.
        int nStartFailes = m_SharedPreferences.getInt(m_StartFailed, 0);
        if (nStartFailes > 0)
        {
            FailedStartEvent failedStartEvent = new FailedStartEvent(GameActivity.getGameActivity());
            failedStartEvent.sendEvent();
        }
        SharedPreferences.Editor editor = m_SharedPreferences.edit();
        editor.putInt(m_StartFailed, 1);
		editor.apply();


        m_Observable = new ActivityObservable(this);

        // Обработчик нативных сообщений
        m_GameNativeMsgProcessor = new GameNativeMsgProcessor();

        mPermissions = new Permission(this);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P)
        {
            // Для Android Pi переходим на полноэкранный режим
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            // On API 28 and later, SHORT_EDGES lets the window draw into display cutouts on the
            // short edges.
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }


        // The view stays invisible until onObbResourceReady, so nothing is drawn before game
        // resources exist.
        mView = new GameView(getApplication());
        mView.setVisibility(View.INVISIBLE);
         mView.SetGameNativeMsgProcessor(m_GameNativeMsgProcessor);
        mLayout = new RelativeLayout(this);
        setContentView(mLayout);
        mLayout.addView(mView);

        {   // Progress bar
            ProgressBar progressbar = new ProgressBar(this);
            // This overlay is added after mView, so RelativeLayout draws it on top. Because it is
            // clickable and focusable, it takes touches and key focus away from the game while
            // visible.
            progressBarLayout = new RelativeLayout(this);
            progressBarLayout.setClickable(true);
            progressBarLayout.setFocusable(true);
            progressBarLayout.setFocusableInTouchMode(true);
            progressBarLayout.addView(progressbar);
            RelativeLayout.LayoutParams params_rel = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            progressBarLayout.setLayoutParams(params_rel);
            mLayout.addView(progressBarLayout);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)progressbar.getLayoutParams();
            params.addRule(RelativeLayout.CENTER_IN_PARENT,RelativeLayout.TRUE);
            params.addRule(RelativeLayout.CENTER_VERTICAL,RelativeLayout.TRUE);
            progressbar.setLayoutParams(params);
            // progressBarLayout must exist before any show/hide call, or both helpers throw on the
            // null field.
            hideProgressBar();
        }

        // Runs the advertising-id lookup off the main thread; its result is handled in
        // onPostExecute.
        new GetGAIDTask().execute();

        AnalyticsWrapper.activityIsReady(this);
        AnalyticsWrapper.requestDeepLink(this);

        // The overlay stays up until code elsewhere hides it. The callback below only creates
        // services and selects the asset source.
        showProgressBar();
        // Billing, ads, notifications and the asset source are set up only after this init
        // completes. Until then m_BillingService, m_VideoAdsManager and the asset services are
        // null.
        abtestsClass.staticFields.initClass(this, new Function0<Unit>()
        {
            @Override
            public Unit invoke()
            {
                createMainGame();

                permissionIsGranted();
                return null;
            }
        });

        ZendeskManager.getInstance().init();
    }

    void createMainGame()
    {
        // Only Google Play and Amazon get a billing service; any other store type leaves
        // m_BillingService null.
        StorePlatform.StorePlatformType storePlatformType = StorePlatform.getStorePlatformType();
        if (storePlatformType == StorePlatform.StorePlatformType.GOOGLE_PLAY)
        {
            m_BillingService = new BillingGoogleNew();
            m_Observable.addObserver(m_BillingService);
        }
        else if (storePlatformType == StorePlatform.StorePlatformType.AMAZON_APPSTORE)
        {
            m_BillingService = new BillingAmazon();
            m_Observable.addObserver(m_BillingService);
        }

        // Обработчик рекламных видео
        m_VideoAdsManager = new VideoAdsManager();
        m_Observable.addObserver(m_VideoAdsManager);

        // Локальные уведомления
        m_Observable.addObserver(new NotificationsScheduler());

        // Последним вызываем, чтобы наблюдатели получили сообщение
        m_Observable.onCreate();

        // Runs after m_Observable.onCreate, so the stored unlock state is pushed to native code
        // once the observers are created.
        loadUnlockState();

        // Counts launches that reached this callback. Example: stored 0 becomes 1, which triggers
        // the two first-start events; stored 4 becomes 5 and sends nothing.
        int nStartCount = m_SharedPreferences.getInt(m_StartCountID, 0);
        ++nStartCount;
        SharedPreferences.Editor editor = m_SharedPreferences.edit();
        editor.putInt(m_StartCountID, nStartCount);
        editor.apply();

        if (nStartCount == 1)
        {
            FirstStartEvent firstStartEvent = new FirstStartEvent(GameActivity.getGameActivity());
            firstStartEvent.sendEvent();

            FirstStartDeviceInfoEvent firstStartDeviceInfoEvent = new FirstStartDeviceInfoEvent(GameActivity.getGameActivity());
            firstStartDeviceInfoEvent.sendEvent();
        }
    }

    private RelativeLayout progressBarLayout;
    /**
     * Both helpers change visibility directly, so they must be called on the UI thread.
     */
    public void showProgressBar() { progressBarLayout.setVisibility(View.VISIBLE); }
    public void hideProgressBar() { progressBarLayout.setVisibility(View.GONE); }

    public void ShowToast(final String text, final int duration)
    {
        // Posted to the UI thread so callers on other threads can use it; duration is passed to
        // Toast.makeText unchanged.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(GameActivity.getGameActivity(), text, duration).show();
            }
        });
    }

    public Billing getBillingService()
    {
        return m_BillingService;
    }
    public VideoAdsManager getVideoAdsManager()
    {
        return m_VideoAdsManager;
    }
    public PlayAssetDeliveryService getPlayAssetDeliveryService()
    {
        return mPlayAssetDeliveryService;
    }
    
    public void setIsMoreGamesCacheReady( boolean isReady)
    {
        // Writes only when the value changes; the stored default is false.
        boolean wasReady = m_SharedPreferences.getBoolean(m_IsMoreGamesCacheReady, false);
        if (isReady != wasReady)
        {
            SharedPreferences.Editor editor = m_SharedPreferences.edit();
            editor.putBoolean(m_IsMoreGamesCacheReady, isReady);
            editor.apply();
        }
    }

    /**
     * Static, so it outlives a single activity instance within the process. It is set from the
     * "<package>.unlock" preference by loadUnlockState and saveUnlockState and changed by
     * nativeCheckPurchase and deUnlockGame.
     */
    static public int m_nUnlockState = GameUnlockState.NONE; // Это состояние заполняется из shared preferences, обновляется при каждой покупке (c учетом ключа) и отправляется в нативный код

    public void deUnlockGame()
    {
        // Resets the stored state to 0 with commit, which writes synchronously, then asks billing
        // to consume the unlock product so it can be bought again.
        String key = getPackageName() + ".unlock";

		SharedPreferences.Editor editor = m_SharedPreferences.edit();
        editor.putInt(key, 0);
        editor.commit();

        m_BillingService.consume(key);
        m_nUnlockState = GameUnlockState.NONE;
    }

    public void unlockGame(String skuId)
    {
        // The purchase result comes back asynchronously; nativeCheckPurchase takes (code,
        // products) and turns it into native messages.
        m_BillingService.purchase(skuId, "");
    }

    public void nativeCheckPurchase( int code, String [] arrProducts )
    {
		// A null product list sends message 6000 with state "11" and an empty product, and nothing
		// else.
		if(arrProducts == null)
		{
			getGameActivity().m_GameNativeMsgProcessor
			.pushMessage(6000, String.valueOf(11), "");
			return;
		}
			
        String key = getPackageName() + ".unlock";
        int nCount = arrProducts.length;
        for (int i = 0; i < nCount; ++i)
        {
            // The purchase counter goes up once per product in the array whenever code is 0. A
            // two-product success therefore adds 2.
            if (code == 0)
            {
				int nPurchaseCount = m_SharedPreferences.getInt(m_PurchaseCount, 0);
                ++nPurchaseCount;
				SharedPreferences.Editor editor = m_SharedPreferences.edit();
				editor.putInt(m_PurchaseCount, nPurchaseCount);
                editor.apply();
            }

            String arrOfProduct = arrProducts[i];

            // Converts the billing response code into the IAPPurchaseState value sent to native
            // code.
            int nPurchaseState = GameNativeMsgProcessor.IAPPurchaseState.FromInAppBillingResponceCodeToAPPurchaseState(code);
            try
            {
                // Example: code 0 with ["<package>.unlock"] and state NONE sets state 2
                // (COLLECTORS_EDITION), pushes 1000 "2", pushes 6000 with the success state and
                // product, stores 2 and acknowledges. If the game is already unlocked, this
                // product sends no message at all.
                if (arrOfProduct.equals(key) && nPurchaseState == GameNativeMsgProcessor.IAPPurchaseState.E_SUCCESS) {
                    if (m_nUnlockState == GameActivity.GameUnlockState.NONE)
                    {
                        m_nUnlockState = GameActivity.GameUnlockState.COLLECTORS_EDITION;

                        m_GameNativeMsgProcessor.pushMessage(1000, String.valueOf(m_nUnlockState));

                        m_GameNativeMsgProcessor.pushMessage(6000, String.valueOf(nPurchaseState), arrOfProduct);

                        SharedPreferences.Editor editor = m_SharedPreferences.edit();
                        editor.putInt(key, m_nUnlockState);
                        editor.apply();

                        m_BillingService.acknowledge(arrOfProduct);
                    }
                } else {
                    m_GameNativeMsgProcessor
                            .pushMessage(6000,
                                    String.valueOf(nPurchaseState), arrOfProduct);
                }

            }
            catch (Exception e)
            {
                // Any exception while handling one product sends 6000 "11" with an empty product,
                // and the loop goes on with the next product.
                e.printStackTrace();

                m_GameNativeMsgProcessor
                    .pushMessage(6000,
                        String.valueOf(11), "");
            }
        }
    }

    public void loadUnlockState()
    {
        String key = getPackageName() + ".unlock";

        // Message 1000 goes to native code only when the stored state is above zero, so a
        // never-unlocked game sends nothing here.
        int nOldUnlockState = m_SharedPreferences.getInt(key, 0);
        if(nOldUnlockState > 0)
        {
            m_GameNativeMsgProcessor.pushMessage(1000, String.valueOf(nOldUnlockState));
        }

        // после запуска приложения, сохранить обновленное состояние покупки DLC
        m_nUnlockState = nOldUnlockState;
    }


    public void saveUnlockState(int nState)
    {
        String key = getPackageName() + ".unlock";

        // The write is skipped when unchanged. commit is used, so the value is on disk when the
        // method returns.
        int nOldUnlockState = m_SharedPreferences.getInt(key, 0);
        if(nOldUnlockState != nState)
        {
            SharedPreferences.Editor editor = m_SharedPreferences.edit();
            editor.putInt(key, nState);
            editor.commit();
        }
        m_nUnlockState = nState;
    }

    public boolean isAppRated()
    {
        // Any value above zero counts as rated. The same key suppresses rateDialog.
        int nValue = m_SharedPreferences.getInt("never_rate_dialog", 0);
        return (nValue > 0);
    }

    public void rateDialog()
    {
        int nValue = m_SharedPreferences.getInt("never_rate_dialog", 0);
        if (nValue > 0)
            return;
        Intent myIntent = new Intent(GameActivity.this, RateAppDialog.class);
        safedk_GameActivity_startActivity(this, myIntent);
    }
	
	public void PlayAssetDelivelyUI()
	{
		Intent myIntent = new Intent(GameActivity.this, PlayAssetDeliveryUI.class);
        safedk_GameActivity_startActivity(this, myIntent);
	}

    public void rateApp()
    {
        try
        {
            // Tries the in-app store link first. If no activity can handle it, startActivity
            // throws ActivityNotFoundException and the web link is used instead.
            safedk_GameActivity_startActivity(this, openIntentForUrl(getResources().getString(R.string.rate_game_inapp_url_google)));
        }
        catch (ActivityNotFoundException anfe)
        {
            safedk_GameActivity_startActivity(this, openIntentForUrl(getResources().getString(R.string.rate_game_url_google)));
        }
    }

    private Intent openIntentForUrl(String sUrl)
    {
        // Formatting with "%s" gives the string back unchanged, except that null becomes "null".
        Uri uri = Uri.parse(String.format("%s", sUrl));
        Intent googlePlayIntent = new Intent(Intent.ACTION_VIEW, uri);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21 and later the store page opens as a separate document task with no history
            // entry, so returning from it resumes the game rather than a leftover store screen.
            googlePlayIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                    | Intent.FLAG_ACTIVITY_NEW_DOCUMENT
                    | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        } else {
            googlePlayIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        }
        return googlePlayIntent;
    }

    public void showPage(String sUrl)
    {
        safedk_GameActivity_startActivity(this, openIntentForUrl(sUrl));
    }

    /**
     * Opens the page for offer 1, 2 or 3 and returns its URL. Any other number opens nothing and
     * returns "".
     */
    public String acceptAdsOffer(int nOfferNumber)
    {
        String sUrl = "";
        switch( nOfferNumber )
        {
            case 1: showPage( "https://app.adjust.com/ADJUST_TRACKER?campaign=test&creative=trailer" );
                sUrl = "https://app.adjust.com/ADJUST_TRACKER?campaign=test&creative=trailer";
                break;
            case 2: showPage( "https://play.google.com/store/apps/dev?id=DEVELOPER_ID");
                sUrl = "https://play.google.com/store/apps/dev?id=DEVELOPER_ID";
                break;
            case 3: showPage( "https://play.google.com/store/apps/dev?id=DEVELOPER_ID");
                sUrl = "https://play.google.com/store/apps/dev?id=DEVELOPER_ID";
                break;
        }
        return sUrl;
    }

    public void showMoreGames(String sUrl)
    {
        try
        {
            // If no activity can view the URL, the exception is swallowed and nothing happens.
            safedk_GameActivity_startActivity(this, openIntentForUrl(getResources().getString(R.string.more_games_url_google)));
        }
        catch (ActivityNotFoundException anfe) {}
    }

    /**
     * Static, so once set, later calls in the same process skip the MoreGames screen while it
     * stays true.
     */
    public static boolean m_bIsMoregamesShowed = false;
    void showMoreGamesScreen()
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked and set on the UI thread, so two queued calls can't both start the
                // screen.
                if ( !m_bIsMoregamesShowed )
                {
                    safedk_GameActivity_startActivity(GameActivity.this, new Intent(GameActivity.this, MoreGames.class));
                    m_bIsMoregamesShowed = true;
                }
            }
        });
    }

    public void showZendesk()
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                safedk_GameActivity_startActivity(GameActivity.this, new Intent(GameActivity.this, ZendeskActivity.class));
            }
        });
    }

    public String getVersionOS()
    {
        String codeName = "UNKNOWN";
        // Scans the public constants of Build.VERSION_CODES for one equal to SDK_INT; if several
        // match, the last one scanned wins. Example: SDK_INT 29 yields "[Android. Version: Q]",
        // and no match leaves "UNKNOWN".
        for (Field field : Build.VERSION_CODES.class.getFields())
        {
            try
            {
                if (field.getInt(Build.VERSION_CODES.class) == Build.VERSION.SDK_INT)
                {
                    codeName = field.getName();
                }

            } catch (IllegalAccessException e)
            {
                e.printStackTrace();
            }
        }

        return String.format ("[Android. Version: %s]", codeName);
    }

    public void showDominiAppPage(String sUrl)
    {
        try
        {
            // The URL comes from a string resource, and a missing handler is swallowed silently.
            safedk_GameActivity_startActivity(this, openIntentForUrl(getResources().getString(R.string.more_games_app_url_google)));
        }
        catch (ActivityNotFoundException anfe)
        {
        }
    }

    public void sendMail(String sMail)
    {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The "message/rfc822" type limits the chooser to mail apps. Subject and body are left
        // empty.
        intent.setType("message/rfc822");

        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { sMail });
        intent.putExtra(Intent.EXTRA_SUBJECT, "" );
        intent.putExtra(Intent.EXTRA_TEXT,  "" );

        Intent chooser = Intent.createChooser(intent, "Send mail...");
        safedk_GameActivity_startActivity(this, chooser);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // Passes focus changes to the view, so it can react when the window gains or loses focus.
        mView.onFocusChanged(hasFocus);
    }

    public ViewGroup getLayout() {
        return mLayout;
    }

    @Override
    protected void onStart() {
        // The downloader exists only on the GOOGLE asset path, and only after permissionIsGranted
        // has run, hence the null check.
        if (mObbDownloader != null)
            mObbDownloader.onStart();

        super.onStart();

        m_Observable.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mView.onPause();
        m_Observable.onPause();

        AnalyticsWrapper.onPause(this);
    }

    @Override
    protected void onResume() {
        if (mObbDownloader != null )
            mObbDownloader.onResume();

        super.onResume();
        mView.onResume();
        m_Observable.onResume();

        AnalyticsWrapper.onResume(this);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        m_Observable.onNewIntent(intent);
    }

    @Override
    protected void onStop() {
        if (mObbDownloader != null)
            mObbDownloader.onStop();

        super.onStop();
        m_Observable.onStop();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        m_Observable.onDestroy();

        AnalyticsWrapper.shutdown(this);
    }

    @Override
    public void onBackPressed() {
        // Back is passed to native code as EMsgBackPressed, and super is not called. So back alone
        // never finishes the activity, and native code decides what happens.
        openQuitDialog();
        m_Observable.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key is consumed and never reaches the game's input processor.
        if (keyCode == KeyEvent.KEYCODE_MENU)
        {
            return true;
        } else
        {
            mView.m_GameInputProcessor.onKeyDown(keyCode, event);
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU)
        {
            return true;
        } else
        {
            mView.m_GameInputProcessor.onKeyUp(keyCode, event);
            return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        m_Observable.onActivityResult(requestCode, resultCode, data);
        // Results are given to the observers first, then to Permission, which matches them by
        // request code.
        mPermissions.onActivityResult(requestCode);

        if (ObbProvider.getObbProviderType().equals(ObbProvider.ObbProviderType.GOOGLE))
        {
        }
    }


    private void openQuitDialog()
    {
        m_GameNativeMsgProcessor.pushMessage(GameNativeMsgProcessor.EMsgBackPressed);
    }


    private void openApplicationSettings() {

        Intent appSettingsIntent = new Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getPackageName()));

        // The result comes back through onActivityResult with request code 1 and is handed on to
        // mPermissions.
        safedk_GameActivity_startActivityForResult(this, appSettingsIntent, PERMISSION_REQUEST_CODE);

    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
            final String[] permissions, final int[] grantResults)
    {
        mPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void permissionIsGranted()
    {
        // Runs inside the initClass callback after createMainGame. Only providers other than
        // GOOGLE and GOOGLE_PLAY_ASSET_DELIVERY call onObbResourceReady directly here.
        mView.onViewPermissionReady();

        Log.v(LOG_TAG, "ObbProvider type: " + ObbProvider.getObbProviderTypeString());

        if (ObbProvider.getObbProviderType() == ObbProvider.ObbProviderType.GOOGLE)
        {
            mObbDownloader = new GooglePlayObbDownloaderClient();
            mObbDownloader.onCreate();
        }
        else if (ObbProvider.getObbProviderType() == ObbProvider.ObbProviderType.GOOGLE_PLAY_ASSET_DELIVERY)
        {
            mPlayAssetDeliveryService = new PlayAssetDeliveryService(this);
            // With asset delivery, mView stays hidden until onObbResourceReady is called.
            mPlayAssetDeliveryService.updateAssetState();
        }
        else
        {
            onObbResourceReady();
        }
    }

    private static final int PERMISSION_REQUEST_CODE = 1;

    public void ExiGame()
    {
        // commit, not apply, because the process is killed right after and an asynchronous write
        // could be lost.
        if (prefs.getBoolean(m_FirstRunID, true))
            // means it is first start
            prefs.edit().putBoolean(m_FirstRunID, false).commit();
        try
        {
            // Killing the process skips the normal lifecycle, so onPause, onStop and onDestroy are
            // not delivered to observers.
            android.os.Process.killProcess(android.os.Process.myPid());
            return;
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
    }

    public void onObbResourceReady() {

        mView.setVisibility(View.VISIBLE);
        // Shows the view first, then tells it that resources are ready.
        mView.onObbResourceReady();
    }
	
	private void printKeyHash()
	{
		try
		{
			// Logs the Base64 SHA digest of each signing certificate of the named package. A
			// missing package or algorithm is only printed.
			PackageInfo info = getPackageManager().getPackageInfo("com.quanevo.mt6", PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				Log.d(TAG, "KeyHash: " + Base64.encodeToString(md.digest(), Base64.DEFAULT));
			}
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}
	}

    /**
     * Logs a marker and then starts the intent for a result. A null intent is ignored, but an
     * unresolvable one still throws ActivityNotFoundException to the caller.
     */
    public static void safedk_GameActivity_startActivityForResult(GameActivity activity, Intent intent, int requestCode)
    {
        Logger.d("SafeDK-Special|SafeDK: Call> Lcom/quanevo/bfg/placeholder/GameActivity;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null)
            return;
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Every activity launch in this class goes through here. A null intent returns silently, and
     * ActivityNotFoundException reaches the caller, which is what rateApp relies on.
     */
    public static void safedk_GameActivity_startActivity(GameActivity activity, Intent intent)
    {
        Logger.d("SafeDK-Special|SafeDK: Call> Lcom/quanevo/bfg/placeholder/GameActivity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null)
            return;
        activity.startActivity(intent);
    }

    public class GetGAIDTask extends AsyncTask<String, Integer, String> {

        /**
         * Returns "ERROR" when limit-ad-tracking is on, the id when the info was read, and "false"
         * when an exception left adInfo null.
         */
        protected String getForGoogle()
        {
            String advertId = null;

            AdvertisingIdClient.Info adInfo = null;
            try
            {
                adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getBaseContext());
                if (adInfo!= null)
                {
                    final boolean isLAT = adInfo.isLimitAdTrackingEnabled();
                    if (isLAT)
                    {
                        advertId = "ERROR";
                    }
                }
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            catch (GooglePlayServicesNotAvailableException e) {
                e.printStackTrace();
            }
            catch (GooglePlayServicesRepairableException e) {
                e.printStackTrace();
            }

            if (advertId == null)
            {
                if (adInfo != null)
                {
                    advertId = adInfo.getId();
                }
                else
                {
                    advertId = "false";
                }
            }
            return advertId;
        }

        /**
         * Reads the secure settings. A missing limit_ad_tracking entry defaults to 2, which counts
         * as limited and returns null; only 0 returns advertising_id.
         */
        protected String getForAmazon()
        {
            ContentResolver cr = getContentResolver();
            int nEnabled = Settings.Secure.getInt(cr, "limit_ad_tracking", 2);
            if (nEnabled != 0)
            {
                return null;
            }
            return Settings.Secure.getString(cr, "advertising_id");
        }

        @Override
        protected String doInBackground(String... strings) {
            // Blocks on the platform id lookup, so it must stay on this background thread.
            return getForGoogle();
        }

        @Override
        protected void onPostExecute(String GAID) {
            // Nothing is reported when there is no id or it is the "ERROR" marker. "false" is
            // still sent as an id.
            if (GAID == null)
            {
                return;
            } else if (GAID == "ERROR")
            {
                return;
            }

            String urlStatGAID = "http://stats.example/dev/index.php?idfa_counter=" + GAID + "&idfa_platform=google";
            // Appends the id to a stats URL and sends it through a separate RequestToServer task.
            new RequestToServer().execute(urlStatGAID);
        }
    }

    public String getGameName()
    {
        // Returns a fixed name whatever the package or store.
        return "Hunter";
    }

}
