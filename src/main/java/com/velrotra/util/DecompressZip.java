package com.velrotra.util;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 解压 zip 文件到指定目录（目录以分隔符结尾）。
 */
public class DecompressZip {
    private static final String TAG = DecompressZip.class.getSimpleName();
    private final String zipFile;
    private final String location;

    public DecompressZip(String zipFile, String location) {
        this.zipFile = zipFile;
        this.location = location;
        dirChecker("");
    }

    public void unzip() {
        File root = new File(location);
        try {
            String rootPath = root.getCanonicalPath() + File.separator;
            ZipInputStream zin = new ZipInputStream(new FileInputStream(zipFile));
            try {
                ZipEntry ze;
                byte[] buffer = new byte[8192];
                while ((ze = zin.getNextEntry()) != null) {
                    File target = new File(location + ze.getName());
                    // 条目不能解压到目标目录之外
                    if (!target.getCanonicalPath().startsWith(rootPath)) {
                        Log.e(TAG, "skip entry outside target: " + ze.getName());
                        continue;
                    }
                    if (ze.isDirectory()) {
                        dirChecker(ze.getName());
                    } else {
                        File parent = target.getParentFile();
                        if (parent != null && !parent.exists()) {
                            parent.mkdirs();
                        }
                        FileOutputStream fout = new FileOutputStream(target);
                        try {
                            for (int n; (n = zin.read(buffer)) > 0; ) {
                                fout.write(buffer, 0, n);
                            }
                        } finally {
                            fout.close();
                        }
                    }
                    zin.closeEntry();
                }
            } finally {
                zin.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "unzip", e);
            // 解压失败交给调用方，不当作成功
            throw new RuntimeException(e);
        }
    }

    private void dirChecker(String dir) {
        File f = new File(location + dir);
        if (!f.isDirectory()) {
            f.mkdirs();
        }
    }
}
