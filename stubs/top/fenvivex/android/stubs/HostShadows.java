package top.fenvivex.android.stubs;

import android.content.pm.SigningInfo;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-ins for three gaps of the Robolectric host (listed in robolectric.properties); on a phone
 * Android itself does this work.
 */
public final class HostShadows {
    private HostShadows() {}

    /** Robolectric has no WebView provider, so it has no service worker controller either: this one takes the client and does nothing with it. */
    @Implements(ServiceWorkerController.class)
    public static class ServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    // Gives null, where Android's real controller gives the service workers'
                    // settings object, so any caller receives null here.
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    /**
     * Android's APK signature check maps the file into memory, which fails on the JVM (no access to
     * DirectByteBuffer); this reads the same range with a positional read instead.
     */
    @Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
    public static class MappedFile {
        @RealObject
        private Object real;

        @Implementation
        protected void feedIntoDataDigester(@org.robolectric.annotation.ClassName("android.util.apk.DataDigester") Object digester, long offset, int size) throws Exception {
            FileDescriptor fd = ReflectionHelpers.getField(real, "mFd");
            long start = ReflectionHelpers.<Long>getField(real, "mFilePosition") + offset;
            // The channel is left open: closing it would close the descriptor, which its owner closes.
            FileChannel file = new FileInputStream(fd).getChannel();
            ByteBuffer data = ByteBuffer.allocate(size);
            while (data.hasRemaining() && file.read(data, start + data.position()) >= 0) {}
            data.flip();
            ReflectionHelpers.callInstanceMethod(digester, "consume", ClassParameter.from(ByteBuffer.class, data));
        }
    }

    /** Robolectric's own SigningInfo shadow reports no signers; with this empty one Android's real class does. */
    @Implements(SigningInfo.class)
    public static class Signing {}
}
