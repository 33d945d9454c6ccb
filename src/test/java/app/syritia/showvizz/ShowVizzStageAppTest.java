package app.syritia.showvizz;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import app.syritia.showvizz.stubs.ExternalDisplay;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * The stage page on the wall's surface, with ShowVizzStageApp attached by ShowVizzActivity. The WebView engine runs
 * no page here, so the tests play its part by calling the page's clients.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowVizzStageAppTest {

    /**
     * The head tag is in capitals with an attribute, to show the preamble still goes right after
     * it.
     */
    private static final String INDEX = "<!doctype html><html><HEAD lang=\"en\"><title>Stage</title></HEAD>"
            + "<body><script src=\"main.js\"></script></body></html>";

    private ShowVizzActivity app;
    private File shows;

    @Before public void wallAndFiles() throws Exception {
        app = Robolectric.buildActivity(ShowVizzActivity.class).setup().get();
        ExternalDisplay.plugIn(1920, 1080);
        ShowVizzDisplays.open();
        // Idling lets the wall's surface arrive, which open hands to the page.
        shadowOf(Looper.getMainLooper()).idle();
        shows = new File(ShowVizzFiles.showsFolder(app));
        write("app/index.html", INDEX);
        write("app/main.js", "stage.on('go', () => {});");
    }

    @After public void takeDown() {
        ShowVizzStageApp.close();
        ShowVizzDisplays.close();
    }

    private void write(String path, String text) throws Exception {
        File file = new File(shows, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(UTF_8));
    }

    private static String open(String preamble) {
        return ShowVizzStageApp.open(ShowVizzDisplays.surface(), 1280, 720, preamble);
    }

    /** The page's WebView, as the latest presentation holds it. */
    private static WebView page() {
        // A presentation is a dialog, and the page's WebView is the first child of its content
        // view.
        return (WebView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
    }

    private static String body(WebResourceResponse response) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = response.getData()) {
            in.transferTo(out);
        }
        return out.toString(UTF_8);
    }

    private static String served(String url) throws Exception {
        WebResourceResponse response = ShowVizzStageApp.serve(Uri.parse(url));
        // The URL is the assertion message, so a failed status names the file.
        assertEquals(url, 200, response.getStatusCode());
        return body(response);
    }

    @Test public void thePageComesUpOnTheWallExchangesEventsAndGoesDown() throws Exception {
        assertEquals("the page is up at 1280 x 720", open("window.preamble = 1;"));
        // Id of the virtual display the page sits on, checked again after close.
        int display = ShowVizzStageApp.virtualDisplayId();
        assertTrue(ShowVizzStageApp.up());
        assertEquals("the page is already up", open(""));
        WebView web = page();
        ShadowWebView engine = shadowOf(web);
        assertEquals("stage-asset://app/index.html", engine.getLastLoadedUrl());
        // Before onPageFinished the report gives display id, engine kind and restart count and
        // says not ready yet.
        assertEquals("the page is up at 1280 x 720 on display " + display + ", android webview, 0 restarts, "
                + "not ready yet", ShowVizzStageApp.report());

        WebResourceResponse index = ShowVizzStageApp.serve(Uri.parse("stage-asset://app/index.html"));
        assertEquals("text/html", index.getMimeType());
        // The served start document gets the preamble as a script element right after the opening
        // head tag, keeping the tag's case and attributes.
        assertEquals(INDEX.replace("<HEAD lang=\"en\">", "<HEAD lang=\"en\"><script>window.preamble = 1;</script>"),
                body(index));
        assertTrue(index.getResponseHeaders().get("Content-Security-Policy").startsWith("default-src stage-asset:;"));
        assertEquals("nosniff", index.getResponseHeaders().get("X-Content-Type-Options"));
        // Readiness follows the page-finished callback, called here by hand.
        engine.getWebViewClient().onPageFinished(web, "stage-asset://app/index.html");
        assertTrue(ShowVizzStageApp.ready());

        ShowVizzStageApp.send("{\"t\":\"go\"}");
        // send evaluates script that hands the message to window.stage.__deliver, with the JSON as
        // the call's argument.
        assertTrue(engine.getLastEvaluatedJavascript().contains("window.stage.__deliver(m)"));
        assertTrue(engine.getLastEvaluatedJavascript().endsWith("({\"t\":\"go\"});"));
        ShowVizzStageApp.Bridge host = (ShowVizzStageApp.Bridge) engine.getJavascriptInterface("__stageHost");
        host.post("{\"t\":\"hello\"}");
        host.post("{\"t\":\"bye\"}");
        // Messages posted through the __stageHost bridge are taken oldest first.
        assertEquals("{\"t\":\"hello\"}", ShowVizzStageApp.take());

        assertEquals("the page is down", ShowVizzStageApp.close());
        // Close drops the still queued bye message, so take returns empty.
        assertEquals("", ShowVizzStageApp.take());
        assertFalse(ShowVizzStageApp.up());
        assertFalse(ShowVizzStageApp.ready());
        assertEquals(-1, ShowVizzStageApp.virtualDisplayId());
        assertTrue(engine.wasDestroyCalled());
        // Close destroys the WebView and releases the virtual display, which the display manager
        // no longer knows.
        assertNull(app.getSystemService(DisplayManager.class).getDisplay(display));
        assertEquals("there was no page to take down", ShowVizzStageApp.close());
    }

    @Test public void filesAreServedWithTheirTypesFromTheirRootsAndAllElseIsRefused() throws Exception {
        write("session/state.json", "{\"cue\":3}");
        write("app/art/logo.PNG", "png");
        write("app/data.bin", "raw");
        write("secret.txt", "secret");
        open("");
        assertEquals("stage.on('go', () => {});", served("stage-asset://app/main.js"));
        assertEquals("text/javascript", ShowVizzStageApp.serve(Uri.parse("stage-asset://app/main.js")).getMimeType());
        assertEquals("{\"cue\":3}", served("stage-asset://session/state.json"));
        // Types follow the extension regardless of case, and an unknown extension gives
        // application/octet-stream.
        assertEquals("image/png", ShowVizzStageApp.serve(Uri.parse("stage-asset://app/art/logo.PNG")).getMimeType());
        assertEquals("application/octet-stream",
                ShowVizzStageApp.serve(Uri.parse("stage-asset://app/data.bin")).getMimeType());
        // With an empty preamble the document comes back unchanged.
        assertEquals(INDEX, served("stage-asset://app/index.html"));

        // Refused alike: a .. step out of a root, even one landing in another served root, a file
        // kept in the other root, a directory, a missing file, an unknown root and a non
        // stage-asset URL.
        for (String url : new String[] { "stage-asset://app/../secret.txt", "stage-asset://session/../app/main.js",
                "stage-asset://app/state.json", "stage-asset://app/art", "stage-asset://app/missing.js",
                "stage-asset://other/index.html", "https://example.com/index.html" }) {
            WebResourceResponse refused = ShowVizzStageApp.serve(Uri.parse(url));
            assertEquals(url, 404, refused.getStatusCode());
            assertEquals(url, "", body(refused));
            // Refusals are 404 with an empty body but still carry the Content-Security-Policy
            // header.
            assertTrue(refused.getResponseHeaders().containsKey("Content-Security-Policy"));
        }
    }

    @Test public void thePreambleGoesRightAfterTheHeadTagElseAtTheStart() throws Exception {
        write("app/bare.html", "<p>bare</p>");
        // <header> starts like <head> but is not taken for it, so the script goes after the later
        // real head tag.
        write("app/header.htm", "<header>top</header><head>");
        open("P();");
        // With no head tag the script goes at the very start.
        assertEquals("<script>P();</script><p>bare</p>", served("stage-asset://app/bare.html"));
        assertEquals("<header>top</header><head><script>P();</script>", served("stage-asset://app/header.htm"));
    }

    @Test public void reloadAndALostRendererLoadTheStartDocumentAgain() {
        open("");
        WebView first = page();
        shadowOf(first).getWebViewClient().onPageFinished(first, "stage-asset://app/index.html");
        // Reload loads the document again, so ready stays false until the next page-finished.
        assertEquals("the page is reloading", ShowVizzStageApp.reload());
        assertFalse(ShowVizzStageApp.ready());
        shadowOf(first).getWebViewClient().onPageFinished(first, "stage-asset://app/index.html");

        // Returning true tells WebView the loss was handled; returning false would have the
        // platform end the app's process.
        assertTrue(shadowOf(first).getWebViewClient().onRenderProcessGone(first, new RenderProcessGoneDetail() {
            @Override public boolean didCrash() { return true; }
            @Override public int rendererPriorityAtExit() { return 0; }
        }));
        assertEquals(1, ShowVizzStageApp.restarts());
        assertFalse(ShowVizzStageApp.ready());
        // The crash is counted, reported through trouble() and queued for the host as a warn log
        // message.
        assertEquals("the page crashed and is restarting", ShowVizzStageApp.trouble());
        assertEquals("{\"t\":\"log\",\"level\":\"warn\",\"text\":\"the page crashed and is restarting\"}",
                ShowVizzStageApp.take());
        WebView second = page();
        assertNotSame(first, second);
        assertTrue(shadowOf(first).wasDestroyCalled());
        // A fresh WebView replaces the destroyed one and loads the start document; the page counts
        // as up while it loads.
        assertEquals("stage-asset://app/index.html", shadowOf(second).getLastLoadedUrl());
        assertTrue(ShowVizzStageApp.up());
        shadowOf(second).getWebViewClient().onPageFinished(second, "stage-asset://app/index.html");
        assertTrue(ShowVizzStageApp.ready());
        // trouble() clears once the new page finishes.
        assertEquals("", ShowVizzStageApp.trouble());
    }

    @Test public void theQueueKeepsTheNewest256AndPermissionsAreRefused() {
        open("");
        ShowVizzStageApp.Bridge host = (ShowVizzStageApp.Bridge) shadowOf(page()).getJavascriptInterface("__stageHost");
        for (int n = 0; n < 300; n++) host.post("{\"n\":" + n + "}");
        // 300 posts into a queue of 256 drop the oldest 44, so the first taken is n 44 and 255
        // more takes empty it.
        assertEquals("{\"n\":44}", ShowVizzStageApp.take());
        for (int n = 45; n < 300; n++) ShowVizzStageApp.take();
        assertEquals("", ShowVizzStageApp.take());

        boolean[] denied = { false };
        shadowOf(page()).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse("stage-asset://app/"); }
            @Override public String[] getResources() { return new String[] { RESOURCE_VIDEO_CAPTURE }; }
            @Override public void grant(String[] resources) { }
            @Override public void deny() { denied[0] = true; }
        });
        // The video capture request is denied and a warn log message is queued, the only one since
        // the queue was just emptied.
        assertTrue(denied[0]);
        assertEquals("{\"t\":\"log\",\"level\":\"warn\",\"text\":\"the page asked for a permission and was refused\"}",
                ShowVizzStageApp.take());
    }

    @Test public void resizeChangesTheSizeOnce() {
        open("");
        // Resizing to the current size does nothing and returns empty; only a real change is
        // reported, and the report then gives the new size.
        assertEquals("", ShowVizzStageApp.resize(1280, 720));
        assertEquals("the page is now 1920 x 1080", ShowVizzStageApp.resize(1920, 1080));
        assertEquals("", ShowVizzStageApp.resize(1920, 1080));
        assertTrue(ShowVizzStageApp.report().startsWith("the page is up at 1920 x 1080"));
    }
}
