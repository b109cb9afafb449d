package com.belnelia.stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * APK files of the stand-in app server (install jobs), answered from backend/webserver.properties:
 * GET /apk/&lt;package&gt;.apk returns a small APK-shaped zip: "AndroidManifest.xml" naming the package,
 * versionCode and versionName, and a filler entry "assets/filler.bin" of the listed size, so that the
 * download takes several chunks. A package that is not listed answers 404.
 */
public class WebserverRoutes {

    static void register(StubBackend b) {
        b.route("/apk/", new StubBackend.Route() {
            @Override
            public StubBackend.Reply handle(StubBackend.Request request) throws IOException {
                String name = request.path.substring("/apk/".length());
                if (!name.endsWith(".apk")) {
                    return null;
                }
                String entry = data().getProperty(name.substring(0, name.length() - ".apk".length()));
                if (entry == null) {
                    return null;
                }
                return new StubBackend.Reply(200, "application/vnd.android.package-archive",
                        apk(name.substring(0, name.length() - ".apk".length()), entry.split(",")));
            }
        });
    }

    /** The APK bytes of a listed package: the same bytes on every request. */
    public static byte[] apk(String packageName, String[] entry) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        ZipEntry manifest = new ZipEntry("AndroidManifest.xml");
        manifest.setTime(0);
        zip.putNextEntry(manifest);
        zip.write(("<manifest package=\"" + packageName + "\" versionCode=\"" + entry[0].trim()
                + "\" versionName=\"" + entry[1].trim() + "\"/>\n").getBytes(StandardCharsets.UTF_8));
        ZipEntry filler = new ZipEntry("assets/filler.bin");
        filler.setTime(0);
        filler.setMethod(ZipEntry.STORED);
        byte[] data = new byte[Integer.parseInt(entry[2].trim()) * 1024];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 31 + packageName.hashCode());
        }
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        crc.update(data);
        filler.setSize(data.length);
        filler.setCrc(crc.getValue());
        zip.putNextEntry(filler);
        zip.write(data);
        zip.close();
        return bytes.toByteArray();
    }

    /** The listed packages: package = versionCode,versionName,filler KB. */
    public static Properties data() throws IOException {
        Properties p = new Properties();
        p.load(new StringReader(StubBackend.readData("webserver.properties")));
        return p;
    }
}
