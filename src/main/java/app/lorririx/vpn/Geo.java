/*
 * Copies the bundled geoip.dat and geosite.dat assets into files/geo and returns that directory,
 * or null on any failure. A marker file holding the package's lastUpdateTime marks a complete
 * copy; when it matches and both files exist, no copy is made. The value changes when the app is
 * updated, which forces a fresh copy.
 */
package app.lorririx.vpn;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

final class Geo {
    static final String[] FILES = {"geoip.dat", "geosite.dat"};

    private Geo() {}

    static File prepare(Context context) {
        try {
            File dir = new File(context.getFilesDir(), "geo");
            File marker = new File(dir, "installed");
            String stamp = String.valueOf(context.getPackageManager().getPackageInfo(
                context.getPackageName(), 0).lastUpdateTime);
            if (stamp.equals(read(marker)) &&
                new File(dir, FILES[0]).isFile() && new File(dir, FILES[1]).isFile()) {
                return dir;
            }
            if (!dir.isDirectory() && !dir.mkdirs()) return null;
            // The marker goes first and is written again only after every file is in place, so a
            // partial copy never counts as installed.
            marker.delete();
            for (String name : FILES) {
                // Each asset is written under a .part name and then renamed, so a file with its
                // final name is never half written.
                File part = new File(dir, name + ".part");
                try (InputStream input = context.getAssets().open(name);
                     OutputStream output = new FileOutputStream(part)) {
                    byte[] buffer = new byte[65536];
                    // Copying stops when read returns -1 at end of stream, or 0.
                    for (int n; (n = input.read(buffer)) > 0;) output.write(buffer, 0, n);
                }
                if (!part.renameTo(new File(dir, name))) throw new IOException("rename " + name);
            }
            try (OutputStream output = new FileOutputStream(marker)) {
                output.write(stamp.getBytes(StandardCharsets.US_ASCII));
            }
            return dir;
        } catch (IOException | PackageManager.NameNotFoundException | RuntimeException error) {
            return null;
        }
    }

    /**
     * Reads at most 64 bytes, enough for a long's decimal digits; a missing or unreadable marker
     * yields "", which never equals the non-empty stamp.
     */
    private static String read(File marker) {
        try (InputStream input = new FileInputStream(marker)) {
            byte[] buffer = new byte[64];
            int length = 0;
            while (length < buffer.length) {
                int n = input.read(buffer, length, buffer.length - length);
                if (n <= 0) break;
                length += n;
            }
            return new String(buffer, 0, length, StandardCharsets.US_ASCII);
        } catch (IOException error) {
            return "";
        }
    }
}
