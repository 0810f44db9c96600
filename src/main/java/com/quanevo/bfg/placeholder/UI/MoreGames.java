/*
 * Shows a promo page of other games in a WebView, fetched with a GET whose query carries device
 * and install details as URL-encoded JSON. The page is cached as moregames.html in a www folder
 * under the app cache, and its updated_at meta value is kept in shared preferences. The server
 * response replaces the cache unless the server answers "false" or the cached copy is at least as
 * new, and the cached copy is used when the request fails. Loading runs on an AsyncTask, whose
 * main-thread result either builds the view through initContent or finishes the activity. Helpers
 * route store and other non-web links to outside apps and delete the cache directory.
 */
package com.quanevo.bfg.placeholder.UI;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.quanevo.bfg.placeholder.GameActivity;
import com.quanevo.bfg.placeholder.support.Zendesk.ZendeskManager;
import com.quanevo.bfg.placeholder.utils.WebDownloadTask;
import com.quanevo.cc5.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.format.DateTimeFormatter;

public class MoreGames extends AppCompatActivity
{
	final String TAG = "MoreGames";
	private DisplayMetrics metrics;
	String _localWwwDir=null;

	/**
	 * Builds the path of the www folder in the app cache directory and creates the folder if it is
	 * missing, unless _localWwwDir already holds a path.
	 */
	String getLocalWwwDir() {
		String _dir = _localWwwDir;
		if(_dir == null) {
			final File dir = new File(getBaseContext().getCacheDir(), "www");
			dir.mkdirs();
			_dir = dir.toString();
		}
		return _dir;
	}

	/**
	 * Both the cached and the server updated_at values must match this pattern; otherwise
	 * LocalDateTime.parse throws and the catch in onPostExecute finishes the activity.
	 */
	final DateTimeFormatter dateTimeFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	/**
	 * Returns the content attribute of the first element whose name attribute equals searchName,
	 * or "" if none does; callers treat "" as no timestamp.
	 */
	private String getContextByAttrName(Elements elements, String searchName) {
		for (Element element : elements) {
			String name = element.attr("name");
			String content = element.attr("content");
			if (name.equals(searchName)) {
				return content;
			}
		}
		Log.d(TAG, "context for " + searchName + " not found!");
		return "";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

		try {
			final WindowManager w = (WindowManager) getSystemService(WINDOW_SERVICE);
			final Display d = w.getDefaultDisplay();
			metrics = new DisplayMetrics();
			d.getMetrics(metrics);
			float density = getResources().getDisplayMetrics().density;
			// Screen size is sent in dp: for example, 1080 pixels at density 3.0 gives 360.
			int heightDp = (int) (metrics.heightPixels / density);
			int widthDp = (int) (metrics.widthPixels / density);
			final String cachedUpdated_at = GameActivity.m_SharedPreferences.getString(GameActivity.m_MoreGamesUpdated_at,"");
			final String cachedPagePath = getLocalWwwDir() + "/moregames.html";

			HashMap<String, String> param = new HashMap<String, String>() {{
				// A cached timestamp is sent only while the cached page file still exists, so a
				// lost file makes the server send the full page.
				put("updated_at", (!cachedUpdated_at.isEmpty() && (new File(cachedPagePath)).exists()) ? cachedUpdated_at : "");
				put("app_id", "com.quanevo.mor2");
				put("screen_width", String.valueOf(widthDp));
				put("screen_height", String.valueOf(heightDp));
				put("payment_model", "freemium");
				put("platform", "android");
				// The list is sent in its toString form, such as "[a.b, c.d]".
				put("installed_games", String.valueOf(getInstalledGames()));
				put("launch_count", String.valueOf(GameActivity.m_SharedPreferences.getInt(GameActivity.m_StartCountID, 0)));
				put("device", (isTablet() || isTabletWide())?"tablet":"mobile");
			}};
			// The whole parameter map becomes one JSON object, URL-encoded into the json query
			// parameter.
			String url = getResources().getString(R.string.moregames_url)+"?json="+URLEncoder.encode(new JSONObject(param).toString(), "UTF-8");

			Log.d(TAG, url);
			new GetRequest() {
				@Override
				protected void onPostExecute(final String response) {
					try {
						String html = null;
						if (response != null) {
							final Elements metaElement = Jsoup.parse(response).getElementsByTag("meta");
							final String updated_at = getContextByAttrName(metaElement, "updated_at");
							// The cache is kept only when its file exists and either the server
							// answered the literal "false" or both timestamps are present and the
							// cached one is not before the server's. Equal timestamps keep the
							// cache; a later server timestamp writes the response to the file and
							// stores the new value.
							final boolean doReplace = !((response.equals("false") || (!updated_at.isEmpty() && !cachedUpdated_at.isEmpty()
												&& !LocalDateTime.parse(cachedUpdated_at, dateTimeFormat).isBefore(LocalDateTime.parse(updated_at, dateTimeFormat)))) 
												&& (new File(cachedPagePath)).exists());
							if (doReplace) {
								final PrintWriter saveHtml = new PrintWriter(cachedPagePath, "UTF-8");
								saveHtml.write(response);
								saveHtml.close();
								final SharedPreferences.Editor editor = GameActivity.m_SharedPreferences.edit();
								editor.putString(GameActivity.m_MoreGamesUpdated_at, updated_at);
								editor.apply();
								html = response;
							} else { // local cache
								html = FileUtils.readFileToString(new File(cachedPagePath), "UTF-8");
							}
						} 
						if (response == null && (new File(cachedPagePath)).exists()) { // server is unavailable, but local cache is
							html = FileUtils.readFileToString(new File(cachedPagePath), "UTF-8");
						}

						final int launch_count = GameActivity.m_SharedPreferences.getInt(GameActivity.m_StartCountID, 0);
						// The page is shown only after more than one launch and when some HTML is
						// available; otherwise the activity closes.
						if (launch_count <= 1 || html == null) {
							finish();
							return;
						} else {
							initContent(html);
						}
					} catch (final Exception e) {
						Log.e("App", "Exception: " + Log.getStackTraceString(e));
						finish();
					}
				}
			}.execute(url);

		} catch (final Exception e) {
			Log.e("App", "Exception: " + Log.getStackTraceString(e));
			finish();
		}
	}
	
	protected void initContent(final String html)
    {
		setContentView(R.layout.activity_more_games);
		final WebView view = findViewById(R.id.web_more);
		// The WebView stays invisible until onPageFinished has set its margin, so the page does
		// not show before its final layout.
		view.setVisibility(View.INVISIBLE);

		if (view != null)
		{
			WebSettings webSettings = view.getSettings();
			webSettings.setJavaScriptEnabled(true);
			webSettings.setDomStorageEnabled(true);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            }
            webSettings.setAllowFileAccess(true);
			webSettings.setAllowContentAccess(true);
			webSettings.setAppCacheEnabled(true);

			// Cached resources are used whenever present, even if expired, and the network is used
			// only for missing ones.
			webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
			view.setVerticalScrollBarEnabled(false);

			class MyWebViewClient extends WebViewClient {
				@Override
				public void onPageFinished(final WebView view, final String url)
				{
					super.onPageFinished(view, url);
					if (isTablet()) {
						// On tablets the page is pushed down by a quarter of the unused height: a
						// 1536 px screen with 736 of content gives 800 / 4 = 200.
						final int height = metrics.heightPixels - view.getContentHeight();
						final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
						params.setMargins(0, height / 4, 0, 0);
						view.setLayoutParams(params);
					}
					view.setVisibility(View.VISIBLE);
				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Store links open in an outside app through ACTION_VIEW, and returning true
					// stops the WebView from loading them; every other URL loads in place.
					if (url != null && (url.startsWith("market://") || url.contains("play.google.com/store"))) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						view.getContext().startActivity(intent);
						return true;
					}
					return false;
				}
			};

			view.setWebViewClient(new MyWebViewClient());
			view.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
		}

		final ImageView to_game = findViewById(R.id.to_game);
		if (to_game != null)
		{
			to_game.setOnClickListener(v -> {
				Intent startGameIntent = new Intent(MoreGames.this, GameActivity.class);
				// CLEAR_TOP reuses a GameActivity already in the task and drops the activities
				// above it, and this one then finishes.
				startGameIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(startGameIntent);
				finish();
			});
		}

		final Button buttonClearCache = this.findViewById(R.id.debugClearCache);
		if (buttonClearCache != null)
		{
			// The button starts hidden; when shown, a click resets the cache-ready flag on the
			// game activity, deletes the whole cache directory including the cached page, and ends
			// the process.
			buttonClearCache.setVisibility(View.GONE);
			buttonClearCache.setOnClickListener(v -> {
				final GameActivity gameActivity = GameActivity.getGameActivity();
				gameActivity.setIsMoreGamesCacheReady(false);
				deleteCache(gameActivity);
				System.exit(0);
			});
		}

		final Button buttonDeUnlockGame = this.findViewById(R.id.DeUnlockGame);
		if (buttonDeUnlockGame != null)
		{
			// Hidden like the other buttons; a click calls deUnlockGame on the running game
			// activity.
			buttonDeUnlockGame.setVisibility(View.GONE);
			buttonDeUnlockGame.setOnClickListener((View v) -> {
				final GameActivity gameActivity = GameActivity.getGameActivity();
				gameActivity.deUnlockGame();
			});
		}

		final Button zendesk = this.findViewById(R.id.zendesk);
		if (zendesk != null)
		{
			// Hidden; a click opens the support manager's view with "{}" and an empty string as
			// its arguments.
			zendesk.setVisibility(View.GONE);
			zendesk.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view) {
					ZendeskManager zendesk_manager = ZendeskManager.getInstance();
					zendesk_manager.show("{}", "");
				}
			});
		}
	}

	/**
	 * Starts the background download and finishes right away without waiting for it.
	 */
	private void cacheAllAndProceedToGame(final String link, final String localWwwDir) {
		performCachingLoad(link, localWwwDir);
		finish();
	}

	private static void performCachingLoad(final String link, final String localWwwDir) {
		new WebDownloadTask(localWwwDir).execute(link);
	}

	private static String getFinalLink(final String link) {
		if (link == null || link.isEmpty()) {
			return "https://games-vendor.example/promo-android-free/index.html";
		}
		String probablyValid = link;
		if (!probablyValid.endsWith("index.html")) {
			try {
				URI uri = new URI(link + "/index.html");
				probablyValid = uri.normalize().toString();
			} catch (final URISyntaxException e) {
				return "https://games-vendor.example/promo-android-free/index.html";
			}
		}
		return probablyValid.replaceFirst("^http:", "https:")
		                    .replaceFirst("//www\\.", "//");
	}

	/**
	 * Fetches a URL with GET on a background thread and returns the body with its lines joined by
	 * "\n" and no trailing newline; any exception, a failed connection included, returns null.
	 */
	class GetRequest extends AsyncTask<String, Void, String> {

		private Exception exception;

		protected String doInBackground(String... params) {
			try{
				StringBuilder result = new StringBuilder();
				HttpURLConnection connection = (HttpURLConnection) new URL(params[0]).openConnection();
				connection.setRequestMethod("GET");
				try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
					for (String line, separator = ""; (line = reader.readLine()) != null; separator = "\n") {
						result.append(separator).append(line);
					}
				}
				return result.toString();
			} catch (Exception e) {
				this.exception = e;
				return null;
			}
		}
	}

	/**
	 * http and https links stay in the WebView except https Play Store links, which go to a
	 * browser. tel, sms, smsto, mailto, mms and mmsto links open their handlers. intent: URIs are
	 * parsed and started, or their browser_fallback_url is opened when nothing resolves them; any
	 * other scheme returns false.
	 */
	private boolean shouldOverrideUrlLoading(final WebView view, final String url) {
		if(url.startsWith("http")) {
			if (url.startsWith("https://play.google.com")) {
				view.stopLoading();
				startBrowser(url);
				return true;
			}
			return false;
		} else if (url.startsWith("tel:") || url.startsWith("sms:") || url.startsWith("smsto:") || url.startsWith("mailto:") || url.startsWith("mms:") || url.startsWith("mmsto:")) {
			Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(sendIntent);
			return true;
		} else if (url.startsWith("intent:")) {
			view.stopLoading();
			try {
				Intent shopIntent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
				// Adding BROWSABLE and clearing the component and selector limits the parsed
				// intent to activities that accept browsable links, so the URI cannot name an
				// exact component.
				shopIntent.addCategory(Intent.CATEGORY_BROWSABLE);
				shopIntent.setComponent(null);
				shopIntent.setSelector(null);
				if(getPackageManager().resolveActivity(shopIntent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
					startActivity(shopIntent);
				} else {
					String fallbackLink = shopIntent.getStringExtra("browser_fallback_url");
					startBrowser(fallbackLink);
				}
			} catch (URISyntaxException e) {
			}
			// A malformed intent: URI starts nothing but is still reported as handled, so the
			// WebView does not try to load it.
			return true;
		}

		return false;
	}

	private void startBrowser(final String url) {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
		browserIntent.setComponent(null);
		browserIntent.setSelector(null);
		startActivity(browserIntent);
	}

	/**
	 * Deletes the app cache directory tree; errors are printed, not rethrown.
	 */
	public static void deleteCache(final Context context) {
		try {
			deleteDir(context.getCacheDir());
        } catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes depth first, children before their folder, because a non-empty directory cannot be
	 * deleted. It stops and returns false at the first failed deletion, and also returns false for
	 * null or for a path that is neither a file nor a directory.
	 */
	public static boolean deleteDir(final File dir) {
		if (dir != null && dir.isDirectory()) {
			final String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				final boolean success = deleteDir(new File(dir, children[i]));
				if (!success) return false;
			}
			return dir.delete();
		} else if(dir!= null && dir.isFile()) {
			return dir.delete();
		} else {
			return false;
		}
	}

	/**
	 * Collects the names of installed packages that contain a fixed package prefix.
	 */
	public  List<String> getInstalledGames(){
		final List<ApplicationInfo> packages = getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
		final List<String> installedGames = new ArrayList<>();

		for (ApplicationInfo packageInfo : packages) {
			if (packageInfo.packageName.contains("com.quanevo"))
				installedGames.add(packageInfo.packageName);
		}

		return installedGames;
	}

	/**
	 * metrics must be set by onCreate first. A width-to-height ratio below 1.34 counts as a
	 * tablet, so a 2048×1536 screen at 1.33 qualifies. isTabletWide needs a ratio strictly between
	 * 1.34 and 1.74, such as 1280×800 at 1.6; 1920×1080 at 1.78 is neither, and so is exactly
	 * 1.34.
	 */
	public boolean isTablet() {
		return (float)metrics.widthPixels / (float)metrics.heightPixels < 1.34f;
	}

	public boolean isTabletWide() {
		float ratio = (float)metrics.widthPixels / (float)metrics.heightPixels;
		return ratio > 1.34f && ratio < 1.74f;
	}
}
