/*
 * Tracks the asset packs that still need downloading, keyed by pack name in a HashMap, and sums
 * their progress for the owning service. The service adds names, then calls prepareToFetch, which
 * asks the asset pack manager for current states, copies them into the tasks, refreshes progress
 * and then requests a fetch of every tracked pack. After that, the service's state listener feeds
 * updates in through updateTaskState, and isAssetsReady plus the byte totals are read from the
 * same map.
 */
package com.quanevo.bfg.placeholder.PlayAssetDelivery;

import android.util.Log;
import android.widget.Toast;

import com.google.android.play.core.assetpacks.AssetPackState;
import com.google.android.play.core.assetpacks.AssetPackStates;
import com.google.android.play.core.assetpacks.model.AssetPackStatus;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PADDownloadingTasks {
    private Map<String, PADDownloadingTask> m_AssetPackDownloadList;
    private static final String LOG_TAG = "PADService";
    private PlayAssetDeliveryService m_Service;

    public PADDownloadingTasks(PlayAssetDeliveryService service) {
        m_AssetPackDownloadList = new HashMap<String, PADDownloadingTask>();
        m_Service = service;
    }
    public void addTask(String assetName) {
        PADDownloadingTask taskInfo = new PADDownloadingTask(assetName);

        // Adding a name twice replaces the earlier task and resets its counts.
        m_AssetPackDownloadList.put(assetName, taskInfo);
    }

    PADDownloadingTask getTask(String assetName) {
        return m_AssetPackDownloadList.get(assetName);
    }

    void updateTaskState(AssetPackState assetPackState) {
        PADDownloadingTask task = getTask(assetPackState.name());

        // States for packs that were never added are ignored.
        if (task != null) task.updateState(assetPackState);
    }

    public boolean isAssetsReady() {
        // An empty map means nothing was missing, so it counts as ready.
        if (m_AssetPackDownloadList.isEmpty()) return true;

        boolean bAllAssetReady = true;

        for (Map.Entry<String, PADDownloadingTask> task : m_AssetPackDownloadList.entrySet()) {
            // Any task not COMPLETED, including one that never received a state, makes the result
            // false.
            if (task.getValue().getStatus() != AssetPackStatus.COMPLETED)
                bAllAssetReady = false;
        }

        return bAllAssetReady;
    }

    public long getTotalBytesToDownload() {
        // Example: tasks reporting 100 and 300 bytes give 400; tasks not yet updated add 0.
        long bytesToDownload = 0;
        for (Map.Entry<String, PADDownloadingTask> task : m_AssetPackDownloadList.entrySet()) {
            bytesToDownload += task.getValue().getTotalBytesToDownload();
        }
        return bytesToDownload;
    }

    public long getTotalBytesDownloaded() {
        long bytesDownloaded = 0;
        for (Map.Entry<String, PADDownloadingTask> task : m_AssetPackDownloadList.entrySet()) {
            bytesDownloaded += task.getValue().getTotalBytesDownloaded();
        }
        return bytesDownloaded;
    }

    public void prepareToFetch() {
        List<String> assetList = new ArrayList<>();

        for (Map.Entry<String, PADDownloadingTask> task : m_AssetPackDownloadList.entrySet())
        {
            assetList.add(task.getKey());
        }

        // getPackStates runs asynchronously; the listener below handles its result.
        Task<AssetPackStates> s = m_Service.getAssetPackManager().getPackStates(assetList);
        s.addOnCompleteListener(new OnCompleteListener<AssetPackStates>() {
            @Override
            public void onComplete(Task<AssetPackStates> task) {
                try
                {
                // getResult throws if the state query failed; the catch logs it and shows the
                // message in a toast instead of fetching.
                AssetPackStates assetPackStates = task.getResult();
                for (Map.Entry<String, AssetPackState> pack : assetPackStates.packStates().entrySet()) {
                    updateTaskState(pack.getValue());
                }

                // Progress is refreshed from the fresh states before the fetch starts.
                m_Service.updateDownloadingState();
                fetchMissingAssets();
                }
                catch (Exception e)
                {
                    // String.valueOf turns a null exception message into "null", because Log.d
                    // throws on a null message.
                    Log.d(LOG_TAG, String.valueOf(e.getMessage()));
                    Toast.makeText(m_Service.getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                }

            }
        });
    }

    void fetchMissingAssets() {
    List<String> assetList = new ArrayList<>();

        for (Map.Entry<String, PADDownloadingTask> task : m_AssetPackDownloadList.entrySet())
        {
            assetList.add(task.getKey());
        }

        // Requests every tracked pack; further progress comes through the service's registered
        // state listener.
        m_Service.getAssetPackManager().fetch(assetList);
}
}
