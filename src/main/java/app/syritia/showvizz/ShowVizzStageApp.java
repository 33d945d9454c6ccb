package app.syritia.showvizz;

import android.app.Activity;
import android.app.Presentation;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The stage app: a virtual display drawing a sandboxed WebView page into a surface the caller supplies.
 *
 * It is operated through a small set of calls - open, send, take, resize, reload, close. The page talks back only
 * through a bounded queue of JSON events.
 */
public final class ShowVizzStageApp {
    private static final String kPageUrl = "stage-asset://app/index.html";
    /**
     * The most events the queue holds; older ones are dropped to make room.
     */
    private static final int kMaxQueued = 256;
    // The asset roots the resolver knows.
    private static final int kRootApp = 0;
    private static final int kRootSession = 1;
    /** The {@code <head>} tag the preamble follows; {@code <header>} is not one. */
    private static final Pattern kHead = Pattern.compile("<head(\\s[^>]*)?>", Pattern.CASE_INSENSITIVE);

    /** The presentation on the virtual display; null when the page is down. */
    private static volatile PagePresentation sPage;
    /** The page's WebView while it is up; null while it is down. */
    private static volatile WebView sWeb;
    /** The virtual display the page is drawn onto; null while the page is down. */
    private static volatile VirtualDisplay sDisplay;
    /** The surface the virtual display draws into. */
    private static volatile Surface sSurface;
    /** The activity the page is hosted in; set by attach before the page comes up. */
    private static volatile Activity sHost;

    /**
     * -1 means no display; it is set from the display's id only once open succeeds.
     */
    private static volatile int sDisplayId = -1;
    private static volatile int sWidth;
    private static volatile int sHeight;
    private static volatile boolean sLoaded;
    private static volatile int sRestarts;
    /**
     * Never null: open stores an empty string in place of a null preamble.
     */
    private static volatile String sScript = "";

    /** From the page: the events the page chose to post, oldest first, capped. */
    private static final ArrayDeque<String> sFromPage = new ArrayDeque<>();

    private ShowVizzStageApp() {}

    /** The activity a page can be put on. */
    public static void attach(Activity activity) {
        sHost = activity;
    }

    /** The virtual display's id; -1 when the page is down. */
    public static int virtualDisplayId() {
        return sDisplayId;
    }

    /**
     * Brings the page up on a fresh virtual display drawn into {surface}, prepared with {beforeScript}, at
     * {virtualWidth} x {virtualHeight}. One page at a time: a second open is refused. Returns a sentence the operator
     * reads either way.
     */
    public static String open(Surface surface, int virtualWidth, int virtualHeight, String beforeScript) {
        // sDisplay is the one marker of a page being up; it is cleared only by closeQuietly.
        if (sDisplay != null) return "the page is already up";
        Activity host = sHost;
        if (host == null) return "there is no activity to put a page on";
        if (surface == null || !surface.isValid() || virtualWidth <= 0 || virtualHeight <= 0) {
            return "the page has no surface to draw into yet";
        }
        DisplayManager dm = (DisplayManager) host.getSystemService(Context.DISPLAY_SERVICE);
        if (dm == null) return "this device has no display manager";

        sSurface = surface;
        sWidth = virtualWidth;
        sHeight = virtualHeight;
        sScript = beforeScript == null ? "" : beforeScript;

        try {
            // OWN_CONTENT_ONLY: the display shows nothing but its own content. PRESENTATION: a Presentation may use it.
            sDisplay = dm.createVirtualDisplay(
                    "ShowVizz Stage App", virtualWidth, virtualHeight,
                    host.getResources().getDisplayMetrics().densityDpi,
                    surface,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY
                            | DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION);
            // sDisplay is set only on success, so this early return leaves the surface fields set
            // but no page up.
            if (sDisplay == null) return "this device would not make a virtual display";
            Display display = sDisplay.getDisplay();
            sDisplayId = display != null ? display.getDisplayId() : -1;
            // The WebView is created and hosted by the Presentation object.
            sPage = new PagePresentation(host, display);
            sPage.show();
        } catch (Throwable t) {
            // Undoes whatever part of the open had already been done, so a failed open leaves no
            // display behind to block the next one.
            closeQuietly();
            return "the page would not come up: " + t;
        }
        return "the page is up at " + virtualWidth + " x " + virtualHeight;
    }

    /**
     * Takes the page down: the virtual display, the WebView, and anything the page had said. Returns a sentence the
     * operator reads either way.
     */
    public static String close() {
        if (sDisplay == null && sPage == null) return "there was no page to take down";
        closeQuietly();
        return "the page is down";
    }

    private static void closeQuietly() {
        // Clears the ready flag and the id first, so callers see the page as down before the
        // teardown steps run.
        sLoaded = false;
        sDisplayId = -1;
        WebView w = sWeb;
        sWeb = null;
        if (w != null) {
            try {
                // Stop the page's work before the display goes.
                w.loadUrl("about:blank");
                w.destroy();
            } catch (Throwable ignored) {}
        }
        PagePresentation presentation = sPage;
        sPage = null;
        if (presentation != null) {
            // Dismiss the presentation before releasing the display it sits on.
            try {
                presentation.dismiss();
            } catch (Throwable ignored) {}
        }
        VirtualDisplay d = sDisplay;
        sDisplay = null;
        if (d != null) {
            try {
                d.release();
            } catch (Throwable ignored) {}
        }
        sSurface = null;
        // Events from a page that is gone are dropped, so the next page starts with an empty
        // queue.
        synchronized (sFromPage) {
            sFromPage.clear();
        }
    }

    /** Whether a page is up and has finished loading its starting document. */
    public static boolean ready() {
        return sLoaded;
    }

    public static boolean up() {
        return sDisplay != null && sWeb != null;
    }

    /** How many times the page has been restarted since the app came up. */
    public static int restarts() {
        return sRestarts;
    }

    /** The sentence about the page's last trouble; empty when it has none. */
    public static String trouble() {
        return sTrouble;
    }

    private static volatile String sTrouble = "";

    /** Which engine draws the page, for the status and the log. */
    public static String engine() {
        try {
            PackageInfo info = WebView.getCurrentWebViewPackage();
            if (info != null) return "android webview " + info.versionName;
        } catch (Throwable ignored) {}
        return "android webview";
    }

    /** A sentence about the page, for the operator. */
    public static String report() {
        if (sDisplay == null) return "the page is not up";
        StringBuilder s = new StringBuilder("the page is up at ")
                .append(sWidth).append(" x ").append(sHeight)
                .append(" on display ").append(sDisplayId)
                .append(", ").append(engine())
                .append(", ").append(sRestarts).append(" restarts");
        s.append(sLoaded ? ", ready" : ", not ready yet");
        return s.toString();
    }

    /** Hands one raw JSON event to the page's stage.__deliver. A no-op while the page is down. */
    public static void send(String eventJson) {
        Activity host = sHost;
        if (host == null || eventJson == null || eventJson.isEmpty()) return;
        // WebView may only be touched on the UI thread, so the send is posted there and sWeb is
        // read again once it runs.
        host.runOnUiThread(new Runnable() {
            @Override public void run() {
                WebView w = sWeb;
                if (w == null) return;
                // The event is pasted into the script as a JavaScript expression, so it must be
                // well-formed JSON; a throw inside the page's __deliver is swallowed.
                w.evaluateJavascript("(function(m){try{window.stage&&window.stage.__deliver(m);}catch(e){}})("
                        + eventJson + ");", null);
            }
        });
    }

    /** Takes the page's oldest queued event as raw JSON, or returns an empty string when there is none. */
    public static String take() {
        synchronized (sFromPage) {
            return sFromPage.isEmpty() ? "" : sFromPage.removeFirst();
        }
    }

    private static void queueFromPage(String json) {
        if (json == null || json.isEmpty()) return;
        synchronized (sFromPage) {
            while (sFromPage.size() >= kMaxQueued) sFromPage.removeFirst();
            sFromPage.addLast(json);
        }
    }

    /** Resizes the virtual display; returns an empty string when there is nothing to change. */
    public static String resize(int virtualWidth, int virtualHeight) {
        VirtualDisplay d = sDisplay;
        Activity host = sHost;
        if (d == null || host == null || virtualWidth <= 0 || virtualHeight <= 0) return "";
        // The same size is a no-op; a failed resize leaves the recorded size unchanged.
        if (virtualWidth == sWidth && virtualHeight == sHeight) return "";
        try {
            d.resize(virtualWidth, virtualHeight,
                    host.getResources().getDisplayMetrics().densityDpi);
        } catch (Throwable t) {
            return "the page would not resize: " + t;
        }
        sWidth = virtualWidth;
        sHeight = virtualHeight;
        return "the page is now " + virtualWidth + " x " + virtualHeight;
    }

    /** The operator's hand for a stuck page: load it fresh. */
    public static String reload() {
        WebView w = sWeb;
        if (w == null) return "there is no page to reload";
        // Ready goes false until onPageFinished fires again for the starting URL.
        sLoaded = false;
        w.loadUrl(kPageUrl);
        return "the page is reloading";
    }

    /**
     * The page takes no touch. These defaults also keep the untrusted page away from files, content URIs, network
     * fetches, and permission prompts.
     */
    private static WebView buildWebView(Context context) {
        WebView w = new WebView(context);
        // A pack paints its own ground, down to nothing; the default is the engine's white.
        w.setBackgroundColor(Color.TRANSPARENT);
        w.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        w.setVerticalScrollBarEnabled(false);
        w.setHorizontalScrollBarEnabled(false);
        w.setFocusable(false);
        w.setOnTouchListener(new View.OnTouchListener() {
            // Consumes every touch so the page never receives input.
            @Override public boolean onTouch(View v, MotionEvent event) { return true; }
        });
        WebSettings settings = w.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Content comes only from the stage-asset scheme, never the network.
        settings.setBlockNetworkLoads(true);
        // Image loads are still allowed, but with network loads blocked only images that serve
        // answers for can arrive.
        settings.setBlockNetworkImage(false);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setGeolocationEnabled(false);
        settings.setMediaPlaybackRequiresUserGesture(true);
        settings.setSupportMultipleWindows(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setDatabaseEnabled(false);
        settings.setTextZoom(100);
        settings.setUseWideViewPort(false);
        settings.setLoadWithOverviewMode(false);
        w.setNetworkAvailable(false);
        // The bridge is the page's only entry into Java; only its @JavascriptInterface methods can
        // be called from script.
        w.addJavascriptInterface(new Bridge(), "__stageHost");
        w.setWebViewClient(new PageClient());
        w.setWebChromeClient(new PageChrome());
        return w;
    }

    /** The page's only way out. @JavascriptInterface so the engine allows the annotated methods to be called. */
    public static final class Bridge {
        @JavascriptInterface
        public void post(String json) { queueFromPage(json); }
    }

    /** A Presentation hosting the page's WebView on its own virtual display. */
    private static final class PagePresentation extends Presentation {
        PagePresentation(Context outerContext, Display display) {
            super(outerContext, display);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // A transparent window: the page paints alpha 0 where it is not drawn.
            if (getWindow() != null) {
                getWindow().setFormat(PixelFormat.TRANSPARENT);
                getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            }
            WebView webView = buildWebView(getContext());
            // sWeb is published here on the UI thread, after the presentation is shown, not when
            // open returns.
            sWeb = webView;
            setContentView(webView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            webView.loadUrl(kPageUrl);
        }
    }

    /** Holds the page to its starting document, serves the asset tree, and restarts a lost page. */
    private static final class PageClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Runs the preamble as the page starts.
            String script = sScript;
            // The preamble also runs here; serve splices it into HTML, so it can run twice for a
            // page and must tolerate that.
            if (!script.isEmpty()) view.evaluateJavascript(script, null);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Only the starting document marks the page ready, and a load that finishes also
            // clears the last trouble.
            if (kPageUrl.equals(url)) {
                sLoaded = true;
                sTrouble = "";
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Only the starting document is ours to load. Any other navigation goes nowhere.
            return !kPageUrl.equals(request.getUrl().toString());
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            return serve(request.getUrl());
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // The page's renderer is gone. Replace the WebView and load the page again.
            sLoaded = false;
            sRestarts++;
            sTrouble = detail != null && detail.didCrash()
                    ? "the page crashed and is restarting"
                    : "the system took the page's memory back";
            // The trouble goes out as a log event so the caller learns of the restart through
            // take, the same channel as everything the page says.
            queueFromPage("{\"t\":\"log\",\"level\":\"warn\",\"text\":" + jsonString(sTrouble) + "}");
            PagePresentation presentation = sPage;
            // Only rebuild while the page is meant to be up; after close has cleared sPage or
            // sDisplay, a late renderer loss leaves the page down.
            if (presentation != null && sDisplay != null) {
                try {
                    // Detaches this client from the dead view so no further callbacks from it
                    // reach the handlers that now serve the replacement.
                    view.setWebViewClient(new WebViewClient());
                    if (view.getParent() instanceof ViewGroup) {
                        ((ViewGroup) view.getParent()).removeView(view);
                    }
                    view.destroy();
                } catch (Throwable ignored) {}
                try {
                    WebView replacement = buildWebView(presentation.getContext());
                    sWeb = replacement;
                    presentation.setContentView(replacement, new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    replacement.loadUrl(kPageUrl);
                } catch (Throwable t) {
                    // With sWeb null, up() reports false and send and reload become no-ops until
                    // the page is closed and opened again.
                    sWeb = null;
                    sTrouble = "the page would not come back: " + t;
                }
            }
            // Returning true tells the engine the loss was handled; returning false would let the
            // app's process be taken down with the renderer.
            return true;
        }
    }

    /** The page asked; the answer is no, to everything, always. */
    private static final class PageChrome extends WebChromeClient {
        @Override
        public void onPermissionRequest(PermissionRequest request) {
            queueFromPage("{\"t\":\"log\",\"level\":\"warn\",\"text\":\"the page asked for a permission and was refused\"}");
            try { request.deny(); } catch (Throwable ignored) {}
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // Geolocation is denied and the answer is not retained, so the page is asked again on
            // the next request.
            callback.invoke(origin, false, false);
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage message) {
            // The page's console is passed on as a log event; errors become warnings.
            queueFromPage("{\"t\":\"log\",\"level\":\""
                    + (message.messageLevel() == ConsoleMessage.MessageLevel.ERROR ? "warn" : "info")
                    + "\",\"text\":" + jsonString("page: " + message.message()) + "}");
            return true;
        }
    }

    /**
     * Serves one stage-asset://app/ or stage-asset://session/ path. The resolver answers with the MIME type and
     * the file path on two lines; HTML gets the preamble spliced in. Anything else is refused.
     */
    static WebResourceResponse serve(Uri uri) {
        // Only stage-asset URLs with the app or session host are served; every other request,
        // network URLs included, gets an empty 404.
        if (uri == null || !"stage-asset".equals(uri.getScheme())) return refused();
        String host = uri.getHost();
        int root;
        if ("app".equals(host)) root = kRootApp;
        else if ("session".equals(host)) root = kRootSession;
        else return refused();
        String answer;
        try {
            answer = resolve(root, uri.getPath() == null ? "" : uri.getPath());
        } catch (Throwable t) {
            return refused();
        }
        if (answer == null || answer.isEmpty()) return refused();
        int newline = answer.indexOf('\n');
        // The answer must be a non-empty MIME line, a newline, then a non-empty path;
        // "text/html\n" alone or a leading newline is refused.
        if (newline <= 0 || newline + 1 >= answer.length()) return refused();
        String mime = answer.substring(0, newline);
        String path = answer.substring(newline + 1);
        try {
            InputStream body;
            if ("text/html".equals(mime)) {
                byte[] html = readWhole(path);
                if (html == null) return refused();
                // HTML is read whole so the preamble can be spliced in before any of the page's
                // own script runs; other types stream straight from the file.
                body = new ByteArrayInputStream(splice(html, sScript));
            } else {
                body = new FileInputStream(path);
            }
            // Every response, refusals included, carries the same headers, so the content policy
            // applies to each resource.
            return new WebResourceResponse(mime, "utf-8", 200, "OK", headers(), body);
        } catch (Throwable t) {
            return refused();
        }
    }

    private static byte[] readWhole(String path) {
        File file = new File(path);
        long length = file.length();
        // An empty file or one over 8 MiB (1 << 23 = 8,388,608 bytes) is refused, which also keeps
        // the int cast on the next line in range.
        if (length <= 0 || length > (1L << 23)) return null;
        byte[] bytes = new byte[(int) length];
        InputStream input = null;
        try {
            input = new FileInputStream(file);
            int read = 0;
            while (read < bytes.length) {
                int got = input.read(bytes, read, bytes.length - read);
                // A file that shrinks while being read ends early, and a partial document is
                // refused rather than served.
                if (got < 0) return null;
                read += got;
            }
            return bytes;
        } catch (Throwable t) {
            return null;
        } finally {
            if (input != null) {
                try { input.close(); } catch (Throwable ignored) {}
            }
        }
    }

    private static WebResourceResponse refused() {
        return new WebResourceResponse("text/plain", "utf-8", 404,
                "Not Found", headers(), new ByteArrayInputStream(new byte[0]));
    }

    private static Map<String, String> headers() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Security-Policy", policy());
        headers.put("Cross-Origin-Opener-Policy", "same-origin");
        headers.put("Referrer-Policy", "no-referrer");
        headers.put("X-Content-Type-Options", "nosniff");
        return headers;
    }

    /** A string as a JSON literal, for the log messages the page triggers. */
    private static String jsonString(String s) {
        StringBuilder out = new StringBuilder(s.length() + 2).append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Escapes the quote and the backslash so page text cannot end the string literal and
            // inject fields into the event.
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c < 0x20 || c == '\u2028' || c == '\u2029') out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        return out.append('"').toString();
    }

    /**
     * The resolver: the MIME type, a newline and the absolute path of the file at {path} in the root's folder
     * ("app" or "session") of the shows folder. Empty when the path leaves its root, names a folder, or the file
     * does not exist.
     */
    private static String resolve(int root, String path) {
        String shows = ShowVizzFiles.showsFolder(sHost);
        if (shows.isEmpty()) return "";
        try {
            File base = new File(shows, root == kRootApp ? "app" : "session").getCanonicalFile();
            File file = new File(base, path).getCanonicalFile();
            if (!file.getPath().startsWith(base.getPath() + File.separator) || !file.isFile()) return "";
            return mimeOf(file.getName()) + "\n" + file.getPath();
        } catch (IOException e) {
            return "";
        }
    }

    /** The MIME type a file is served with, from its extension. */
    private static String mimeOf(String name) {
        int dot = name.lastIndexOf('.');
        switch (dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT)) {
            case "html": case "htm": return "text/html";
            case "js": case "mjs": return "text/javascript";
            case "css": return "text/css";
            case "json": return "application/json";
            case "svg": return "image/svg+xml";
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            case "gif": return "image/gif";
            case "webp": return "image/webp";
            case "woff": return "font/woff";
            case "woff2": return "font/woff2";
            case "ttf": return "font/ttf";
            case "otf": return "font/otf";
            case "mp3": return "audio/mpeg";
            case "wav": return "audio/wav";
            case "ogg": return "audio/ogg";
            case "m4a": return "audio/mp4";
            case "mp4": return "video/mp4";
            case "webm": return "video/webm";
            case "wasm": return "application/wasm";
            default: return "application/octet-stream";
        }
    }

    /**
     * The HTML with {beforeScript} put in as an inline script before any of the page's own script runs: right after
     * the {@code <head>} tag where there is one, else at the very start. The page's own bytes are kept as they are.
     */
    private static byte[] splice(byte[] html, String beforeScript) {
        if (beforeScript == null || beforeScript.isEmpty()) return html;
        Matcher head = kHead.matcher(new String(html, StandardCharsets.ISO_8859_1));
        int at = head.find() ? head.end() : 0;
        byte[] script = ("<script>" + beforeScript + "</script>").getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream(html.length + script.length);
        out.write(html, 0, at);
        out.write(script, 0, script.length);
        out.write(html, at, html.length - at);
        return out.toByteArray();
    }

    /**
     * The Content-Security-Policy of every answer: content only from stage-asset:, inline script (the preamble) and
     * style, data: and blob: for images, media and fonts, nothing from the network.
     */
    private static String policy() {
        return "default-src stage-asset:; script-src stage-asset: 'unsafe-inline'; "
                + "style-src stage-asset: 'unsafe-inline'; img-src stage-asset: data: blob:; "
                + "media-src stage-asset: data: blob:; font-src stage-asset: data: blob:";
    }
}
