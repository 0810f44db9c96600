/*
 * Holds the last reported status and byte counts of one asset pack, named at construction.
 * updateState copies them from an AssetPackState snapshot; until that first update, the status and
 * both counts read as 0.
 */
package com.quanevo.bfg.placeholder.PlayAssetDelivery;

import com.google.android.play.core.assetpacks.AssetPackState;

public class PADDownloadingTask {
    private String m_srAssetName;
    private long m_nTotalBytesToDownload = 0;
    private long m_nTotalBytesDownloaded = 0;
    private int m_nStatus;

    public PADDownloadingTask (String assetName) {
        m_srAssetName = assetName;
    }

    public String getAssetName() {
        return m_srAssetName;
    }

    public void updateState(AssetPackState state) {
        m_nStatus = state.status();
        m_nTotalBytesToDownload = state.totalBytesToDownload();
        m_nTotalBytesDownloaded = state.bytesDownloaded();
    }

    public int getStatus() {
        return m_nStatus;
    }
    public long getTotalBytesToDownload() {
        return m_nTotalBytesToDownload;
    } ;
    public long getTotalBytesDownloaded() {
        return m_nTotalBytesDownloaded;
    } ;
}
