/*
 * Exercises the Essentials plugin's file calls (pick, upload, download, cancel, open and delete)
 * against a local HTTP server and files in the activity's cache directory. startServer binds a
 * free loopback port before each test, and url builds addresses from that port. The release latch
 * holds /slow.bin and /upload?slow in mid-transfer so a test can cancel while a transfer is still
 * open. stopServer counts the latch down so no handler thread stays blocked after the test. Upload
 * bodies collect in uploaded for the multipart assertions.
 */
package com.sytebex.plugins.essentials;

import static com.sytebex.app.WebPage.rejected;
import static com.sytebex.app.WebPage.resolved;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class FilesTest extends EssentialsTestSupport {
    private static final String FILE = "SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.FILE.";
    private static final String REPORT = "quarterly numbers";

    private HttpServer server;
    /**
     * JUnit makes a new instance for each test, so each test gets its own latch. One countDown
     * frees every waiting handler, and the latch stays open after that.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Holds the bodies of every upload in the test, one after another.
     */
    private final ByteArrayOutputStream uploaded = new ByteArrayOutputStream();

    /**
     * /report.txt is a text file; /slow.bin sends half its bytes, then the rest once released;
     * /upload keeps the request body and answers "stored" (with ?slow, once released); else 404.
     */
    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, and backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Try-with-resources closes the exchange, which ends the response even when a handler
            // throws.
            try (HttpExchange e = exchange) {
                switch (e.getRequestURI().getPath()) {
                    case "/report.txt":
                        e.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
                        send(e, 200, REPORT.getBytes(StandardCharsets.UTF_8));
                        break;
                    case "/slow.bin":
                        // Declares 2048 bytes but flushes only 1024 before waiting. The client
                        // sees progress while the download stays open.
                        e.sendResponseHeaders(200, 2048);
                        e.getResponseBody().write(new byte[1024]);
                        e.getResponseBody().flush();
                        release.await();
                        e.getResponseBody().write(new byte[1024]);
                        break;
                    case "/upload":
                        // The whole body is read before the slow wait, so the upload has sent
                        // every byte by the time the response is held back.
                        e.getRequestBody().transferTo(uploaded);
                        if ("slow".equals(e.getRequestURI().getQuery())) {
                            release.await();
                        }
                        send(e, 200, "stored".getBytes(StandardCharsets.UTF_8));
                        break;
                    default:
                        send(e, 404, new byte[0]);
                }
            } catch (InterruptedException | IOException ignored) {
                // The client went away.
            }
        });
        // A cached pool gives each request its own thread, so a request held on the latch does not
        // block other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    @After
    public void stopServer() {
        // The latch is released before stop, so handlers blocked on it finish. stop(0) does not
        // wait for open exchanges.
        release.countDown();
        server.stop(0);
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        // For sendResponseHeaders, -1 means no body and 0 would mean chunked, so an empty body is
        // sent as -1.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private File cacheFile(String name, String text) throws IOException {
        File file = new File(page.activity.getCacheDir(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private Uri providerUri(File file) {
        return FileProvider.getUriForFile(page.activity, "com.sytebex.app.fileprovider", file);
    }

    private void textIsAKnownType() {
        // Registers txt so that lookups by extension answer text/plain. The tests that assert that
        // type call this first.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain");
    }

    @Test
    public void pickFileAnswersThePickedDocumentOrItsDismissal() throws Exception {
        start();
        textIsAKnownType();
        Uri notes = providerUri(cacheFile("notes.txt", "pick me"));
        // post is used instead of ok because the answer only comes after the picker returns a
        // result.
        String id = page.post("Essentials", "pickFile", null);
        // Waits until the plugin has started the picker, before the test answers it.
        await(() -> shadowOf(page.activity).peekNextStartedActivityForResult() != null);
        Intent picker = shadowOf(page.activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        shadowOf(page.activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(notes));
        JSONObject picked = resolved(page.answer(id));
        assertEquals(notes.toString(), picked.getString("uri"));
        assertEquals("notes.txt", picked.getString("name"));
        // 7 is the byte length of "pick me".
        assertEquals(7, picked.getLong("size"));
        assertEquals("text/plain", picked.getString("mimeType"));

        id = page.post("Essentials", "pickFile", null);
        await(() -> shadowOf(page.activity).peekNextStartedActivityForResult() != null);
        // A cancelled picker with no data must reject with pick_cancelled.
        shadowOf(page.activity).receiveResult(shadowOf(page.activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(FILE + "pick_cancelled", rejected(page.answer(id)));
    }

    @Test
    public void uploadFileSendsTheFileAsAMultipartForm() throws Exception {
        start();
        File notes = cacheFile("notes.txt", "upload me");
        String progress = page.listen("Essentials", "uploadProgress");
        // The content:// URI that pickFile answers for a picked document.
        JSONObject answer = ok("uploadFile", "url", url("/upload"), "uri", providerUri(notes).toString());
        assertEquals(200, answer.getInt("status"));
        assertEquals("stored", answer.getString("response"));
        // The body is decoded as UTF-8 text so the multipart headers and content can be searched.
        String body = uploaded.toString(StandardCharsets.UTF_8.name());
        assertTrue(body, body.contains("name=\"file\"; filename=\"notes.txt\""));
        // The file's content sits between the part's blank line and the next boundary.
        assertTrue(body, body.contains("\r\n\r\nupload me\r\n--"));
        // 9 is the byte length of "upload me", the whole file.
        assertEquals(9, resolved(page.answer(progress)).getLong("loaded"));
    }

    @Test
    public void downloadFileIntoTheCacheReportsProgressAndWhereItIs() throws Exception {
        start();
        String progress = page.listen("Essentials", "downloadProgress");
        // useCache puts the file in the cache directory, and the answer is a file URI whose path
        // is that file.
        JSONObject saved = ok("downloadFile", "url", url("/report.txt"), "useCache", true);
        File file = new File(Uri.parse(saved.getString("uri")).getPath());
        assertEquals(new File(page.activity.getCacheDir(), "report.txt"), file);
        assertEquals(REPORT, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // The server's Content-Type carries a charset parameter, but the answer keeps only the
        // bare type.
        assertEquals("text/plain", saved.getString("mimeType"));
        JSONObject event = resolved(page.answer(progress));
        assertEquals(REPORT.length(), event.getLong("loaded"));
        // total equals the length because send declares the body length in the response headers.
        assertEquals(REPORT.length(), event.getLong("total"));
    }

    @Test
    public void downloadFileIntoPublicDownloadsGoesThroughMediaStore() throws Exception {
        start();
        ShadowContentResolver resolver = shadowOf(page.activity.getContentResolver());
        ByteArrayOutputStream stored = new ByteArrayOutputStream();
        // The test expects the plugin's MediaStore insert to yield id 1, so the output stream is
        // registered for that URI before the call.
        Uri item = Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/1");
        resolver.registerOutputStream(item, stored);
        JSONObject saved = ok("downloadFile", "url", url("/report.txt"));
        assertEquals(item.toString(), saved.getString("uri"));
        assertEquals(REPORT, stored.toString(StandardCharsets.UTF_8.name()));
        // Without useCache the download goes into MediaStore Downloads; the file name comes from
        // the URL's last path segment.
        assertEquals("report.txt", resolver.getInsertStatements().get(0).getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
    }

    @Test
    public void cancelDownloadStopsItAndIsRemembered() throws Exception {
        start();
        String url = url("/slow.bin");
        String progress = page.listen("Essentials", "downloadProgress");
        // post is used because the download blocks on the latch. Reading the first progress event
        // means the first half has arrived.
        String download = page.post("Essentials", "downloadFile", options("url", url, "useCache", true));
        page.answer(progress);
        assertFalse(ok("isDownloadCancelled", "url", url).getBoolean("isCancelled"));
        ok("cancelDownload", "url", url);
        // The server is released only after the cancel, so the transfer is still open when it is
        // cancelled.
        release.countDown();
        assertEquals(FILE + "download_cancelled", rejected(page.answer(download)));
        assertTrue(ok("isDownloadCancelled", "url", url).getBoolean("isCancelled"));
        // The partly written cache file must be gone after the cancel.
        assertFalse(new File(page.activity.getCacheDir(), "slow.bin").exists());
    }

    @Test
    public void cancelUploadStopsItAndIsRemembered() throws Exception {
        start();
        String url = url("/upload?slow");
        String progress = page.listen("Essentials", "uploadProgress");
        // A plain file path is given as uri here, not a content URI.
        String upload = page.post("Essentials", "uploadFile", options("url", url, "uri", cacheFile("notes.txt", "upload me").getPath()));
        // The first progress event shows the upload has started before it is cancelled.
        page.answer(progress);
        assertFalse(ok("isUploadCancelled", "url", url).getBoolean("isCancelled"));
        ok("cancelUpload", "url", url);
        release.countDown();
        assertEquals(FILE + "upload_cancelled", rejected(page.answer(upload)));
        // The cancel stays on record for the URL after the upload has ended.
        assertTrue(ok("isUploadCancelled", "url", url).getBoolean("isCancelled"));
    }

    @Test
    public void openFileViewsAPathThroughTheFileProvider() throws Exception {
        start();
        textIsAKnownType();
        File notes = cacheFile("notes.txt", "read me");
        ok("openFile", "uri", notes.getAbsolutePath());
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(providerUri(notes), view.getData());
        assertEquals("text/plain", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void deleteFileDeletesAPathOrAProviderUri() throws Exception {
        start();
        File first = cacheFile("first.txt", "1");
        File second = cacheFile("second.txt", "2");
        ok("deleteFile", "uri", first.getAbsolutePath());
        ok("deleteFile", "uri", providerUri(second).toString());
        assertFalse(first.exists());
        assertFalse(second.exists());
    }

    @Test
    public void fileJobsRejectMissingInputsAndFailedTransfers() throws Exception {
        start();
        assertEquals(FILE + "url_required", error("downloadFile", "useCache", true));
        // call is used instead of error so the rejection's data can be read: the HTTP status is
        // kept there.
        JSONObject failed = page.call("Essentials", "downloadFile", options("url", url("/missing"), "useCache", true));
        assertEquals(FILE + "download_failed", rejected(failed));
        assertEquals(404, failed.getJSONObject("error").getJSONObject("data").getInt("status"));
        // Port 1 is expected to refuse the connection, which also rejects as download_failed.
        assertEquals(FILE + "download_failed", error("downloadFile", "url", "http://127.0.0.1:1/closed.txt", "useCache", true));

        String missing = new File(page.activity.getCacheDir(), "missing.txt").getAbsolutePath();
        assertEquals(FILE + "uri_required", error("uploadFile", "url", url("/upload")));
        assertEquals(FILE + "file_not_found", error("uploadFile", "url", url("/upload"), "uri", missing));
        // /nowhere falls to the server's 404 branch, so the upload fails on its response.
        assertEquals(FILE + "upload_failed", error("uploadFile", "url", url("/nowhere"), "uri", cacheFile("a.txt", "a").getPath()));

        assertEquals(FILE + "uri_required", error("openFile"));
        assertEquals(FILE + "file_not_found", error("openFile", "uri", missing));
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With the activity check on and no viewer installed, opening an existing file rejects.
        assertEquals(FILE + "no_app_to_open_file", error("openFile", "uri", cacheFile("b.txt", "b").getPath()));

        assertEquals(FILE + "uri_required", error("deleteFile"));
        // A missing path must reject rather than count as deleted.
        assertEquals(FILE + "file_not_found", error("deleteFile", "uri", missing));
    }
}
