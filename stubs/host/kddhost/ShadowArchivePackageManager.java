/*
 * Stand-in for one host call that Robolectric cannot make: getPackageArchiveInfo on a signed APK
 * (Robolectric parses the archive but reports no signer). This shadow has Robolectric parse it
 * without the signature flags, then reads the signers from the APK's own JAR signature.
 * Registered for every run in robolectric.properties.
 */
package kddhost;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class ShadowArchivePackageManager extends ShadowApplicationPackageManager {
    @Implementation
    @Override protected PackageInfo getPackageArchiveInfo(String path, int flags) {
        int signatures = 0x40 | PackageManager.GET_SIGNING_CERTIFICATES;
        PackageInfo info = super.getPackageArchiveInfo(path, flags & ~signatures);
        if (info == null || (flags & signatures) == 0) return info;
        try (JarFile jar = new JarFile(path, true)) {
            Set<Certificate> signers = new LinkedHashSet<>();
            byte[] buffer = new byte[8192];
            for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                JarEntry entry = entries.nextElement();
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                try (var in = jar.getInputStream(entry)) { while (in.read(buffer) != -1) {} }
                Certificate[] certificates = entry.getCertificates();
                // An unsigned entry means an unsigned archive: no signer at all.
                if (certificates == null) return info;
                signers.add(certificates[0]);
            }
            List<Signature> result = new ArrayList<>();
            for (Certificate signer : signers) result.add(new Signature(signer.getEncoded()));
            info.signatures = result.toArray(new Signature[0]);
        } catch (Exception unreadable) {
            return null;
        }
        return info;
    }
}
