/*
 * Mirrors a web page and the files it links to into a local directory, placing each file at its
 * URL path under the root. DownloadFile fetches or reuses one file. When asked, it scans that
 * file's text with regular expressions for stylesheets, scripts, images and CSS url() references,
 * resolves each one against the parent URL, and recurses back into DownloadFile.
 */
package com.quanevo.bfg.placeholder.utils;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebsiteDownloader {
    /**
     * 172800 seconds is 48 hours; any local copy older than that is fetched again.
     */
    static final long MaxCacheAgeSeconds = 172800;
    Pattern _stylesheetLinkPattern, _scriptLinkPattern, _imgLinkPattern, _urlInCss;
    private static String TAG = "ERROR_CACHE_MORE_GAMES:";
    String _wwwRootDir;

    WebsiteDownloader(String wwwRootDir)
    {
        _wwwRootDir = wwwRootDir;
    }

    /**
     * Patterns are compiled on first use and then kept. Group 1 holds the link, and the lazy .+?
     * stops at the first closing quote.
     */
    Pattern GetStylesheetLinkPattern() {
        if (_stylesheetLinkPattern == null) {
            _stylesheetLinkPattern = Pattern.compile("<link\\s+rel\\s*=\\s*\"stylesheet\"\\s+href\\s*=\\s*\"(.+?)\"");
        }
        return _stylesheetLinkPattern;
    }

    Pattern GetScriptLinkPattern() {
        if (_scriptLinkPattern == null) {
            _scriptLinkPattern = Pattern.compile("<script\\s+src\\s*=\\s*\"(.+?)\"");
        }
        return _scriptLinkPattern;
    }

    Pattern GetImageLinkPattern() {
        if (_imgLinkPattern == null) {
            _imgLinkPattern = Pattern.compile("<img[^>]*\\s+src\\s*=\\s*\"(.+?)\"");
        }
        return _imgLinkPattern;
    }

    Pattern GetUrlInCss() {
        if (_urlInCss == null) {
            _urlInCss = Pattern.compile("url\\s*\\(['\"]?(.+?)['\"]?\\)");
        }
        return _urlInCss;
    }

    /**
     * The local path is the root plus url.getFile(), query string included, and the result is that
     * path, or null when it falls outside the root. Example: a copy last modified 3 days ago is
     * 259200 seconds old, above 172800, so it is downloaded and rewritten. A 1-day-old copy is
     * read from disk and left as is. Cached text is still scanned for children.
     */
    String DownloadFile(URL url, boolean downloadChildren) throws IOException, URISyntaxException {
        ByteArrayOutputStream sourceBuffer = new ByteArrayOutputStream();
        File localFile = new File(_wwwRootDir, url.getFile());
        boolean cached = false;
        if (!isInsideDir(_wwwRootDir, localFile))
            return null;
        if (!localFile.exists()) {
            File localParent = new File(localFile.getParent());
            localParent.mkdirs();
            ReadUrl(url, sourceBuffer);
        } else {
            if ((new Date().getTime() - localFile.lastModified()) / 1000 > MaxCacheAgeSeconds) {
                ReadUrl(url, sourceBuffer);
            } else {
                cached = true;
                try (FileInputStream existingInput = new FileInputStream(localFile)) {
                    ReadBytes(existingInput, sourceBuffer);
                }
            }
        }
        if (!cached)
            try (FileOutputStream w = new FileOutputStream(localFile)) {
                sourceBuffer.writeTo(w);
            }
        if (downloadChildren)
            DownloadChildren(url, sourceBuffer.toString(StandardCharsets.UTF_8.name()));
        return localFile.toString();
    }

    /**
     * Canonical paths resolve '..' segments. The added trailing separator stops a sibling such as
     * 'wwwx' from matching the root 'www'. The root itself also fails this test, so an empty URL
     * path returns null.
     */
    private static boolean isInsideDir(String dir, File file) throws IOException {
        String base = new File(dir, "").getCanonicalPath();
        if (!base.endsWith(File.separator))
            base += File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * The branch is chosen by the suffix of the full URL string. HTML recurses into stylesheets
     * and scripts, while CSS url() targets and images are fetched but not scanned. A URL ending in
     * a query string matches no branch.
     */
    void DownloadChildren(URL url, String body) throws IOException, URISyntaxException {
        String file = url.toString();
        if (file.endsWith("css")) {
            DownloadChildren(url, GetUrlInCss(), body, false);
        }
        else if (file.endsWith("js")) {
            DownloadChildren(url, GetImageLinkPattern(), body, false);
        }
        else if (file.endsWith("html")) {
            DownloadChildren(url, GetStylesheetLinkPattern(), body, true);
            DownloadChildren(url, GetScriptLinkPattern(), body, true);
            DownloadChildren(url, GetImageLinkPattern(), body, false);
        }
    }

    void DownloadChildren(URL url, Pattern pattern, String body, boolean include) throws IOException, URISyntaxException {
        final Matcher matcher = pattern.matcher(body);
        while (matcher.find()) {
            String file = matcher.group(1);
            URL child;
            try {
                // A link 'img/a.png' found in '/p/index.html' resolves to '/p/img/a.png' on the
                // same host.
                child = url.toURI().resolve(file).toURL();
            } catch (Exception e) {
                // Skip links that cannot be resolved to a URL
                continue;
            }
            // A child's IOException is not caught here, so it stops the remaining matches.
            DownloadFile(child, include);
        }
    }

    public static void ReadUrl(URL url, ByteArrayOutputStream outputStream) throws IOException {
        // The connection is disconnected on every path, and a failure is printed before it is
        // rethrown.
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        try {
            InputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());
            ReadBytes(inputStream, outputStream);
        } catch (Exception e) {
            System.out.println(TAG + e);
            throw e;
        } finally {
            urlConnection.disconnect();
        }
    }

    /**
     * Copies in 10240-byte chunks until end of stream, and leaves the stream open.
     */
    public static void ReadBytes(InputStream inputStream, ByteArrayOutputStream outputStream) throws IOException {
        byte [] byteBuffer = new byte[1024*10];
        int byteRead;
        while ((byteRead = inputStream.read(byteBuffer)) != -1) {
            outputStream.write(byteBuffer, 0, byteRead);
        }
    };

    /**
     * Only tests whether the mapped file exists. It returns a file: URI string or null, and a
     * malformed URL also gives null.
     */
    static public String remoteUrlToLocalUri(String remoteUrl, String localWwwDir) {
        try {
            URL url = new URL(remoteUrl);
            File local = new File(localWwwDir, url.getFile());
            if (!local.exists())
                return null;
            return local.toURI().toString();
        } catch (MalformedURLException e) {
            Log.e("App", "Exception: " + Log.getStackTraceString(e));
            return null;
        }
    }
}
