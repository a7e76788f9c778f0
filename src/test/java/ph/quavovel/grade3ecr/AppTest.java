package ph.quavovel.grade3ecr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.webkit.ValueCallback;
import android.webkit.WebViewClient;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;

/** Each job through MainActivity's bridge, as the page calls it. */
public class AppTest extends Bridge {
    @Test public void startServesOnlyTheBundledPage() throws Exception {
        // The activity must already have loaded the bundled page and registered AppNative when
        // setup returns.
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
        assertNotNull(shadowOf(web).getJavascriptInterface("AppNative"));
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The intercepted page must equal src/main/assets/index.html byte for byte.
        assertArrayEquals(Files.readAllBytes(new File("src/main/assets/index.html").toPath()),
            client.shouldInterceptRequest(web, get(PAGE)).getData().readAllBytes());
        // One URL differs from PAGE in host and the other only in port, so the filter has to
        // compare both. Each gets an empty body and is kept from navigating.
        for (String other : new String[]{"https://vendor-site.example/assets/index.html", "https://appassets.androidplatform.net:8443/assets/index.html"}) {
            assertEquals(0, client.shouldInterceptRequest(web, get(other)).getData().readAllBytes().length);
            assertTrue(client.shouldOverrideUrlLoading(web, get(other)));
        }
        assertFalse(client.shouldOverrideUrlLoading(web, get(PAGE)));
    }

    @Test public void snapshotsPersistAndRecover() throws Exception {
        // Recovering before anything is persisted reports found false rather than an error.
        assertFalse(call("recoverSnapshot", new JSONObject()).getBoolean("found"));
        assertTrue(call("persistSnapshot", new JSONObject().put("state", state())).getBoolean("saved"));
        JSONObject recovered = call("recoverSnapshot", new JSONObject());
        assertTrue(recovered.getBoolean("found"));
        assertEquals(state(), recovered.getString("state"));
        JSONObject partial = new JSONObject(state());
        // Without attendance the state is refused with an error instead of saved:false.
        partial.remove("attendance");
        assertEquals("Not a Grade 3 class backup", call("persistSnapshot", new JSONObject().put("state", partial.toString())).getString("error"));
    }

    @Test public void archiveWritesBesideLatest() throws Exception {
        call("persistSnapshot", new JSONObject().put("state", state()));
        assertTrue(call("archiveSnapshot", new JSONObject().put("state", state()).put("reason", "import")).getBoolean("archived"));
        String[] names = new File(activity.getFilesDir(), "Grade3-Backups").list();
        // Sorting puts before_import_<digits>.json ahead of latest.json because 'b' sorts before
        // 'l'. The middle of that name comes from the reason "import".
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
        // A name ending in .exe is refused by type, whatever the bytes are.
        assertEquals("Unsupported file type", call("saveBase64", new JSONObject().put("name", "setup.exe").put("base64", "AA==")).getString("error"));
    }

    @Test public void documentPickerHandsThePickToThePage() {
        List<Uri[]> picked = new ArrayList<>();
        ValueCallback<Uri[]> page = picked::add;
        // onShowFileChooser must return true, which tells the WebView the callback will be
        // answered.
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, page, null));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, chooser.getAction());
        Uri backup = Uri.parse("content://documents/backup.json");
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(backup));
        assertArrayEquals(new Uri[]{backup}, picked.get(0));
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, page, null);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        // A cancelled pick still answers the page, with null as the second recorded value.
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
        // With nothing else open, back is handled by scripting a click on the modal's
        // continue-demo button.
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("document.querySelector('#continueDemoBtn').click()"));
        // send is used instead of call because call would assert that an answer arrived. For the
        // id "1x" no script is evaluated at all.
        send("1x", "recoverSnapshot", "{}");
        assertTrue(scripts.isEmpty());
    }

    @Test public void licenceJobsAnswerDemoWhileTheServiceRefuses() throws Exception {
        Process feed = feed();
        try {
            JSONObject status = call("licenseStatus", new JSONObject());
            assertFalse(status.getBoolean("active"));
            assertEquals("demo", status.getString("mode"));
            // The change notice is evaluated before the reply, so it is the first script of this
            // test.
            assertEquals("window.__grade3LicenseChanged(" + JSONObject.quote(status.toString()) + ")", scripts.get(0));
            JSONObject refused = call("activateLicense", new JSONObject().put("key", "G3-TRY-KEY"));
            assertFalse(refused.getBoolean("active"));
            assertEquals("The licence service refused this key.", refused.getString("message"));
            // renewLicense wraps its status under "status", while deactivateLicense returns the
            // status object itself.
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
        // No licence is activated in this test, so both the CSV save and the workbook export hit
        // the gate message.
        assertEquals(needed, call("saveBase64", new JSONObject().put("name", "FILIPINO_T1.csv").put("base64", "YSxi")).getString("error"));
        assertEquals(needed, call("exportOriginal36", new JSONObject().put("fileName", "Grade3.xlsb").put("jobId", "1")
            .put("state", new JSONObject(state()))).getString("error"));
        // downloaded falls back to a bare relative file when nothing matches, and that file does
        // not exist.
        assertFalse(downloaded("FILIPINO_T1.csv").exists());
    }
}
