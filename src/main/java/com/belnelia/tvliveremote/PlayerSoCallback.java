/*
 * Downloads the zip through the inherited FileCallBack into targetDir under a fixed file name. It
 * unpacks the zip in parseNetworkResponse before any result callback, deletes it, and reports
 * targetDir itself as the result. Any unpack failure is thrown out of parseNetworkResponse before
 * the delete, so the zip stays; onError and onResponse only log.
 */
package com.belnelia.tvliveremote;

import com.belnelia.tvliveremote.utils.LogUtil;
import com.zhy.http.okhttp.callback.FileCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.Call;

/**
 * Download of the player's native libraries (a zip): it is saved into targetDir and unpacked
 * there, then the zip is deleted.
 */
class PlayerSoCallback extends FileCallBack {

    private static final String TAG = "PlayerSoCallback";

    private final String targetDir;

    PlayerSoCallback(String targetDir) {
        super(targetDir, "ijkPlayerSo_k0.8.0.zip");
        this.targetDir = targetDir;
    }

    @Override
    public File parseNetworkResponse(okhttp3.Response response, int id) throws Exception {
        File zip = super.parseNetworkResponse(response, id);
        // Unpacked on the download thread.
        unzip(zip, new File(targetDir));
        zip.delete();
        return new File(targetDir);
    }

    @Override
    public void onError(Call call, Exception e, int id) {
        LogUtil.info(TAG, " download player so error : " + e.getMessage());
    }

    @Override
    public void onResponse(File dir, int id) {
        LogUtil.info(TAG, " player so ready in " + dir);
    }

    private static void unzip(File zip, File dir) throws IOException {
        // The canonical base gets a trailing separator, so a sibling folder such as "/data/so2"
        // does not pass the prefix test against "/data/so".
        String base = dir.getCanonicalPath() + File.separator;
        ZipInputStream in = new ZipInputStream(new java.io.FileInputStream(zip));
        try {
            ZipEntry entry;
            byte[] buf = new byte[8192];
            while ((entry = in.getNextEntry()) != null) {
                File out = new File(dir, entry.getName());
                // An entry whose resolved path leaves the folder, for example one named "../a.so",
                // stops the whole unpack with an IOException. Files written before it stay on
                // disk.
                if (!out.getCanonicalPath().startsWith(base)) {
                    throw new IOException("zip entry outside the target folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                // File entries can come without their folder entries, so the parent folders are
                // created first.
                out.getParentFile().mkdirs();
                OutputStream os = new FileOutputStream(out);
                try {
                    int len;
                    // read returns -1 at the end of the current entry, which ends the copy for
                    // that entry only.
                    while ((len = in.read(buf)) > 0) {
                        os.write(buf, 0, len);
                    }
                } finally {
                    os.close();
                }
                LogUtil.info(TAG, " unpacked " + out);
            }
        } finally {
            in.close();
        }
    }
}
