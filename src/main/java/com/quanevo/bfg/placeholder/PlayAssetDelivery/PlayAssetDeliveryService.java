/*
 * Makes sure four fixed fast-follow asset packs are on the device before the game continues.
 * updateAssetState gets the asset pack manager and registers the state listener on its first call
 * only. On each call it builds a fresh task list from the packs that have no location yet. If that
 * list is empty it reports ready at once; otherwise it opens the PlayAssetDeliveryUI screen and
 * starts the fetch. The listener routes each pack state: download and completion updates refresh
 * the progress sent to the UI, the last completion calls onAssetsReady, error states show a dialog
 * that ends the process, and waiting for Wi-Fi opens the cellular data prompt, one at a time.
 */
package com.quanevo.bfg.placeholder.PlayAssetDelivery;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.quanevo.bfg.placeholder.GameActivity;
import com.google.android.play.core.assetpacks.AssetPackLocation;
import com.google.android.play.core.assetpacks.AssetPackManager;
import com.google.android.play.core.assetpacks.AssetPackManagerFactory;
import com.google.android.play.core.assetpacks.AssetPackState;
import com.google.android.play.core.assetpacks.AssetPackStateUpdateListener;
import com.google.android.play.core.assetpacks.model.AssetPackStatus;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.google.android.play.core.tasks.Task;
import com.safedk.android.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PlayAssetDeliveryService {
    private Activity m_Activity;
    private static final String LOG_TAG = "PADService";
    private final String m_fastFollowAssetPack0 = "fast_follow_asset_pack0";
    private final String m_fastFollowAssetPack1 = "fast_follow_asset_pack1";
    private final String m_fastFollowAssetPack2 = "fast_follow_asset_pack2";
    private final String m_fastFollowAssetPack3 = "fast_follow_asset_pack3";
    private List<String> m_AssetPackList;
    /**
     * True while a cellular data confirmation is open, so repeated WAITING_FOR_WIFI states do not
     * stack prompts.
     */
    private boolean m_bWaitForWifiConfirmationShown = false;
    /**
     * Replaced on every updateAssetState call; the listener always works on the current instance.
     */
    private PADDownloadingTasks m_DownloadingTasks;
    private AssetPackManager m_AssetPackManager;

    AssetPackStateUpdateListener assetPackStateUpdateListener =
            new AssetPackStateUpdateListener() {
                @Override
                public void onStateUpdate(AssetPackState state) {
                    switch (state.status()) {
                        case AssetPackStatus.PENDING:
                            Log.i(LOG_TAG, "Pending: " + state.name());
                            break;
                        case AssetPackStatus.DOWNLOADING:

                            // Copies the new byte counts into the matching task before the totals
                            // are recalculated.
                            m_DownloadingTasks.updateTaskState(state);
                            updateDownloadingState();
                            break;
                        case AssetPackStatus.TRANSFERRING:
                            Log.i(LOG_TAG, "TRANSFERRING: " + state.name());
                            // 100% downloaded and assets are being transferred.
                            break;
                        case AssetPackStatus.COMPLETED:
                            Log.i(LOG_TAG, "COMPLETED: " + state.name());

                            // The task is updated before the readiness check, so the completion of
                            // the last missing pack is the one that triggers onAssetsReady.
                            m_DownloadingTasks.updateTaskState(state);
                            updateDownloadingState();

                            if (m_DownloadingTasks.isAssetsReady())
                                onAssetsReady();
                            break;
                        case AssetPackStatus.FAILED:
                            Log.i(LOG_TAG, "FAILED: " + state.name());
                            Log.e(LOG_TAG, String.valueOf(state.errorCode()));
                            // No retry is attempted: the failed, canceled, not installed and
                            // unknown states all end in a dialog whose only button kills the
                            // process.
                            showAlertAndExit("Download failed");
                            break;
                        case AssetPackStatus.CANCELED:
                            Log.i(LOG_TAG, "CANCELED: " + state.name());
                            showAlertAndExit("Download canceled");
                            break;
                        case AssetPackStatus.WAITING_FOR_WIFI:
                            Log.i(LOG_TAG, "WAITING_FOR_WIFI: " + state.name());
                            // May arrive repeatedly while waiting; the flag in
                            // showWifiConfirmationDialog lets only one prompt be open.
                            showWifiConfirmationDialog();
                            break;
                        case AssetPackStatus.NOT_INSTALLED:
                            Log.i(LOG_TAG, "NOT_INSTALLED: " + state.name());
                            showAlertAndExit("The asset pack is not installed");
                            break;
                        case AssetPackStatus.UNKNOWN:
                            Log.i(LOG_TAG, "UNKNOWN: " + state.name());
                            showAlertAndExit("Unknown error");
                            break;
                    }
                }
            };

    public PlayAssetDeliveryService(Activity activity) {
        m_Activity = activity;
        m_AssetPackList = new ArrayList<>();
        m_AssetPackList.add(m_fastFollowAssetPack0);
        m_AssetPackList.add(m_fastFollowAssetPack1);
        m_AssetPackList.add(m_fastFollowAssetPack2);
        m_AssetPackList.add(m_fastFollowAssetPack3);
    }

    public Activity getActivity() {
        return m_Activity;
    }

    public void updateAssetState()
    {
        if (m_AssetPackManager == null) {
            // Created only once, so later calls do not register the listener a second time.
            m_AssetPackManager = AssetPackManagerFactory.getInstance(m_Activity.getApplicationContext());
            m_AssetPackManager.registerListener(assetPackStateUpdateListener);
        }

        m_DownloadingTasks = new PADDownloadingTasks(this);

        for (String assetName : m_AssetPackList) {
            // A null location means the pack is not on the device. Example: if packs 0 and 1 have
            // locations and 2 and 3 do not, only 2 and 3 become tasks.
            AssetPackLocation packLocation = m_AssetPackManager.getPackLocation(assetName);
            if (packLocation == null)
                m_DownloadingTasks.addTask(assetName);
        }

        // With no tasks added, isAssetsReady returns true and the game continues without showing
        // the download screen.
        if (m_DownloadingTasks.isAssetsReady())
        {
            onAssetsReady();
        }
        else
        {
            PlayAssetDeliveryUI.activity_final = false;
            safedk_Activity_startActivity(m_Activity,
                    new Intent(m_Activity, PlayAssetDeliveryUI.class));
            // The fetch starts after the UI activity is launched, so the progress and message
            // updates have a screen to go to.
            m_DownloadingTasks.prepareToFetch();
        }
    }

    AssetPackManager getAssetPackManager() {
        return m_AssetPackManager;
    }

    public String getAssetsPathList() {
        String spath = "";

        // Joins the assets path of every located pack with ';' in the map's iteration order.
        // Example: paths /a and /b give "/a;/b"; with no packs the result is empty.
        Map<String, AssetPackLocation> packLocations = m_AssetPackManager.getPackLocations();

        for (Map.Entry<String, AssetPackLocation> packLocation : packLocations.entrySet()) {
            String path = packLocation.getValue().assetsPath();

            if (spath.isEmpty())
                spath = path;
            else
                spath += ";" + path;
        }

        return spath;
    }

    private void showAlertAndExit(final String message) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(m_Activity);

        alertDialogBuilder.setTitle("Error");
        alertDialogBuilder.setMessage(message);

        // The only button ends the process, so after this dialog the app cannot continue.
        alertDialogBuilder.setNeutralButton("close",  new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
            }
        });

        alertDialogBuilder.show();
    }

    private void showWifiConfirmationDialog() {
        if (!m_bWaitForWifiConfirmationShown) {

            // The returned task yields the user's choice as an activity result code.
            Task<Integer> mTaskShowWifiDialog = m_AssetPackManager.showCellularDataConfirmation(m_Activity);

            mTaskShowWifiDialog
                    .addOnSuccessListener(new OnSuccessListener<Integer>() {
                        @Override
                        public void onSuccess(Integer resultCode) {
                            if (resultCode == Activity.RESULT_OK) {
                                Log.d(LOG_TAG, "Confirmation dialog has been accepted.");
                            } else if (resultCode == Activity.RESULT_CANCELED) {
                                Log.d(LOG_TAG, "Confirmation dialog has been denied by the user.");
                                Toast.makeText(m_Activity, "Please Connect to Wifi to begin app files to download", Toast.LENGTH_SHORT).show();
                            }

                            // Cleared once the user answers, so a later WAITING_FOR_WIFI state can
                            // show the prompt again.
                            m_bWaitForWifiConfirmationShown = false;
                        }
                    });

            // Set right after the prompt is requested, before any answer, so states arriving
            // during the dialog are skipped.
            m_bWaitForWifiConfirmationShown = true;
        }
    }

    void updateDownloadingState() {
        long totalBytes = m_DownloadingTasks.getTotalBytesToDownload();
        long downloadedBytes = m_DownloadingTasks.getTotalBytesDownloaded();

        // Example: 150 of 600 bytes gives 25.0. When no byte totals are known yet, 0.0/0.0 is NaN;
        // it is logged as NaN and the cast below turns it into 0.
        double mDonePercent = ((double)downloadedBytes * 100.0)/((double)totalBytes);

        Log.i(LOG_TAG,"PercentDone: " + String.format("%.2f", mDonePercent));

        // The cast truncates, so 99.9 shows as 99.
        int nPercentDone = (int)mDonePercent;
        PlayAssetDeliveryUI.SetProgress(nPercentDone);
    }

    void onAssetsReady() {
        // The message is set first, then the game activity is told the resources are ready, and
        // only then is the screen hidden.
        PlayAssetDeliveryUI.SetMessage("Preparing assets");
        GameActivity.getGameActivity().onObbResourceReady();
        PlayAssetDeliveryUI.Hide();
    }

    /**
     * Logs a fixed message, ignores a null intent, and otherwise starts the intent.
     */
    public static void safedk_Activity_startActivity(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }
}
