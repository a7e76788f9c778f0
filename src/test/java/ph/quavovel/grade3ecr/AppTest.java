package ph.quavovel.grade3ecr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Each job through MainActivity's bridge, as the page calls it. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    static final String PAGE = "https://appassets.androidplatform.net/assets/index.html";
    MainActivity activity;
    WebView web;
    final List<String> scripts = new ArrayList<>();
    int ids;

    @Before public void open() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Starts the app-feed.example stand-in as the README does, and waits until it listens. */
    static Process feed(String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList("python3", "stubs/feed.py"));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/feed/feed.log"))).start();
        for (int i = 0; i < 100 && process.isAlive(); i++) {
            try (Socket s = new Socket("127.0.0.1", 443)) { return process; } catch (IOException e) { Thread.sleep(100); }
        }
        process.destroy();
        throw new IOException("The feed stand-in did not start; see target/feed/feed.log");
    }

    static void stop(Process feed) throws Exception { feed.destroy(); feed.waitFor(); }

    /** Calls AppNative.request, waits for the job, runs what it posted and keeps each evaluated script. */
    void send(String id, String action, String body) throws Exception {
        Object bridge = shadowOf(web).getJavascriptInterface("AppNative");
        Method request = bridge.getClass().getMethod("request", String.class, String.class, String.class);
        request.setAccessible(true);
        request.invoke(bridge, id, action, body);
        Field jobs = MainActivity.class.getDeclaredField("jobs");
        jobs.setAccessible(true);
        ((ExecutorService) jobs.get(activity)).submit(() -> {}).get(2, TimeUnit.MINUTES);
        while (!shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            scripts.add(shadowOf(web).getLastEvaluatedJavascript());
        }
    }

    JSONObject call(String action, JSONObject body) throws Exception {
        String id = String.valueOf(++ids), head = "window.__grade3NativeReceive(" + JSONObject.quote(id) + ",";
        send(id, action, body.toString());
        String last = scripts.isEmpty() ? "" : scripts.get(scripts.size() - 1);
        assertTrue(last, last.startsWith(head));
        return new JSONObject((String) new JSONTokener(last.substring(head.length(), last.length() - 1)).nextValue());
    }

    static String state() throws Exception { return ReportTest.classData().toString(); }

    /** The saved download: Robolectric's MediaStore adds a number before the extension. */
    static File downloaded(String name) {
        File[] files = new File(Environment.getExternalStorageDirectory(), "Download/Grade 3 E-Class Record").listFiles(
            (dir, file) -> file.startsWith(name.substring(0, name.lastIndexOf('.'))) && file.endsWith(name.substring(name.lastIndexOf('.'))));
        return files == null || files.length != 1 ? new File(name) : files[0];
    }

    static WebResourceRequest get(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
        };
    }

    @Test public void startServesOnlyTheBundledPage() throws Exception {
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
        assertNotNull(shadowOf(web).getJavascriptInterface("AppNative"));
        android.webkit.WebViewClient client = shadowOf(web).getWebViewClient();
        assertArrayEquals(Files.readAllBytes(new File("src/main/assets/index.html").toPath()),
            client.shouldInterceptRequest(web, get(PAGE)).getData().readAllBytes());
        for (String other : new String[]{"https://vendor-site.example/assets/index.html", "https://appassets.androidplatform.net:8443/assets/index.html"}) {
            assertEquals(0, client.shouldInterceptRequest(web, get(other)).getData().readAllBytes().length);
            assertTrue(client.shouldOverrideUrlLoading(web, get(other)));
        }
        assertFalse(client.shouldOverrideUrlLoading(web, get(PAGE)));
    }

    @Test public void snapshotsPersistAndRecover() throws Exception {
        assertFalse(call("recoverSnapshot", new JSONObject()).getBoolean("found"));
        assertTrue(call("persistSnapshot", new JSONObject().put("state", state())).getBoolean("saved"));
        JSONObject recovered = call("recoverSnapshot", new JSONObject());
        assertTrue(recovered.getBoolean("found"));
        assertEquals(state(), recovered.getString("state"));
        JSONObject partial = new JSONObject(state());
        partial.remove("attendance");
        assertEquals("Not a Grade 3 class backup", call("persistSnapshot", new JSONObject().put("state", partial.toString())).getString("error"));
    }

    @Test public void archiveWritesBesideLatest() throws Exception {
        call("persistSnapshot", new JSONObject().put("state", state()));
        assertTrue(call("archiveSnapshot", new JSONObject().put("state", state()).put("reason", "import")).getBoolean("archived"));
        String[] names = new File(activity.getFilesDir(), "Grade3-Backups").list();
        Arrays.sort(names);
        assertEquals(2, names.length);
        assertTrue(names[0], names[0].matches("before_import_[0-9]+\\.json"));
        assertEquals("latest.json", names[1]);
    }

    @Test public void backupSavesToDownloadsWithoutLicence() throws Exception {
        byte[] backup = state().getBytes(StandardCharsets.UTF_8);
        JSONObject saved = call("saveBase64", new JSONObject().put("name", "Grade3_Backup.json").put("mime", "application/json")
            .put("base64", Base64.encodeToString(backup, Base64.NO_WRAP)));
        assertTrue(saved.toString(), saved.getBoolean("saved"));
        assertArrayEquals(backup, Files.readAllBytes(downloaded("Grade3_Backup.json").toPath()));
        assertEquals("Unsupported file type", call("saveBase64", new JSONObject().put("name", "setup.exe").put("base64", "AA==")).getString("error"));
    }

    @Test public void documentPickerHandsThePickToThePage() {
        List<Uri[]> picked = new ArrayList<>();
        ValueCallback<Uri[]> page = picked::add;
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, page, null));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, chooser.getAction());
        Uri backup = Uri.parse("content://documents/backup.json");
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(backup));
        assertArrayEquals(new Uri[]{backup}, picked.get(0));
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, page, null);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertNull(picked.get(1));
    }

    @Test public void productsPageOpensInTheBrowser() throws Exception {
        assertTrue(call("openProductsPage", new JSONObject()).getBoolean("requested"));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://vendor-site.example/products/", browser.getDataString());
    }

    @Test public void backClosesTheLicenceModalAndMalformedIdsGetNoAnswer() throws Exception {
        activity.onBackPressed();
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("document.querySelector('#continueDemoBtn').click()"));
        send("1x", "recoverSnapshot", "{}");
        assertTrue(scripts.isEmpty());
    }

    @Test public void licenceJobsAnswerDemoWhileTheServiceRefuses() throws Exception {
        Process feed = feed();
        try {
            JSONObject status = call("licenseStatus", new JSONObject());
            assertFalse(status.getBoolean("active"));
            assertEquals("demo", status.getString("mode"));
            assertEquals("window.__grade3LicenseChanged(" + JSONObject.quote(status.toString()) + ")", scripts.get(0));
            JSONObject refused = call("activateLicense", new JSONObject().put("key", "G3-TRY-KEY"));
            assertFalse(refused.getBoolean("active"));
            assertEquals("The licence service refused this key.", refused.getString("message"));
            assertEquals("demo", call("renewLicense", new JSONObject()).getJSONObject("status").getString("mode"));
            assertEquals("demo", call("deactivateLicense", new JSONObject()).getString("mode"));
        } finally {
            stop(feed);
        }
        // No stand-in runs now, so an answer other than the key error would show that the service was asked.
        assertEquals("Enter a licence key", call("activateLicense", new JSONObject().put("key", " ")).getString("error"));
    }

    @Test public void exportsNeedALicence() throws Exception {
        String needed = "An active licence is needed to export";
        assertEquals(needed, call("saveBase64", new JSONObject().put("name", "FILIPINO_T1.csv").put("base64", "YSxi")).getString("error"));
        assertEquals(needed, call("exportOriginal36", new JSONObject().put("fileName", "Grade3.xlsb").put("jobId", "1")
            .put("state", new JSONObject(state()))).getString("error"));
        assertFalse(downloaded("FILIPINO_T1.csv").exists());
    }
}
