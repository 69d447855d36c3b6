/*
 * Robolectric shadow of libcore.io.Linux, standing in for the kernel's byte reads and writes: under
 * Robolectric, Os.write and Os.read on a memfd do nothing. Here they write and read the file behind
 * the descriptor at the offset that Robolectric's Os.lseek keeps.
 */
package ai.altalor.mobile.shadows;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

@Implements(className = "libcore.io.Linux", isInAndroidSdk = false, minSdk = 26)
public class ShadowMemfdLinux extends ShadowLinux {
  @Implementation
  protected int writeBytes(FileDescriptor fd, Object buffer, int offset, int count) throws ErrnoException {
    long position = Os.lseek(fd, 0, OsConstants.SEEK_CUR);
    try {
      int wrote = new FileOutputStream(fd).getChannel().write(ByteBuffer.wrap((byte[]) buffer, offset, count), position);
      Os.lseek(fd, wrote, OsConstants.SEEK_CUR);
      return wrote;
    } catch (IOException e) {
      throw new ErrnoException("write", OsConstants.EIO, e);
    }
  }

  @Implementation
  protected int readBytes(FileDescriptor fd, Object buffer, int offset, int count) throws ErrnoException {
    long position = Os.lseek(fd, 0, OsConstants.SEEK_CUR);
    try {
      int read = Math.max(0, new FileInputStream(fd).getChannel().read(ByteBuffer.wrap((byte[]) buffer, offset, count), position));
      Os.lseek(fd, read, OsConstants.SEEK_CUR);
      return read;
    } catch (IOException e) {
      throw new ErrnoException("read", OsConstants.EIO, e);
    }
  }
}
