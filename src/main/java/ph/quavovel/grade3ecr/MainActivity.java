/*
 * Hosts the app's web interface in a single WebView that serves only the bundled assets and
 * exposes a native bridge to the page. The page calls AppNative.request with a numeric id, an
 * action name and a JSON body; the call is validated, run on one background thread, sent through
 * operation to license, snapshot, update, save or export code, and the JSON result is returned on
 * the UI thread through window.__grade3NativeReceive. Class snapshots are kept in internal storage
 * as a rolling latest.json plus timestamped archives. User files go to a Downloads subfolder on
 * API 29 and later, and to an app-specific Documents/Exports folder on older releases.
 */
package ph.quavovel.grade3ecr;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.webkit.WebViewAssetLoader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class MainActivity extends Activity {
    private static final String SAFE_ORIGIN = "https://appassets.androidplatform.net", APP_START = SAFE_ORIGIN + "/assets/index.html";
    private static final String PRODUCTS_URL = "https://vendor-site.example/products/";
    /**
     * Request code that ties the picker started in onShowFileChooser to its handling in
     * onActivityResult.
     */
    private static final int PICK_FILE = 4351;
    /**
     * pendingFiles holds at most one file-chooser callback, and the code answers each one exactly
     * once.
     */
    private WebView webView; private LicenseManager licenses; private ValueCallback<Uri[]> pendingFiles;
    /**
     * A single thread runs bridge jobs one at a time in submission order, so snapshot writes and
     * exports never overlap.
     */
    private final ExecutorService jobs = Executors.newSingleThreadExecutor();

    @Override public void onCreate(Bundle b) {
        super.onCreate(b); licenses=new LicenseManager(this); WebView.setWebContentsDebuggingEnabled(false);
        webView=new WebView(this); setContentView(webView); WebSettings s=webView.getSettings();
        s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true); s.setAllowFileAccess(false); s.setAllowContentAccess(true);
        s.setAllowFileAccessFromFileURLs(false); s.setAllowUniversalAccessFromFileURLs(false); s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setSupportZoom(false); s.setBuiltInZoomControls(false); s.setJavaScriptCanOpenWindowsAutomatically(false); s.setMediaPlaybackRequiresUserGesture(true);
        // The bridge is registered before loadUrl, so the first page load can already call
        // AppNative.
        webView.addJavascriptInterface(new AppBridge(),"AppNative");
        // Maps /assets/ under the safe origin to the APK assets, so APP_START resolves to
        // assets/index.html.
        WebViewAssetLoader loader=new WebViewAssetLoader.Builder().addPathHandler("/assets/",new WebViewAssetLoader.AssetsPathHandler(this)).build();
        // Only the bundled asset origin is served or navigable; everything else gets an empty response.
        webView.setWebViewClient(new WebViewClient(){
            @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r){
                Uri u=r.getUrl(); if(!SAFE_ORIGIN.equals(u.getScheme()+"://"+u.getAuthority()))return new WebResourceResponse("text/plain","UTF-8",new ByteArrayInputStream(new byte[0])); return loader.shouldInterceptRequest(u);}
            // Returning true cancels any navigation off the safe origin, and no other app is
            // opened for it.
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r){Uri u=r.getUrl();return !SAFE_ORIGIN.equals(u.getScheme()+"://"+u.getAuthority());}});
        webView.setWebChromeClient(new WebChromeClient(){@Override public boolean onShowFileChooser(WebView v,ValueCallback<Uri[]> f,FileChooserParams p){
            // An earlier chooser still waiting is answered with null first. If the picker cannot
            // start, the callback is cleared and false is returned.
            if(pendingFiles!=null)pendingFiles.onReceiveValue(null); pendingFiles=f; try{Intent i=new Intent(Intent.ACTION_OPEN_DOCUMENT);i.addCategory(Intent.CATEGORY_OPENABLE);i.setType("*/*");startActivityForResult(i,PICK_FILE);return true;}catch(Exception e){pendingFiles=null;Toast.makeText(MainActivity.this,"Cannot open document picker",Toast.LENGTH_LONG).show();return false;}}});
        webView.loadUrl(APP_START);
    }
    /**
     * Only a single picked document is passed back. A cancel or an empty result sends null, which
     * lets the page's file input reset.
     */
    @Override protected void onActivityResult(int code,int result,Intent data){super.onActivityResult(code,result,data); if(code==PICK_FILE){Uri[] u=result==RESULT_OK&&data!=null&&data.getData()!=null?new Uri[]{data.getData()}:null; if(pendingFiles!=null){pendingFiles.onReceiveValue(u);pendingFiles=null;}}}
    /**
     * Both arguments are quoted as JS strings, so id "17" with body {"saved":true} runs
     * window.__grade3NativeReceive("17","{\"saved\":true}") and the page must parse the body.
     * evaluateJavascript is called on the UI thread.
     */
    private void result(String id,JSONObject body){if(isFinishing()||webView==null)return;runOnUiThread(()->{if(webView!=null)webView.evaluateJavascript("window.__grade3NativeReceive("+JSONObject.quote(id)+","+JSONObject.quote(body.toString())+")",null);});}
    /**
     * pct is inserted as a bare number, and the id and status are quoted strings.
     */
    private void exportProgress(String id,int pct,String status){if(isFinishing()||webView==null)return;runOnUiThread(()->{if(webView!=null)webView.evaluateJavascript("window.__grade3ExportProgress("+JSONObject.quote(id)+","+pct+","+JSONObject.quote(status)+")",null);});}
    /**
     * Replaces \ / : * ? " < > | with underscores and truncates to 130 characters. For example,
     * "a/b:c.json" becomes "a_b_c.json". A null or empty name falls back to the default backup
     * name.
     */
    private static String safeFile(String n){n=n==null?"Grade3_Backup.json":n.replaceAll("[\\\\/:*?\"<>|]","_");if(n.length()>130)n=n.substring(0,130);return n.isEmpty()?"Grade3_Backup.json":n;}
    /**
     * On API 29 and later the entry is inserted with IS_PENDING=1 and cleared to 0 only after a
     * full write, and the row is deleted on any failure. Older releases write and fsync a file in
     * app-specific storage. Empty data is rejected before anything is created.
     */
    private void save(byte[] data,String name,String mime)throws Exception{if(data.length==0)throw new IOException("Empty file");name=safeFile(name); if(Build.VERSION.SDK_INT>=29){ContentResolver r=getContentResolver();ContentValues v=new ContentValues();v.put(MediaStore.MediaColumns.DISPLAY_NAME,name);v.put(MediaStore.MediaColumns.MIME_TYPE,mime==null||mime.isEmpty()?"application/octet-stream":mime);v.put(MediaStore.MediaColumns.RELATIVE_PATH,Environment.DIRECTORY_DOWNLOADS+"/Grade 3 E-Class Record");v.put(MediaStore.MediaColumns.IS_PENDING,1);Uri u=r.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI,v);if(u==null)throw new IOException("Android Downloads unavailable");try{try(OutputStream o=r.openOutputStream(u)){if(o==null)throw new IOException("Cannot open Downloads");o.write(data);o.flush();}v.clear();v.put(MediaStore.MediaColumns.IS_PENDING,0);r.update(u,v,null,null);}catch(Exception e){r.delete(u,null,null);throw e;}}
        else{File d=new File(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS),"Exports");if(!d.exists()&&!d.mkdirs())throw new IOException("Could not create app exports folder");File f=new File(d,name);try(FileOutputStream o=new FileOutputStream(f)){o.write(data);o.getFD().sync();}}}
    /**
     * Streams the file in 64 KiB chunks using the same pending/commit/delete steps as save. The
     * mime type is stored as given.
     */
    private void saveFile(File source,String name,String mime)throws Exception{name=safeFile(name); if(!source.isFile())throw new IOException("Verified file missing"); if(Build.VERSION.SDK_INT>=29){ContentResolver r=getContentResolver();ContentValues v=new ContentValues();v.put(MediaStore.MediaColumns.DISPLAY_NAME,name);v.put(MediaStore.MediaColumns.MIME_TYPE,mime);v.put(MediaStore.MediaColumns.RELATIVE_PATH,Environment.DIRECTORY_DOWNLOADS+"/Grade 3 E-Class Record");v.put(MediaStore.MediaColumns.IS_PENDING,1);Uri u=r.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI,v);if(u==null)throw new IOException("Android Downloads unavailable");try{try(InputStream in=new FileInputStream(source);OutputStream out=r.openOutputStream(u)){if(out==null)throw new IOException("Downloads storage unavailable");byte[] b=new byte[65536];int n;while((n=in.read(b))!=-1)out.write(b,0,n);out.flush();}v.clear();v.put(MediaStore.MediaColumns.IS_PENDING,0);r.update(u,v,null,null);}catch(Exception e){r.delete(u,null,null);throw e;}}
        else{File d=new File(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS),"Exports");if(!d.exists()&&!d.mkdirs())throw new IOException("Cannot create export folder");try(InputStream in=new FileInputStream(source);OutputStream out=new FileOutputStream(new File(d,name))){byte[] b=new byte[65536];int n;while((n=in.read(b))!=-1)out.write(b,0,n);}}}
    private File archiveDir(){File d=new File(getFilesDir(),"Grade3-Backups");if(!d.exists())d.mkdirs();return d;}
    /**
     * The size is checked before reading and again while reading, so a file that grows after the
     * length check still stops at max bytes.
     */
    private static byte[] read(File f,int max)throws Exception{if(f.length()>max)throw new IOException("Backup too large");ByteArrayOutputStream o=new ByteArrayOutputStream();byte[] b=new byte[8192];int n;try(FileInputStream i=new FileInputStream(f)){while((n=i.read(b))!=-1){o.write(b,0,n);if(o.size()>max)throw new IOException("Backup too large");}}return o.toByteArray();}
    // Writes to a sibling temp file first, then renames it over the target, which replaces the prior snapshot in one step.
    private static void atomic(File target,byte[] data)throws Exception{File tmp=new File(target.getParentFile(),target.getName()+".writing");try(FileOutputStream o=new FileOutputStream(tmp)){o.write(data);o.getFD().sync();}if(!tmp.renameTo(target))throw new IOException("Could not commit snapshot");}
    /**
     * The 12 MiB cap counts string characters. Only the presence of the five top-level keys is
     * checked, not their types.
     */
    private static void checkBackup(String n)throws Exception{if(n==null||n.length()>12*1024*1024)throw new IOException("Invalid or oversized class data");JSONObject b=new JSONObject(n);if(!b.has("students")||!b.has("scores")||!b.has("hps")||!b.has("school")||!b.has("attendance"))throw new IOException("Not a Grade 3 class backup");}
    /**
     * Each call overwrites latest.json, which recover reads back.
     */
    private JSONObject persist(String n)throws Exception{checkBackup(n);atomic(new File(archiveDir(),"latest.json"),n.getBytes(StandardCharsets.UTF_8));return new JSONObject().put("saved",true);}
    /**
     * optString returns "" when reason is absent. Missing gives before__1700000000000.json, and
     * "pre import!" becomes before_pre_import__<millis>.json, so archives build up rather than
     * replace each other.
     */
    private JSONObject archive(String n,String reason)throws Exception{checkBackup(n);String safe=(reason==null?"archive":reason).replaceAll("[^a-zA-Z0-9_-]","_");atomic(new File(archiveDir(),"before_"+safe+"_"+System.currentTimeMillis()+".json"),n.getBytes(StandardCharsets.UTF_8));return new JSONObject().put("archived",true);}
    /**
     * Reports found=false when no snapshot exists. Otherwise the stored text is validated again
     * and returned as a string in "state".
     */
    private JSONObject recover()throws Exception{File f=new File(archiveDir(),"latest.json");if(!f.exists())return new JSONObject().put("found",false);String n=new String(read(f,12*1024*1024),StandardCharsets.UTF_8);checkBackup(n);return new JSONObject().put("found",true).put("state",n);}
    /**
     * Error text sent to the page is capped at 220 characters, and the class name is used when
     * there is no message.
     */
    private static String message(Exception e){String m=e.getMessage();return m==null?e.getClass().getSimpleName():m.substring(0,Math.min(220,m.length()));}

    /**
     * Input that fails the id (1–12 digits), action (≤40 chars) or body (≤24 Mi chars) checks gets
     * no reply at all. Accepted requests always get one result; an exception becomes {"error":…}.
     * The three license actions also fire __grade3LicenseChanged before the result is sent.
     */
    private class AppBridge { @JavascriptInterface public void request(String id,String action,String body){if(id==null||!id.matches("[0-9]{1,12}")||action==null||action.length()>40||body==null||body.length()>24*1024*1024)return;jobs.submit(()->{JSONObject out=new JSONObject();try{JSONObject p=new JSONObject(body);out=operation(action,p);if(action.equals("licenseStatus")||action.equals("activateLicense")||action.equals("deactivateLicense")){JSONObject status=out;runOnUiThread(()->{if(webView!=null)webView.evaluateJavascript("window.__grade3LicenseChanged("+JSONObject.quote(status.toString())+")",null);});}}catch(Exception e){try{out=new JSONObject().put("error",message(e));}catch(Exception ignored){}}result(id,out);});}}
    private JSONObject operation(String a,JSONObject p)throws Exception{switch(a){case"licenseStatus":return licenses.revalidate();
        // renewLicense nests the revalidate result under "status", while licenseStatus returns it
        // directly.
        case"activateLicense":return licenses.activate(p.getString("key"));case"renewLicense":return new JSONObject().put("status",licenses.revalidate());case"deactivateLicense":return licenses.deactivate();
        case"persistSnapshot":return persist(p.getString("state"));case"archiveSnapshot":return archive(p.getString("state"),p.optString("reason"));case"recoverSnapshot":return recover();
        case"checkUpdate":return Grade3Updater.check(this);
        // Passes saveFile as the sink, so the downloaded update lands in the same Downloads folder
        // as exports.
        case"downloadUpdate":return Grade3Updater.download(this,p.optJSONObject("release"),(f,name,mime)->saveFile(f,name,mime));
        // The browser is launched on the UI thread, and requested=true is returned before the
        // launch outcome is known. Failures only show a toast.
        case"openProductsPage":Intent i=new Intent(Intent.ACTION_VIEW,Uri.parse(PRODUCTS_URL));i.addCategory(Intent.CATEGORY_BROWSABLE);runOnUiThread(()->{try{startActivity(i);}catch(ActivityNotFoundException e){Toast.makeText(this,"No browser installed. Open vendor-site.example/products/ manually.",Toast.LENGTH_LONG).show();}catch(SecurityException e){Toast.makeText(this,"Unable to open browser. Check browser permissions.",Toast.LENGTH_LONG).show();}});return new JSONObject().put("requested",true);
        // Only json/xlsx/csv/txt are accepted, in any case. ".json" counts as a backup and is
        // checked with checkBackup without a license check. For example, "Report.CSV" is accepted
        // but needs export permission.
        case"saveBase64":String name=safeFile(p.getString("name"));boolean backup=name.toLowerCase(Locale.ROOT).endsWith(".json");if(!name.matches("(?i).*\\.(json|xlsx|csv|txt)$"))throw new IOException("Unsupported file type");if(!backup)licenses.mustAllowExport();byte[] data=Base64.decode(p.getString("base64"),Base64.DEFAULT);if(backup)checkBackup(new String(data,StandardCharsets.UTF_8));if(!backup)licenses.mustAllowExport();save(data,name,p.optString("mime","application/octet-stream"));return new JSONObject().put("saved",true).put("bytes",data.length);
        // Export permission is checked before generation and again after the XLSB is built, so a
        // change during a long build still blocks the save. The temporary XLSB is deleted whether
        // or not saving succeeds. jobId tags progress events.
        case"exportOriginal36":licenses.mustAllowExport();String clientName=safeFile(p.getString("fileName"));if(!clientName.toLowerCase(Locale.ROOT).endsWith(".xlsb"))throw new IOException("Original Grade 3 export must be a real XLSB file");String fileJobId=p.optString("jobId","");if(fileJobId.length()>70)throw new IOException("Invalid export request");JSONObject state=p.getJSONObject("state");checkBackup(state.toString());File xlsb=Grade3OriginalReport.export(this,state,(pct,status)->exportProgress(fileJobId,pct,status));try{licenses.mustAllowExport();saveFile(xlsb,clientName,"application/vnd.ms-excel.sheet.binary.macroEnabled.12");return new JSONObject().put("saved",true).put("worksheets",36).put("bytes",xlsb.length()).put("originalLayout",true).put("format","xlsb");}finally{xlsb.delete();}
        default:throw new IOException("Unsupported operation");
    }}
    /**
     * The script clicks the continue button only when the license modal is visible, and its result
     * is discarded. Super is not called, so Back does not close the activity here.
     */
    @Override public void onBackPressed(){if(webView!=null)webView.evaluateJavascript("(function(){if(document.querySelector('#licenseModal:not(.hidden)')){document.querySelector('#continueDemoBtn').click();return true;}return false})()",null);}
    /**
     * shutdownNow interrupts a running job. Once webView is null, result and exportProgress drop
     * any late replies.
     */
    @Override protected void onDestroy(){super.onDestroy();jobs.shutdownNow();if(webView!=null){webView.removeJavascriptInterface("AppNative");webView.destroy();webView=null;}}
}
