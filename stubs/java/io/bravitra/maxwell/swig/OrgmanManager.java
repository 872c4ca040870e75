// Stand-in for the SWIG proxy io.bravitra.maxwell.swig.OrgmanManager of the native client library,
// which is not part of this build. unzip unpacks a zip archive (the org snapshot) with java.util.zip.
// Touches no native code.
package io.bravitra.maxwell.swig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class OrgmanManager {

    public OrgmanManager() {
    }

    /**
     * Unpacks every entry of the zip file at zipPath into the folder destDir (created when
     * missing), replacing files of the same name. Entries that would land outside destDir are
     * skipped. A broken archive stops the unpacking; what was written so far stays.
     */
    public void unzip(String zipPath, String destDir) {
        File dest = new File(destDir);
        if (!dest.isDirectory() && !dest.mkdirs()) {
            return;
        }
        byte[] buffer = new byte[64 * 1024];
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zipPath))) {
            String base = dest.getCanonicalPath() + File.separator;
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File target = new File(dest, entry.getName());
                if (!target.getCanonicalPath().startsWith(base)) {
                    continue;
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                File parent = target.getParentFile();
                if (parent != null && !parent.isDirectory()) {
                    parent.mkdirs();
                }
                try (OutputStream out = new FileOutputStream(target)) {
                    copy(in, out, buffer);
                }
            }
        } catch (IOException e) {
            // the caller checks for the files it expects
        }
    }

    private static void copy(InputStream in, OutputStream out, byte[] buffer) throws IOException {
        int count;
        while ((count = in.read(buffer)) > 0) {
            out.write(buffer, 0, count);
        }
    }
}
