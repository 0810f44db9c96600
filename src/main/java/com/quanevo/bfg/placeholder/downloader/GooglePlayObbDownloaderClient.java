/*
 * Makes sure the game's main OBB expansion file is present and readable before the activity starts
 * the game, and downloads it through the expansion downloader library otherwise. onCreate looks
 * for the file at the path from JProxy. If the file is found, it tries to open it and requests
 * read permission when that fails, calling onObbResourceReady once the file is usable. If the file
 * is missing, it requests write permission, then starts the download service and creates a client
 * stub and a progress dialog. onStart, onResume and onStop connect or disconnect that stub, and
 * the library's callbacks update the dialog, start the game on completion or show an error that
 * ends the process.
 */
package com.quanevo.bfg.placeholder.downloader;

import android.Manifest;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Messenger;
import android.util.Log;
import android.widget.Toast;

import com.quanevo.bfg.placeholder.GameActivity;
import com.quanevo.bfg.placeholder.JProxy;
import com.quanevo.bfg.placeholder.PermissionCallback;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class GooglePlayObbDownloaderClient implements IDownloaderClient {
	private static final String LOG_TAG = "ObbDownloaderClient";

	/**
	 * Created only when a download actually starts; the progress and state callbacks use it, so
	 * they assume startDownloading already created it.
	 */
	private ProgressDialog mProgressDialog;
	/**
	 * Proxy to the download service, set when the service connects through the stub.
	 */
	private IDownloaderService mRemoteService;

	// OBB expansion file version and size
	private static final String EXP_PATH = "/Android/obb/";
	
	private static final XAPKFile[] xAPKS = {
		new XAPKFile(
			true, // true signifies a main file
			1, // the version of the APK that the file was uploaded against
			172667765L // the length of the file in bytes
		)
	};

	/**
	 * Immutable record of one expected expansion file: whether it is the main file, the app
	 * version it belongs to, and its byte length.
	 */
	private static class XAPKFile {
		public final boolean mIsMain;
		public final int mFileVersion;
		public final long mFileSize;

		XAPKFile(boolean isMain, int fileVersion, long fileSize) {
			mIsMain = isMain;
			mFileVersion = fileVersion;
			mFileSize = fileSize;
		}
	}
	 
	
    /**
     * Checks only whether a file exists at the main OBB path from JProxy, not its size or
     * contents.
     */
    boolean expansionFilesDelivered() {
             String lookForFilePath = JProxy.getExternalResourcesPathMainObb(); 
       
             Log.v(LOG_TAG, "GooglePlayObbDownloaderClient looking for: " + lookForFilePath);
             
             if (JProxy.checkIfFileExist(lookForFilePath)) {
        	     Log.v(LOG_TAG, "Main OBB: " + lookForFilePath + " found");
             } else {
                  Log.v(LOG_TAG, "Main OBB: " + lookForFilePath + " NOT found");
                  return false;
             }
           	 
             return true;
    }
    

	/**
	 * Stays null until startDownloading begins a download, so onStart, onResume and onStop do
	 * nothing before that.
	 */
	private IStub mDownloaderClientStub;

    /**
     * Opening a reader is the whole test. It reads nothing and closes at once, and any
     * IOException, such as a denied access, turns the result into false.
     */
    boolean checkExpansionFilesReadPermission() {
        String lookForFilePath = JProxy.getExternalResourcesPathMainObb();

        File mainObbFile = new File(lookForFilePath);
        boolean result = true;
        try {
            BufferedReader bufferedReader = new BufferedReader(new FileReader(mainObbFile));
            bufferedReader.close();
        } catch (IOException ex) {
            result = false;
        }
        return result;
    }
	
	/**
	 * Three outcomes: file present and readable starts the game now, file present but unreadable
	 * waits for read permission, and file absent leads to the download path.
	 */
	public void onCreate() {
        final GameActivity activity = GameActivity.getGameActivity();

        boolean is_obb_available = expansionFilesDelivered();
        if (is_obb_available) {
            // we have OBBs! make sure we have the read storage permission,
            // and if so they are definitely there
            boolean permission = checkExpansionFilesReadPermission();
            if (!permission) {
                // if we have OBB files, but no permission, request it
                // and start the game once it is granted
                activity.mPermissions.getPermission(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        new PermissionCallback() {
                            @Override
                            public void onPermissionsGranted() {
                                // start the game
                                activity.onObbResourceReady();
                            }

                            @Override
                            public boolean onPermissionPreviouslyDenied(String permission) {
                                Toast.makeText(activity.getApplicationContext(), String.format("You must enable %s permission to play the game", permission), Toast.LENGTH_LONG).show();
                                return true;
                            }

                            @Override
                            public boolean onPermissionDisabled(String permission) {
                                Toast.makeText(activity.getApplicationContext(), String.format("You must enable %s permission to play the game", permission), Toast.LENGTH_LONG).show();
                                return true;
                            }
                        });
            } else {
                // the OBB is readable, skip right to the game
                activity.onObbResourceReady();
            }
        } else {
            // we need to download OBBs
            prepareDownloading();
        }
    }

    /**
     * The download starts only from the granted callback. A denied or disabled permission just
     * shows a toast, so on that path the game is not started.
     */
    private void prepareDownloading() {
        final GameActivity activity = GameActivity.getGameActivity();

        // first we need WRITE_EXTERNAL_STORAGE permission
        activity.mPermissions.getPermission(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                new PermissionCallback() {
                    @Override
                    public void onPermissionsGranted() {
                        Log.v(LOG_TAG, "Permissions granted. Starting download");
                        startDownloading();
                    }

                    @Override
                    public boolean onPermissionPreviouslyDenied(String permission) {
                        Log.v(LOG_TAG, "Permission: onPermissionPreviouslyDenied");

                        Toast.makeText(activity.getApplicationContext(), String.format("You must enable %s permission to play the game", permission), Toast.LENGTH_LONG).show();
                        return true;
                    }

                    @Override
                    public boolean onPermissionDisabled(String permission) {
                        Log.v(LOG_TAG, "Permission: onPermissionDisabled");
                        Toast.makeText(activity.getApplicationContext(), String.format("You must enable %s permission to play the game", permission), Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
        );
    }
    
    /**
     * Builds a PendingIntent that relaunches this same activity class with the current action and
     * categories. The library can then bring the game back from its download notification.
     */
    private void startDownloading() {

		try {
			
			// Build an Intent to start this activity from the Notification
			final GameActivity activity = GameActivity.getGameActivity();
			Intent notifierIntent = activity.getIntent();
			Intent intent = new Intent(activity, activity.getClass());
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setAction(notifierIntent.getAction());
			// getCategories returns null when the launching intent has none, so the copy loop is
			// skipped in that case.
			if (notifierIntent.getCategories() != null) {
				for (String category : notifierIntent.getCategories()) {
					intent.addCategory(category);
				}
			}
			// Uses FLAG_IMMUTABLE from Android M (API 23) up and FLAG_UPDATE_CURRENT below it.
			PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, intent,
					Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
			
			// Start the download service (if required)
			Log.v(LOG_TAG, "Start the download service");
			int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired( activity, pendingIntent, GooglePlayObbDownloaderService.class);
			
			// If download has started, initialize this activity to show download progress
			if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
				Log.v(LOG_TAG, "initialize activity to show progress");
				// The stub receives the service's callbacks, and the lifecycle methods connect and
				// disconnect it from here on.
				mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, GooglePlayObbDownloaderService.class);	
				mProgressDialog = new ProgressDialog(activity);
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				mProgressDialog.setMessage("Downloading assets...");
				// Not cancelable, so the player cannot dismiss it and reach the game before the
				// download finishes.
				mProgressDialog.setCancelable(false);
				mProgressDialog.show();
				
			// Otherwise, no download is needed.
			} else {
				Log.v(LOG_TAG, "No download required");
				return;
			}
			
		// Current package name not found (Should never happen).
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(LOG_TAG, "Cannot find own package! MAYDAY!");
			e.printStackTrace();	
		} catch (Exception e) {
			Log.e(LOG_TAG, String.valueOf(e.getMessage()));
			e.printStackTrace();
		}
	}

	public void onStart() {
		if (null != mDownloaderClientStub) {
			GameActivity activity = GameActivity.getGameActivity();
			mDownloaderClientStub.connect(activity);
		}
	}
	

	public void onResume() {
		if (null != mDownloaderClientStub) {
			GameActivity activity = GameActivity.getGameActivity();
			mDownloaderClientStub.connect(activity);
		}
	}
	
	public void onStop() {
		if (null != mDownloaderClientStub) {
			GameActivity activity = GameActivity.getGameActivity();
			mDownloaderClientStub.disconnect(activity);
		}
	}
		
	/**
	 * Builds a proxy from the service's messenger and hands the service the stub's messenger,
	 * which is how progress and state updates reach this client.
	 */
	public void onServiceConnected(Messenger m) {
		mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
		mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
	}

	public void onDownloadProgress(DownloadProgressInfo progress) {
		// Multiplying by 100 before the integer division keeps whole-percent precision in long
		// arithmetic. For example, 50,000,000 of 172,667,765 bytes gives 5,000,000,000 /
		// 172,667,765 = 28 percent.
		long curPerc = ( progress.mOverallProgress * 100 ) / progress.mOverallTotal;
		Log.v(LOG_TAG, "DownloadProgress:" + Long.toString(curPerc) + "%");
		mProgressDialog.setProgress((int)curPerc);
	}

	public void onDownloadStateChanged(final int newState) {
		GameActivity activity = GameActivity.getGameActivity();
		
		// The library maps each state to a string resource, which serves for both the log line and
		// the error dialog text.
		final String downloaderIDFromState = activity.getString(Helpers.getDownloaderStringResourceIDFromState(newState));
		Log.v(LOG_TAG, "DownloadStateChanged : " + downloaderIDFromState);

        switch (newState) {
			case IDownloaderClient.STATE_COMPLETED:
				{
					// On completion the dialog is closed and the game is started, the same as the
					// path where the OBB was already on disk.
					mProgressDialog.setMessage("preparing_assets");
					mProgressDialog.dismiss();
					activity.onObbResourceReady();
				}
				break;
				
			case IDownloaderClient.STATE_DOWNLOADING:
				Log.v(LOG_TAG, "Downloading...");
				break;
				
			// Every failure state shows the same alert with the state's text, and its only button
			// closes the progress dialog and ends the app's process.
			case IDownloaderClient.STATE_FAILED_UNLICENSED:
			case IDownloaderClient.STATE_FAILED_FETCHING_URL:
			case IDownloaderClient.STATE_FAILED_SDCARD_FULL:
			case IDownloaderClient.STATE_FAILED_CANCELED:
			case IDownloaderClient.STATE_FAILED:
				{
						AlertDialog.Builder alert = new AlertDialog.Builder(activity); 
						alert.setTitle("Error");
						alert.setMessage(downloaderIDFromState);
						alert.setNeutralButton("close", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int id)
							{
									mProgressDialog.dismiss();
										// terminate the process
										android.os.Process.killProcess(android.os.Process.myPid());
										System.exit(0);
							}
						});
						alert.show();
				}
				break;
		}
	}
		
	

}
