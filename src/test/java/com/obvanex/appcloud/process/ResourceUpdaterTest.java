/*
 * Runs ResourceUpdater.checkUpdateAsync twice on an activity built by Robolectric. The first run
 * must fill the app directory with an empty node cache, a resource list naming bg.png and a
 * version record. The second run, made after resList is deleted, must end without writing resList
 * again.
 */
package com.obvanex.appcloud.process;

import static com.obvanex.appcloud.TestSupport.idleUntil;
import static org.junit.Assert.*;

import com.obvanex.appcloud.activity.AppcloudActivity;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourceUpdaterTest {
  @Test public void copiesBundledResourcesOnlyWhenInstalledVersionIsNewer() throws Exception {
    AppcloudActivity a = Robolectric.buildActivity(AppcloudActivity.class).setup().get();
    var p = a.uiHolder.loadingView.startProgress;
    idleUntil(() -> p.getProgress() == 100);
    // Startup must first reach 100. Setting the bar back to 5 keeps the waits on 35 and 65 from
    // matching progress left over from startup.
    a.uiHolder.loadingView.setProgress(5);
    String d = FileUtil.getDir(a, "");
    ResourceUpdater.checkUpdateAsync(a, this);
    idleUntil(() -> p.getProgress() == 35 && new File(d, "cache/98805eaaa82da8e35e0643bb32b2db68").length() > 0);
    assertEquals("{}", ObjectStore.read(d, "nodecache").trim());
    assertTrue(ObjectStore.read(d, "resList").contains("bg.png"));
    assertEquals("{\"versionCode\":1}", ObjectStore.read(d, "version"));
    // The version record is now on disk, so deleting resList shows whether the next run copies the
    // bundled resources again; the assertion after the wait on 65 requires that it does not.
    new File(d, "resList").delete();
    ResourceUpdater.checkUpdateAsync(a, this);
    idleUntil(() -> p.getProgress() == 65);
    assertFalse(new File(d, "resList").exists());
  }
}
