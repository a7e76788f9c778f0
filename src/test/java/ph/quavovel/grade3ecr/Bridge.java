package ph.quavovel.grade3ecr;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** MainActivity started in Robolectric, and its bridge called as the page calls it. */
@RunWith(RobolectricTestRunner.class)
public abstract class Bridge {
    static final String PAGE = "https://appassets.androidplatform.net/assets/index.html";
    MainActivity activity;
    WebView web;
    /**
     * Collects scripts across every send in one test and is never cleared, so index 0 is the first
     * script of the test.
     */
    final List<String> scripts = new ArrayList<>();
    /**
     * Pre-incremented in call, so the first request id is "1".
     */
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
        // Up to 100 tries 100 ms apart, about ten seconds, to connect to port 443. It stops trying
        // as soon as the process has exited.
        for (int i = 0; i < 100 && process.isAlive(); i++) {
            try (Socket s = new Socket("127.0.0.1", 443)) { return process; } catch (IOException e) { Thread.sleep(100); }
        }
        process.destroy();
        throw new IOException("The feed stand-in did not start; see target/feed/feed.log");
    }

    /**
     * waitFor returns only once the process has ended.
     */
    static void stop(Process feed) throws Exception { feed.destroy(); feed.waitFor(); }

    /** Calls AppNative.request, waits for the job, runs what it posted and keeps each evaluated script. */
    void send(String id, String action, String body) throws Exception {
        Object bridge = shadowOf(web).getJavascriptInterface("AppNative");
        Method request = bridge.getClass().getMethod("request", String.class, String.class, String.class);
        // setAccessible lets the reflective call through even when the bridge's class is not
        // public.
        request.setAccessible(true);
        request.invoke(bridge, id, action, body);
        Field jobs = MainActivity.class.getDeclaredField("jobs");
        jobs.setAccessible(true);
        ((ExecutorService) jobs.get(activity)).submit(() -> {}).get(2, TimeUnit.MINUTES);
        while (!shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            // If a task evaluated nothing, the previous script is recorded again.
            scripts.add(shadowOf(web).getLastEvaluatedJavascript());
        }
    }

    JSONObject call(String action, JSONObject body) throws Exception {
        // For id 3 the reply must start with window.__grade3NativeReceive("3",.
        String id = String.valueOf(++ids), head = "window.__grade3NativeReceive(" + JSONObject.quote(id) + ",";
        send(id, action, body.toString());
        String last = scripts.isEmpty() ? "" : scripts.get(scripts.size() - 1);
        assertTrue(last, last.startsWith(head));
        // The reply's argument is a JSON string literal. Dropping the final ")" and reading it
        // with JSONTokener gives the inner text, which is then parsed as an object, for example
        // "{\"found\":false}" becomes {"found":false}.
        return new JSONObject((String) new JSONTokener(last.substring(head.length(), last.length() - 1)).nextValue());
    }

    static String state() throws Exception { return ReportTest.classData().toString(); }

    /** The saved download: Robolectric's MediaStore adds a number before the extension. */
    static File downloaded(String name) {
        // Matches by the part before the last dot and by the extension. For Grade3_Backup.json any
        // name starting Grade3_Backup and ending .json is accepted.
        File[] files = new File(Environment.getExternalStorageDirectory(), "Download/Grade 3 E-Class Record").listFiles(
            (dir, file) -> file.startsWith(name.substring(0, name.lastIndexOf('.'))) && file.endsWith(name.substring(name.lastIndexOf('.'))));
        // No match or several matches both yield a bare relative File, which callers treat as not
        // downloaded.
        return files == null || files.length != 1 ? new File(name) : files[0];
    }

    static WebResourceRequest get(String url) {
        // A main-frame GET with no headers, enough for the client's URL checks.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }
}
