/*
 * Stand-in for the app update server (updates.example): a local test server, not the real thing,
 * commanding no car. It serves the release manifest, a stand-in APK (a small zip built here, not an
 * installable app) and the install page. The APK holds a stand-in AndroidManifest.xml and a
 * stand-in signing entry META-INF/CERT.RSA; signer_sha256 defaults to the SHA-256 of that entry's
 * bytes (STANDIN_SIGNING below). PUT https://api.companion.example/_standin/update changes the offer.
 */
package standin.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.json.JSONObject;
import standin.server.Http.ApiError;
import standin.server.Http.Reply;
import standin.server.Http.Req;

final class UpdateHost {
    static final String APPLICATION_ID = "com.cydenia.vehicleconnect.companion";
    static final byte[] STANDIN_SIGNING =
        ("stand-in signing certificate for " + APPLICATION_ID + " (not a real certificate)\n").getBytes(StandardCharsets.UTF_8);
    static final String DEFAULT_SIGNER = Http.sha256Hex(STANDIN_SIGNING);
    private static final String RELEASES = "/releases/companion/";

    private long versionCode;
    private String versionName;
    private String signerSha256;
    private String apkName;
    private byte[] apk;
    private Instant publishedAt;

    UpdateHost() {
        reset();
    }

    synchronized void reset() {
        offer(25, "0.25.0", DEFAULT_SIGNER);
    }

    /** Sets what is offered and rebuilds the stand-in APK to match. */
    synchronized JSONObject offer(long code, String name, String signer) {
        if (code <= 0 || name == null || name.isEmpty() || name.length() > 64 || !name.matches("[A-Za-z0-9._+-]+")) {
            throw new ApiError(422, "invalid_version", "versionCode deve ser positivo e versionName ter 1 a 64 caracteres [A-Za-z0-9._+-].");
        }
        if (signer == null || !signer.toLowerCase().matches("[a-f0-9]{64}")) {
            throw new ApiError(422, "invalid_signer", "signerSha256 deve ter 64 dígitos hexadecimais.");
        }
        versionCode = code;
        versionName = name;
        signerSha256 = signer.toLowerCase();
        apkName = "jconnect-companion-" + name + "-" + code + ".apk";
        apk = buildApk(code, name);
        publishedAt = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        return manifest();
    }

    /** Exactly the eleven keys UpdateManifest.parse requires, no more. */
    synchronized JSONObject manifest() {
        return new JSONObject()
            .put("schema", "jconnect.app-update.v1")
            .put("channel", "hml")
            .put("application_id", APPLICATION_ID)
            .put("version_code", versionCode)
            .put("version_name", versionName)
            .put("min_sdk", 30)
            .put("size_bytes", apk.length)
            .put("sha256", Http.sha256Hex(apk))
            .put("signer_sha256", signerSha256)
            .put("apk_url", "https://updates.example" + RELEASES + apkName)
            .put("published_at_utc", publishedAt.toString());
    }

    synchronized Reply handle(Req request) {
        if (!request.method.equals("GET")) throw new ApiError(405, "method_not_allowed", "Método não permitido.");
        if (request.path.equals(RELEASES + "latest.json")) return Reply.ok(manifest());
        if (request.path.equals(RELEASES + apkName)) return new Reply(200, "application/vnd.android.package-archive", apk);
        if (request.path.equals("/install/")) {
            String html = "<!doctype html><html lang=\"pt-BR\"><head><meta charset=\"utf-8\"><title>Instalar JConnect</title></head>"
                + "<body><h1>JConnect " + versionName + "</h1><p>Página de instalação substituta (ambiente de teste).</p>"
                + "<p><a href=\"https://updates.example" + RELEASES + apkName + "\">Baixar o pacote</a></p></body></html>\n";
            return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        }
        throw new ApiError(404, "not_found", "Arquivo inexistente.");
    }

    private static byte[] buildApk(long code, String name) {
        String manifest = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
            + "<!-- Stand-in APK built by the local test update server; not an installable app. -->\n"
            + "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"" + APPLICATION_ID + "\"\n"
            + "    android:versionCode=\"" + code + "\" android:versionName=\"" + name + "\">\n"
            + "    <uses-sdk android:minSdkVersion=\"30\" />\n</manifest>\n";
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                // AndroidManifest.xml goes into the zip as plain-text XML, whereas an APK built by
                // the Android tools carries it as compiled binary XML, so tools that read a real
                // package's manifest will not parse this entry.
                entry(zip, "AndroidManifest.xml", manifest.getBytes(StandardCharsets.UTF_8));
                // This entry holds plain text, not the PKCS#7 signature block that APK v1 signing
                // keeps under META-INF, and the zip has no MANIFEST.MF or .SF entry beside it.
                entry(zip, "META-INF/CERT.RSA", STANDIN_SIGNING);
            }
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void entry(ZipOutputStream zip, String name, byte[] data) throws IOException {
        ZipEntry entry = new ZipEntry(name);
        entry.setTime(1_735_689_600_000L); // fixed, so the same offer gives the same bytes
        zip.putNextEntry(entry);
        zip.write(data);
        zip.closeEntry();
    }
}
