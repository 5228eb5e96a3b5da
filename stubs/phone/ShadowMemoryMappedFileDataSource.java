/*
 * Fills a heap buffer of size bytes by positional reads starting at mFilePosition plus offset,
 * throws EOFException if the file ends early, and passes the buffer to consume in one call.
 */
package phone;

import java.io.EOFException;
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

/**
 * Phone stand-in for Android's APK signature check: feeds a file range to the digester through a
 * FileChannel, since Android's memory mapping needs java.nio.DirectByteBuffer, which the JVM
 * keeps from Android's classes.
 */
@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
public class ShadowMemoryMappedFileDataSource {
    @RealObject
    private Object real;

    @Implementation
    protected void feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") Object digester,
                                        long offset, int size) throws IOException {
        FileDescriptor fd = ReflectionHelpers.getField(real, "mFd");
        long start = ReflectionHelpers.<Long>getField(real, "mFilePosition") + offset;
        ByteBuffer buffer = ByteBuffer.allocate(size);
        // The channel stays open: the descriptor belongs to the caller.
        FileChannel channel = new FileInputStream(fd).getChannel();
        while (buffer.hasRemaining())
            if (channel.read(buffer, start + buffer.position()) < 0) throw new EOFException();
        buffer.flip();
        ReflectionHelpers.callInstanceMethod(digester, "consume", ClassParameter.from(ByteBuffer.class, buffer));
    }
}
