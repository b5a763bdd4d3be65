/*
 * Robolectric tests of LocationUtils. One test carries a Location into a LocationModule and back
 * and checks that all seven values survive. The other checks that the assets folder path names an
 * existing directory.
 */
package ai.garvevel.location.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ai.garvevel.location.jni.LocationModule;

import android.location.Location;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationUtilsTest {

  @Test
  public void carriesTheSevenFieldsBothWays() {
    Location location = new Location("gps");
    location.setLatitude(31.2);
    location.setLongitude(121.5);
    location.setAltitude(12.5);
    location.setAccuracy(3.5f);
    location.setSpeed(8.25f);
    location.setBearing(45.5f);
    location.setTime(1700000000123L);

    LocationModule module = LocationUtils.locationToLocationModule(location);
    Location back = LocationUtils.locationModuleToLocation(module);

    // The converted Location's provider is "gns" whatever it was before: the input used "gps".
    assertEquals("gns", back.getProvider());
    assertEquals(31.2, back.getLatitude(), 0);
    assertEquals(121.5, back.getLongitude(), 0);
    assertEquals(12.5, back.getAltitude(), 0);
    assertEquals(3.5f, back.getAccuracy(), 0);
    assertEquals(8.25f, back.getSpeed(), 0);
    assertEquals(45.5f, back.getBearing(), 0);
    assertEquals(1700000000123L, back.getTime());
  }

  @Test
  public void assetsFolderPathIsAFolder() {
    // The message is the path itself, so a failing run shows which path was not a directory.
    String path = LocationUtils.getAssetsFolderPath(RuntimeEnvironment.getApplication());

    assertTrue(path, new File(path).isDirectory());
  }
}
