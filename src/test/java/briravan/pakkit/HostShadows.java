/*
 * Robolectric shadows that let the platform's APK signature check run on the JVM. One replaces the
 * memory-mapped data source's digest feed with positional reads of the same file range. The other
 * makes SigningInfo fall back to the real signers when no test signers are set. Both reach private
 * framework members by reflection, so they depend on the names of those fields and methods.
 */
package briravan.pakkit;

import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import static org.robolectric.util.reflector.Reflector.reflector;

/** Repairs to the host, not the app, so that the host verifies a real APK signature. */
public final class HostShadows {
    private HostShadows() {}

    /** Reads the signed bytes with a positional read instead of a memory map the JVM lacks. */
    @Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
    public static class FileDataSource {
        /**
         * The framework object this shadow stands in for; its private fields give the file
         * descriptor and the range's start.
         */
        @RealObject Object real;

        @Implementation
        protected void feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") Object digester, long offset, int size)
                throws Exception {
            FileDescriptor fd = (FileDescriptor) field("mFd").get(real);
            // The source's start in the file plus the requested offset: a start of 1000 and an
            // offset of 24 read from byte 1024.
            long position = (long) field("mFilePosition").get(real) + offset;
            ByteBuffer buffer = ByteBuffer.allocate(size);
            // Positional reads leave the channel's own position untouched, so each call reads from
            // absolute offsets.
            FileChannel channel = new FileInputStream(fd).getChannel();
            // A read may return fewer bytes than asked, hence the loop. Reaching the end of the
            // file before the buffer is full means the file is shorter than the range being
            // digested.
            while (buffer.hasRemaining()) {
                if (channel.read(buffer, position + buffer.position()) < 0) throw new IOException("Short APK");
            }
            // Flipping makes the buffer readable from 0 to the bytes just read, as the digester
            // expects.
            buffer.flip();
            // The digester type is found by name and made accessible because it is not part of the
            // public SDK.
            Method consume = Class.forName("android.util.apk.DataDigester").getMethod("consume", ByteBuffer.class);
            consume.setAccessible(true);
            consume.invoke(digester, buffer);
        }

        private Field field(String name) throws NoSuchFieldException {
            Field field = real.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field;
        }
    }

    /** Answers the signers a test set, or else the real ones. */
    @Implements(SigningInfo.class)
    public static class Signing extends ShadowSigningInfo {
        @RealObject SigningInfo real;

        @Implementation
        @Override
        protected Signature[] getApkContentsSigners() {
            Signature[] set = super.getApkContentsSigners();
            // The parent shadow returns signers a test has set. When it has none, the @Direct
            // reflector calls the real SigningInfo method, skipping this shadow so the call does
            // not recurse.
            return set != null ? set : reflector(Real.class, real).getApkContentsSigners();
        }

        @ForType(SigningInfo.class)
        interface Real {
            @Direct Signature[] getApkContentsSigners();
        }
    }
}
