/*
 * Stand-in for the device's package parser, which Robolectric lacks: getPackageArchiveInfo reads
 * an APK's package name, versions and minSdk with Debian's aapt and its signer from its v1
 * signature. signingInfo(cert) gives the installed app the release key's certificate.
 */
package si.torrodex.stub;

import android.app.ApplicationPackageManager;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowSigningInfo;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class PackageParserShadow extends ShadowApplicationPackageManager {
    /**
     * The flags argument is ignored in this stub: package name, versions, minSdk and, where the v1
     * entries share one signer, signingInfo are always filled in, whereas Android fills
     * signingInfo only when the flags ask for GET_SIGNING_CERTIFICATES.
     */
    @Override
    protected PackageInfo getShadowPackageArchiveInfo(String path, int flags) {
        try {
            Process aapt = new ProcessBuilder("aapt", "dump", "badging", path).redirectErrorStream(true).start();
            String badging = new String(aapt.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (aapt.waitFor() != 0) return null;
            PackageInfo info = new PackageInfo();
            info.packageName = value(badging, "package: name");
            info.versionName = value(badging, "versionName");
            info.setLongVersionCode(Long.parseLong(value(badging, "versionCode")));
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = info.packageName;
            info.applicationInfo.minSdkVersion = Integer.parseInt(value(badging, "sdkVersion:"));
            try (JarFile jar = new JarFile(path, true)) {
                Certificate signer = null;
                for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                    JarEntry entry = entries.nextElement();
                    if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                    // A jar entry's signers are known only once it has been read through.
                    try (InputStream input = jar.getInputStream(entry)) {
                        input.readAllBytes();
                    }
                    Certificate[] chain = entry.getCertificates();
                    if (chain == null || (signer != null && !signer.equals(chain[0]))) return info;
                    signer = chain[0];
                }
                if (signer != null) info.signingInfo = signingInfo(signer);
            }
            return info;
        } catch (Exception unreadable) {
            return null;
        }
    }

    public static SigningInfo signingInfo(Certificate certificate) throws Exception {
        SigningInfo info = new SigningInfo();
        ((ShadowSigningInfo) Shadow.extract(info)).setSignatures(new Signature[]{new Signature(certificate.getEncoded())});
        return info;
    }

    public static SigningInfo signingInfo(String pemFile) throws Exception {
        try (InputStream input = new FileInputStream(pemFile)) {
            return signingInfo(CertificateFactory.getInstance("X.509").generateCertificate(input));
        }
    }

    /** The quoted value after key in aapt's badging, as in name='value' or sdkVersion:'29'. */
    static String value(String text, String key) {
        Matcher found = Pattern.compile(Pattern.quote(key) + "=?'([^']*)'").matcher(text);
        if (!found.find()) throw new IllegalStateException("no " + key);
        return found.group(1);
    }
}
