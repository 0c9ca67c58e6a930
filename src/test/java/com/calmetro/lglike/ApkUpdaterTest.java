/*
 * Tests the self-update path against a local release feed from KddFeedServer: a check publishes a
 * newer release as "available", a download moves through the downloading, verifying and ready
 * phases, and tampered, longer, cancelled or refused releases leave no staged APK. The later tests
 * call ApkRelease directly with manifests signed through KddFeedServer.sign and check them with
 * the updater's own public key, read by reflection.
 */
package com.calmetro.lglike;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.PublicKey;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kddhost.KddFeedServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ApkUpdaterTest {
  static final File RELEASE=new File(KddFeedServer.FOLDER,"release.apk");
  private final Application app=RuntimeEnvironment.getApplication();

  @Before public void signer() throws Exception { KddStart.hostFacts(app); }

  /**
   * Polls every 10 ms, at most 500 times (about five seconds), until the phase matches the until
   * pattern. It returns the last status even when nothing matched, so the caller's assertion
   * prints that status.
   */
  private static JSONObject status(ApkUpdater updater,String until) throws Exception {
    JSONObject status=updater.status();
    for (int wait=0; wait<500&&!status.getString("phase").matches(until); wait++) { Thread.sleep(10);status=updater.status(); }
    return status;
  }

  /** download() ignores the call while the check that published the release is still finishing. */
  private static void download(ApkUpdater updater) throws Exception {
    // Stops as soon as the phase leaves "available", so the caller sees every later phase; after
    // 100 tries it gives up and the caller's own wait reports the failure.
    for (int wait=0; wait<100&&updater.status().getString("phase").equals("available"); wait++) { updater.download();Thread.sleep(10); }
  }

  /**
   * Matches the kdd-update- prefix of ApkRelease.fileName; listFiles gives null when the folder
   * does not exist, which counts as nothing staged.
   */
  private File[] staged() { File[] files=new File(app.getFilesDir(),"apk-updates").listFiles((dir,name)->name.startsWith("kdd-update-"));return files==null?new File[0]:files; }

  @Test public void checksDownloadsAndVerifiesANewerRelease() throws Exception {
    try (KddFeedServer feed=new KddFeedServer(RELEASE,2,"1.1.0",443)) {
      ApkUpdater updater=new ApkUpdater(app,null);
      updater.check();
      JSONObject status=status(updater,"available|current|error");
      assertEquals(status.toString(),"available",status.getString("phase"));
      assertEquals("1.1.0",status.getString("version"));
      download(updater);
      Set<String> phases=new LinkedHashSet<>();
      // A LinkedHashSet drops the repeated polls of one phase but keeps the order of first sight,
      // so the set reads as the sequence of distinct phases.
      for (int wait=0; wait<500&&!phases.contains("ready")&&!phases.contains("error"); wait++) { phases.add(updater.status().getString("phase"));Thread.sleep(10); }
      assertEquals("[downloading, verifying, ready]",phases.toString());
      assertArrayEquals(Files.readAllBytes(RELEASE.toPath()),Files.readAllBytes(updater.installationFile().toPath()));
    }
  }

  @Test public void tamperedOrLongerDownloadsEndInIntegrityAndLeaveNothingStaged() throws Exception {
    try (KddFeedServer feed=new KddFeedServer(RELEASE,2,"1.1.0",443)) {
      byte[] apk=feed.apk;
      // Two payloads: one of the same length with one bit flipped, and one with ten zero bytes
      // appended, since Arrays.copyOf pads with zeros.
      for (byte[] served:new byte[][]{tampered(apk),java.util.Arrays.copyOf(apk,apk.length+10)}) {
        ApkUpdater updater=new ApkUpdater(app,null);
        updater.check();
        status(updater,"available");
        // Swapped only after the release is available, so the published manifest still announces
        // the original size and SHA-256.
        feed.apk=served;
        download(updater);
        JSONObject status=status(updater,"error|ready");
        assertEquals(status.toString(),"INTEGRITY",status.getString("error"));
        assertEquals(0,staged().length);
        // Restores the real APK so the next payload starts from the same feed.
        feed.apk=apk;
      }
    }
  }

  /**
   * XOR with 1 flips the lowest bit of the middle byte, which keeps the length and changes the
   * digest.
   */
  private static byte[] tampered(byte[] apk) { byte[] copy=apk.clone();copy[copy.length/2]^=1;return copy; }

  @Test public void cancelAndDismissKeepTheRelease() throws Exception {
    try (KddFeedServer feed=new KddFeedServer(RELEASE,2,"1.1.0",443)) {
      ApkUpdater updater=new ApkUpdater(app,null);
      updater.check();
      status(updater,"available");
      updater.dismissNotice();
      assertTrue(updater.status().getBoolean("noticeDismissed"));
      download(updater);
      assertTrue(updater.status().getBoolean("canCancel"));
      updater.cancel();
      JSONObject status=updater.status();
      assertEquals("available",status.getString("phase"));
      assertFalse(status.getBoolean("canCancel"));
      assertEquals(0,staged().length);
      try { updater.installationFile();fail(); } catch (Exception e) { assertEquals("NOT_READY",e.getMessage()); }
    }
  }

  /**
   * 'ab' repeated 32 times is 64 lowercase hex characters, so it passes the sha256 pattern in
   * ApkRelease.
   */
  private static String release(String packageName,long code,String abi,String url) throws Exception { return release(packageName,code,abi,url,"ab".repeat(32)); }

  private static String release(String packageName,long code,String abi,String url,String sha256) throws Exception {
    return KddFeedServer.sign(new JSONObject().put("package",packageName).put("code",code).put("version","1.0.0").put("displayVersion","1.0.0")
        .put("bytes",10).put("sha256",sha256).put("abi",abi).put("minSdk",24).put("url",url).toString());
  }

  @Test public void manifestsRefusedWithTheirCode() throws Exception {
    // The public key that the updater verifies manifests with, read from its private field.
    PublicKey key=ReflectionHelpers.getField(new ApkUpdater(app,null),"key");
    String https="https://updates.example/a.apk",pkg=app.getPackageName();
    assertEquals(5,ApkRelease.verify(release(pkg,5,"universal",https),key,pkg).code);
    JSONObject forged=new JSONObject(release(pkg,5,"universal",https));
    // Edits the signed text without signing it again, so verify stops at SIGNATURE before the text
    // is ever parsed.
    forged.put("release",forged.getString("release").replace("\"code\":5","\"code\":6"));
    String[][] cases={{forged.toString(),"SIGNATURE"},{release("com.other.app",5,"universal",https),"PACKAGE"},
        {release(pkg,5,"universal","http://updates.example/a.apk"),"URL"},{release(pkg,0,"universal",https),"METADATA"},{"not json","METADATA"}};
    // fail throws an AssertionError, which catch (Exception) does not catch, so an accepted
    // manifest fails the test naming the expected code.
    for (String[] item:cases) try { ApkRelease.verify(item[0],key,pkg);fail(item[1]); } catch (Exception e) { assertEquals(item[1],e.getMessage()); }
  }

  @Test public void eligibleNeedsAHigherCodeOrASingleAbiBuildOfAMultiAbiInstall() throws Exception {
    PublicKey key=ReflectionHelpers.getField(new ApkUpdater(app,null),"key");
    String https="https://updates.example/a.apk",pkg=app.getPackageName();
    File installed=File.createTempFile("installed",".apk");
    try (ZipOutputStream zip=new ZipOutputStream(new FileOutputStream(installed))) {
      for (String abi:new String[]{"arm64-v8a","armeabi-v7a"}) { zip.putNextEntry(new ZipEntry("lib/"+abi+"/libkdd.so"));zip.closeEntry(); }
    }
    // Built before sourceDir points at the two-ABI archive, while multi is built after; the
    // assertions expect the two updaters to judge the same release differently.
    ApkUpdater single=new ApkUpdater(app,null);
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(pkg).applicationInfo.sourceDir=installed.getPath();
    ApkUpdater multi=new ApkUpdater(app,null);
    ApkRelease higher=ApkRelease.verify(release(pkg,2,"universal",https),key,pkg),same=ApkRelease.verify(release(pkg,1,"arm64-v8a",https),key,pkg);
    assertTrue(single.eligible(higher));
    assertFalse(single.eligible(same));
    assertTrue(multi.eligible(same));
    assertFalse(multi.eligible(ApkRelease.verify(release(pkg,1,"universal",https),key,pkg)));
  }

  @Test public void copiesRefuseMoreBytesOrAnotherDigest() throws Exception {
    PublicKey key=ReflectionHelpers.getField(new ApkUpdater(app,null),"key");
    byte[] body="0123456789".getBytes();
    String digest=ApkRelease.hex(java.security.MessageDigest.getInstance("SHA-256").digest(body));
    ApkRelease release=ApkRelease.verify(release(app.getPackageName(),2,"universal","https://updates.example/a.apk",digest),key,app.getPackageName());
    File file=File.createTempFile("copy",".apk");
    release.copyAndVerify(new ByteArrayInputStream(body),file);
    release.verifyFile(file);
    // Eleven bytes against the announced ten: the running total passes ten within the first read,
    // so SIZE is thrown before anything is written to the file.
    try { release.copyAndVerify(new ByteArrayInputStream("0123456789X".getBytes()),file);fail(); } catch (Exception e) { assertEquals("SIZE",e.getMessage()); }
    try { release.copyAndVerify(new ByteArrayInputStream("0123456788".getBytes()),file);fail(); } catch (Exception e) { assertEquals("INTEGRITY",e.getMessage()); }
    // The failed copy above has already written its ten wrong bytes, because check writes each
    // buffer before comparing the digest at the end, so the file on disk now fails with INTEGRITY.
    try { release.verifyFile(file);fail(); } catch (Exception e) { assertEquals("INTEGRITY",e.getMessage()); }
  }
}
