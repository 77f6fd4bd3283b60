package pl.wellenor.ochrona;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * What Robolectric's package manager can't do for the update checks, so that they run for real:
 * the APK signature verifier reads the file through a channel (the JVM refuses its memory-mapped
 * buffers), SigningInfo reports the signers that the verifier found, and hasSigningCertificate
 * compares with the installed app's signatures that a test gives through ShadowPackageManager.
 */
final class ApkShadows {
    private ApkShadows() {}

    @Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
    public static class FileData {
        private FileDescriptor fd;
        private long position, size;

        @Implementation protected void __constructor__(FileDescriptor fd, long position, long size) { this.fd = fd; this.position = position; this.size = size; }

        @Implementation protected long size() { return size; }

        @Implementation protected void feedIntoDataDigester(@org.robolectric.annotation.ClassName("android.util.apk.DataDigester") Object digester, long offset, int length) throws Exception {
            ByteBuffer chunk = ByteBuffer.allocate(length);
            FileInputStream in = new FileInputStream(fd);
            while (chunk.hasRemaining() && in.getChannel().read(chunk, position + offset + chunk.position()) > 0) { }
            chunk.flip();
            Method consume = Class.forName("android.util.apk.DataDigester").getMethod("consume", ByteBuffer.class);
            consume.setAccessible(true);
            consume.invoke(digester, chunk);
        }
    }

    /** Robolectric's SigningInfo keeps its own signers; this one answers with those that the parser verified. */
    @Implements(value = SigningInfo.class, isInAndroidSdk = false)
    public static class Signers {
        @RealObject private SigningInfo real;

        @Implementation protected Signature[] getApkContentsSigners() throws Exception {
            Field details = SigningInfo.class.getDeclaredField("mSigningDetails");
            details.setAccessible(true);
            Object verified = details.get(real);
            return (Signature[]) verified.getClass().getMethod("getSignatures").invoke(verified);
        }
    }

    @Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
    public static class Signing extends ShadowApplicationPackageManager {
        @Implementation protected boolean hasSigningCertificate(String packageName, byte[] certificate, int type) throws Exception {
            PackageInfo installed = RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            if (installed.signatures != null) for (Signature s : installed.signatures) if (Arrays.equals(s.toByteArray(), certificate)) return true;
            return false;
        }
    }
}
