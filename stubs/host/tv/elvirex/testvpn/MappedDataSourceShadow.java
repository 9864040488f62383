// Stand-in for the device's APK reader under Robolectric: a shadow of
// android.util.apk.MemoryMappedFileDataSource, whose memory mapping fails on the JVM with
// IllegalAccessError (java.nio.DirectByteBuffer). It reads the same bytes into a heap buffer, so
// getPackageArchiveInfo(..., GET_SIGNATURES) checks and returns an APK's real v2 signature.
// Registered in robolectric.properties.
package tv.elvirex.testvpn;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
public class MappedDataSourceShadow {
    @RealObject private Object real;

    @Implementation protected void feedIntoDataDigester(
            @ClassName("android.util.apk.DataDigester") Object digester, long offset, int size)
            throws IOException {
        FileDescriptor fd = ReflectionHelpers.getField(real, "mFd");
        long position = ReflectionHelpers.<Long>getField(real, "mFilePosition") + offset;
        ByteBuffer bytes = ByteBuffer.allocate(size);
        // The channel is not closed: the descriptor belongs to the caller.
        FileChannel file = new FileInputStream(fd).getChannel();
        while (bytes.hasRemaining()) {
            if (file.read(bytes, position + bytes.position()) < 0) throw new IOException("short read");
        }
        bytes.flip();
        ReflectionHelpers.callInstanceMethod(digester, "consume", ClassParameter.from(ByteBuffer.class, bytes));
    }
}
