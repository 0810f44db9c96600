/*
 * Static helpers that give the game access to platform services. They resolve file paths for the
 * APK, app files, expansion resources, images and logs, and report device, language and network
 * state. They also forward store, ads, rating, keyboard and screen-sleep requests to the
 * GameActivity instance. Two path lookups are cached in static strings, where an empty string
 * means not yet resolved. Some calls, such as the sleep-timer switches and the gallery save, are
 * wrapped in runOnUiThread.
 */
package com.quanevo.bfg.placeholder;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.quanevo.bfg.placeholder.utils.ImageGallery;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

public class JProxy 
{   
    /**
     * Plain int codes 1 to 3 for kinds of ads.
     */
    class AdsType
    {
        public static final int Trailer = 1;
        public static final int Banner = 2;
        public static final int GameEndRegistered = 3;
    }
    
    /**
     * Both caches start empty; the getters below treat empty as unresolved and fill the cache only
     * on a successful lookup.
     */
    public static String m_srDocumentsPath = "";
    public static String m_srExternalResourcesPath = "";  
	
    /**
     * Finds this app's own entry in the installed-applications list by case-insensitive package
     * name and returns its sourceDir, or null when no entry matches.
     */
    public static String getApkPath()
    {
        App app = App.getApp();      
        List<ApplicationInfo> infos =app.getPackageManager().getInstalledApplications(0);
        String packageName = app.getPackageName();
        for(ApplicationInfo info: infos)
        {
            if(info.packageName.equalsIgnoreCase(packageName))
                return info.sourceDir;
        }
        return null;         
    }

    /**
     * Returns the app's internal files directory and caches the absolute path after the first
     * call.
     */
    public static String getDocumentsPath() 
    {
        if(!m_srDocumentsPath.isEmpty()) 
            return m_srDocumentsPath;

        App app = App.getApp();
        m_srDocumentsPath = app.getFilesDir().getAbsolutePath();
        return m_srDocumentsPath;
    }    

    /**
     * Builds the expansion file name from the fixed version, the package name and a suffix. For a
     * package a.b it gives main.30.a.b.obb, or main_30_a_b.jet for INTERNAL_APK, because the dots
     * are swapped before the suffix is added. If the package lookup throws, the result stays
     * empty.
     */
    public static String getMainObbFileName()
    {        
        String srObbFileName = "";
        try 
        {
            App app = App.getApp();

            PackageManager pm = app.getPackageManager();
            String srPackageName = app.getPackageName();
            PackageInfo pi = pm.getPackageInfo(srPackageName, 0);
            // The OBB name uses a fixed version, not the package versionCode
            final int nVersion = 30;
            String srVersion = Integer.toString(nVersion);
            String srPatternTrail = ".obb";
            Boolean IsApkProvider = false;
            ObbProvider.ObbProviderType obbProviderType = ObbProvider.getObbProviderType();
            if(obbProviderType == ObbProvider.ObbProviderType.INTERNAL_APK)
            {
                srPatternTrail = ".jet";
                IsApkProvider = true;
            }
            srObbFileName = "main." + srVersion + "." + srPackageName;
            if(IsApkProvider)
                srObbFileName = srObbFileName.replace('.', '_');
            srObbFileName = srObbFileName + srPatternTrail;
        } 
        catch (PackageManager.NameNotFoundException e) 
        {
            e.printStackTrace();
        }

        return srObbFileName;
    }


    /**
     * Resolves the main resource location for the current provider. INTERNAL_APK gives the bare
     * file name; EXTERNAL and GOOGLE give a full path under android/obb/<package> on external
     * storage; GOOGLE_PLAY_ASSET_DELIVERY gives the asset-pack path list. Any other type leaves
     * the result empty.
     */
    public static String getExternalResourcesPathMainObb()
    {
        String srObbFolderPath = "";
        ObbProvider.ObbProviderType obbProviderType = ObbProvider.getObbProviderType();

        switch (obbProviderType)
        {
            case INTERNAL_APK : 
            {
                srObbFolderPath = getMainObbFileName();
                break;
            }
            case EXTERNAL:
            case GOOGLE:
            {
                App app = App.getApp();
                String srObbFileName = getMainObbFileName();
                srObbFolderPath = Environment.getExternalStorageDirectory().toString() + "/android/obb/" + app.getPackageName() + "/" + srObbFileName;             
				break;
            } 
            
            case GOOGLE_PLAY_ASSET_DELIVERY
            :
            {               
                srObbFolderPath = GameActivity.getGameActivity().getPlayAssetDeliveryService().getAssetsPathList();
                break;
            }
        }

        return srObbFolderPath;
    }
    
    /**
     * Returns the Pictures/Hunter folder on external storage with a trailing slash. It creates
     * Pictures and then the subfolder one level at a time, and returns the path whether or not
     * mkdir succeeded.
     */
    public static String getExternalImagesPath()
    {
        String srExternalPath = Environment.getExternalStorageDirectory().toString();
        File file;    

        file = new File(srExternalPath + "/" + Environment.DIRECTORY_PICTURES);

        if(!file.exists())
        {
            file.mkdir();
        }   
        
        file = new File(srExternalPath + "/" + Environment.DIRECTORY_PICTURES + "/" + "Hunter");
        
        if (!file.exists())
        {
            file.mkdir();
        } 

        srExternalPath = srExternalPath + "/" + Environment.DIRECTORY_PICTURES + "/" + "Hunter" + "/";    
        
        return srExternalPath;
    }
    
    /*
     * Logs Path : /Download/ExampleStudio/{PACKAGE_NAME}/logs/   
     * Return : Downloads/ExampleStudio/{PACKAGE_NAME}/logs/ path, or the internal files logs path as fallback
     * Throw : Exception - In case of app don't have permission to write on directory 
     * */
    public static String getLogsPath() throws Exception
    {
        String srLogsSubPath = "/ExampleStudio/" + App.getApp().getPackageName() + "/logs/";
        String pLogsPath[] = new String[2];

        pLogsPath[0] = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath() + srLogsSubPath;
        pLogsPath[1] = App.getApp().getFilesDir().getPath() + "/logs/";

        // Lets to  get read/write access or at lease set path to write       
        for ( int i=0; i < 2; i++)
        {
            // The mkdirs result is ignored; only the read and write test decides, so a folder that
            // already exists and is usable is accepted too.
            File dir = new File(pLogsPath[i]);
            dir.mkdirs();
            // LogsPath read/write permission check. If failure change to "last chance" path        
            if(dir.canWrite() && dir.canRead())
            {
                return pLogsPath[i];
            }
        }
        // We receive exception if we can't use logs path.
        throw new Exception("getLogsPath() is unable to find appropriate logs directory. You should check permissions or something...");        
    }
    
    /**
     * The arguments are captured as finals for the UI-thread save; when called off the UI thread,
     * this returns before the save runs.
     */
    public static void setImageToGallery(final String filePath,final byte[] pImageData,final int nImageDataSize)
    {
        GameActivity.getGameActivity().runOnUiThread(new Runnable() 
        {
            @Override
            public void run() 
            {
                ImageGallery.setImageToGallery(filePath, pImageData, nImageDataSize);
            }
        });
    }

    /**
     * True only for an existing non-directory; a directory at that path gives false.
     */
    public static boolean checkIfFileExist(String pPath)
    {
        File file = new File(pPath);
        return file.exists() && !file.isDirectory();
    }

    /**
     * Scans each storage volume from StorageUtils for android/obb/<package> containing 1024.pak
     * and caches the first match. When none matches, the cache stays empty, so the next call scans
     * again.
     */
    public static String getExternalResourcesPath()
    {
        if (!m_srExternalResourcesPath.isEmpty()) 
            return m_srExternalResourcesPath;

        String srPackage = App.getApp().getPackageName();
        List<StorageUtils.StorageInfo> storagesList = StorageUtils.getStorageList();
        for(int i=0; i<storagesList.size(); i++)
        {
            StorageUtils.StorageInfo storageInfo = storagesList.get(i);
            String srPath = storageInfo.path + "/android/obb/" + srPackage;
            if(checkIfFileExist(srPath+"/1024.pak"))
            {
                m_srExternalResourcesPath = srPath;
                break;
            }                   
        }
        return m_srExternalResourcesPath;
    }
    
    /**
     * Builds a multi-line text with one item per line, taken from JVM properties and Build fields,
     * under a System info: heading.
     */
    public static String getSystemInfo()
    {
        String strInfo = "";
        strInfo += "System info:";
        strInfo += "\nOS vendor: " + System.getProperty("java.vendor");
        strInfo += "\nOS vendor url: " + System.getProperty("java.vendor.url");
        strInfo += "\nOS name: " + System.getProperty("os.name"); // Linux
        strInfo += "\nOS architecture: " + System.getProperty("os.arch");
        strInfo += "\nOS kernel version: " + System.getProperty("os.version") + " (" + Build.VERSION.INCREMENTAL + ")";
        strInfo += "\nOS codename : " + Build.VERSION.CODENAME + " " + Build.VERSION.RELEASE;
        strInfo += "\nOS API Level: " + Build.VERSION.SDK_INT;
        strInfo += "\nManufacturer: " + Build.MANUFACTURER;
        strInfo += "\nDevice: " + Build.DEVICE;
        strInfo += "\nModel (Product): " + Build.MODEL + " (" + Build.PRODUCT + ")";
        
        return strInfo;
    }
    
    public static AssetManager getAssetManager()
    {
        return GameActivity.getGameActivity().getAssets();
    }   
    
    /**
     * Returns true as soon as Wi-Fi, then mobile, then the active network reports connected. A
     * null lookup counts as not connected.
     */
    public static boolean hasConnection()
    {
        ConnectivityManager cm = (ConnectivityManager) App.getApp().getBaseContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo wifiNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiNetwork != null && wifiNetwork.isConnected()) 
        {
            return true;
        }

        NetworkInfo mobileNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (mobileNetwork != null && mobileNetwork.isConnected()) 
        {
            return true;
        }

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) 
        {
            return true;
        }    

        return false;
    }
       
    /**
     * From here on, most methods pass straight through to GameActivity or to its billing or ads
     * service, adding at most some argument parsing.
     */
    public static void showMoreGames(String srSite)
    {
        GameActivity.getGameActivity().showMoreGames(srSite);
    }
    
    public static void ExitGame()
    {
        GameActivity.getGameActivity().ExiGame();
    }
    
    public static void rateDialog()
    {
        GameActivity.getGameActivity().rateDialog();
    }
    
    public static void rateGame()
    {
        GameActivity.getGameActivity().rateApp();
    }
    
    public static void sendMail(String srReceiver)
    {
        GameActivity.getGameActivity().sendMail(srReceiver);
    }
    
    public static void showPage(String srPage)
    {
        GameActivity.getGameActivity().showPage(srPage);
    }
    
    public static String acceptAdsOffer(int nAdsType)
    {
        return GameActivity.getGameActivity().acceptAdsOffer(nAdsType);
    }
    
    public static void showDominiAppPage(String srAppName)
    {
        GameActivity.getGameActivity().showDominiAppPage(srAppName);
    }
    
    public static int getGameUnlockState()
    {       
        return GameActivity.getGameActivity().m_nUnlockState;
    }
    
    public static boolean isAppRated()
    {
        return GameActivity.getGameActivity().isAppRated();
    }
    
    public static void unlockGame(String srKey)
    {        
        GameActivity.getGameActivity().unlockGame(srKey);
    }
    
    public static void saveUnlockState(int nType)
    {
        GameActivity.getGameActivity().saveUnlockState(nType);
    }
    
    /**
     * Splits the list on semicolons. StringTokenizer skips empty pieces, so a;;b; yields the two
     * ids a and b.
     */
    public static void requestPurchaseItemInfo(String srItemNames)
    {        
        StringTokenizer  st = new StringTokenizer(srItemNames, ";" );      
        
        ArrayList<String> list = new ArrayList<String>(st.countTokens());
                 
        while (st.hasMoreTokens())
        {             
            list.add(st.nextToken());           
        }        
        
        String [] srItemsNames = list.toArray(new String[list.size()]);
        
        // The array keeps token order and is empty when the input holds only semicolons or
        // nothing.
        GameActivity.getGameActivity().getBillingService().requestDetails(srItemsNames);
    }
    
    /**
     * Only srItemName reaches the billing service, with an empty string as the second argument;
     * params1 to params3 are not passed on.
     */
    public static void startPurchaseItem(String srItemName, String params1, String params2, String params3)
    {             
        GameActivity.getGameActivity().getBillingService().purchase(srItemName, "");
    }
    
    public static void consumePurchaseItem(String srItemName)
    {
        GameActivity.getGameActivity().getBillingService().consume(srItemName);        
    }    
    
    public static void acknowledgePurchaseItem(String srItemName)
    {
        GameActivity.getGameActivity().getBillingService().acknowledge(srItemName);        
    }    

    public static void showBannerAds(String srShow)
    {        
        // Only the exact lowercase string true passes true; any other value passes false, and a
        // null argument throws NullPointerException.
        boolean bShow = srShow.equals("true");
        GameActivity.getGameActivity().getVideoAdsManager().showBannerAds(bShow);
    }
    
    public static void showVideoAds(String srPlacement)
    {        
        GameActivity.getGameActivity().getVideoAdsManager().showVideoAds(srPlacement);
    }
        
    public static void showInterstitialAds(String srPlacement)
    {
        GameActivity.getGameActivity().getVideoAdsManager().showInterstitialAds(srPlacement);      
    }
    
    public static void showInterstitialAds()
    {
        GameActivity.getGameActivity().getVideoAdsManager().showInterstitialAds();      
    }    
    
    /**
     * Sets keep-screen-on on the game view from the UI thread; EnableSleepTimer below clears it
     * the same way.
     */
    public static void DisableSleepTimer()
    {
        GameActivity.getGameActivity().runOnUiThread(new Runnable() 
        {
            @Override
            public void run() 
            {
                GameActivity.getGameActivity().mView.setKeepScreenOn(true);
            }
        });
    }

    public static void EnableSleepTimer()
    {
        GameActivity.getGameActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                GameActivity.getGameActivity().mView.setKeepScreenOn(false);
            }
        });
    }
    
    public static String getSystemLanguage()
    {        
        // Returns the default locale's language code, e.g. en.
        return Locale.getDefault().getLanguage();
    }
   
    /**
     * Showing uses toggleSoftInput with SHOW_FORCED, which closes the keyboard instead if it is
     * already open. A null bShow throws on unboxing.
     */
    public static void showVirtualKeyboard(Boolean bShow)
    {
        App app = App.getApp();
        
        InputMethodManager imm = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
        
        if(bShow)
        {
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }else
        {
            View view = GameActivity.getGameActivity().getCurrentFocus();
            if (view == null)   // no view holds the focus: the keyboard is hidden from the activity's window
                view = GameActivity.getGameActivity().getWindow().getDecorView();
            IBinder token = view.getWindowToken();
            imm.hideSoftInputFromWindow(token,  0);
        }   
    } 
}
