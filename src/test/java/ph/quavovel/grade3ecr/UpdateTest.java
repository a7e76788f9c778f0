package ph.quavovel.grade3ecr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.Signature;
import android.content.pm.SigningDetails;
import android.content.pm.SigningInfo;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.security.MessageDigest;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** checkUpdate and downloadUpdate against the feed stand-in serving target/feed/update.apk (stubs/prepare.sh). */
@Config(shadows = {UpdateTest.FileReadDataSource.class, UpdateTest.RealSigningInfo.class})
public class UpdateTest extends Bridge {
    // Relative to the test's working directory.
    static final File APK = new File("target/feed/update.apk");

    /** Feeds the APK signature digest from plain file reads: the mapped-buffer path fails on the JDK. */
    @Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
    public static class FileReadDataSource {
        @RealObject Object real;

        @Implementation protected void feedIntoDataDigester(@org.robolectric.annotation.ClassName("android.util.apk.DataDigester") Object digester,
                                                            long offset, int size) throws Exception {
            FileDescriptor fd = ReflectionHelpers.getField(real, "mFd");
            // The chunk starts at the source's own file position plus the requested offset.
            long start = ReflectionHelpers.<Long>getField(real, "mFilePosition") + offset;
            ByteBuffer bytes = ByteBuffer.allocate(size);
            FileChannel channel = new FileInputStream(fd).getChannel();
            // Positional reads repeat until the buffer is full or a read returns 0 or -1; a short
            // file leaves the buffer partly filled.
            while (bytes.hasRemaining() && channel.read(bytes, start + bytes.position()) > 0) { }
            // flip limits the buffer to the bytes read and rewinds it, so consume sees exactly
            // them.
            bytes.flip();
            ReflectionHelpers.callInstanceMethod(digester, "consume", ClassParameter.from(ByteBuffer.class, bytes));
        }
    }

    /** Lets the real SigningInfo run, so that the archive's certificates read by PackageManager are kept. */
    @Implements(SigningInfo.class)
    public static class RealSigningInfo { }

    /** The device's state: the installed app is signed with the key that signed the update. */
    @Before public void signInstalledApp() throws Exception {
        Signature certificate = new Signature(Files.readAllBytes(new File("target/feed/update.der").toPath()));
        // The stored SigningInfo replaces whatever the shadow package info held.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signingInfo =
            new SigningInfo(new SigningDetails(new Signature[]{certificate}, SigningDetails.SignatureSchemeVersion.SIGNING_BLOCK_V2));
    }

    static String sha256(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        // b & 255 maps signed bytes to 0–255, so -1 prints as ff. Each byte gives two lowercase
        // hex digits.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b & 255));
        return hex.toString();
    }

    @Test public void checkThenDownloadTheVerifiedUpdate() throws Exception {
        byte[] apk = Files.readAllBytes(APK.toPath());
        // Version code 2 counts as newer here, while code 1 in the next test does not.
        Process feed = feed(APK.getPath(), "2", "1.0.1");
        try {
            JSONObject check = call("checkUpdate", new JSONObject());
            assertTrue(check.toString(), check.getBoolean("available"));
            JSONObject release = check.getJSONObject("release");
            assertEquals(2, release.getInt("versionCode"));
            assertEquals(sha256(apk), release.getString("sha256"));
            assertEquals(apk.length, release.getLong("bytes"));
            JSONObject done = call("downloadUpdate", new JSONObject().put("release", release));
            assertTrue(done.toString(), done.getBoolean("downloaded") && done.getBoolean("verified"));
            // The saved file name carries the feed's version name, 1.0.1.
            assertArrayEquals(apk, Files.readAllBytes(downloaded("Grade3_EClass_Record_Android_v1.0.1_Verified.apk").toPath()));
            // The digest of one zero byte differs from the APK's, so the release no longer matches
            // the feed and the download is refused.
            release.put("sha256", sha256(new byte[1]));
            assertEquals("Update changed; check for updates again before downloading",
                call("downloadUpdate", new JSONObject().put("release", release)).getString("error"));
        } finally {
            stop(feed);
        }
    }

    @Test public void noUpdateWhenTheFeedIsNotNewer() throws Exception {
        Process feed = feed(APK.getPath(), "1", "1.0.0");
        try {
            assertFalse(call("checkUpdate", new JSONObject()).getBoolean("available"));
        } finally {
            stop(feed);
        }
    }
}
