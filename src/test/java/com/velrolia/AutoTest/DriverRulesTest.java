/*
 * Checks four rules of the app's configuration and utility code under Robolectric. The item table
 * must map fixed request codes to activity class names that load and are declared in the manifest.
 * Config-file lookup must prefer the longest hardware-code and version match. readTextFile must
 * cut from the head or the tail with a marker, and SystemProperties.getLong must parse a long or
 * fall back to the default. The TemporaryFolder rule gives the file tests a fresh directory for
 * each test.
 */
package com.velrolia.AutoTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.ComponentName;
import android.content.pm.PackageManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DriverRulesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void testItemsSitAtTheRequestCodesThatOnActivityResultReadsAndAreDeclared() throws Exception {
        Robolectric.buildActivity(AutoTest.class, new android.content.Intent().putExtra("testmode", "vctools")).setup();
        // Each entry is "code className". Splitting on the space gives the request code and the
        // expected name, so "12 Keyboard" checks that item 12 maps to Keyboard.
        String[] fixed = {"0 Softversion", "1 MultipleSimStatusCheck", "2 LCD", "5 WifiAddress", "7 BtAddress",
                "12 Keyboard", "29 SmartPANew", "31 FingerprintEnrollNew", "32 DiagStability", "33 RearFlash", "34 FrontFlash"};
        for (String item : fixed) {
            String[] codeAndClass = item.split(" ");
            assertEquals(codeAndClass[1], Config.get_item_classname(Integer.parseInt(codeAndClass[0])));
        }
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // Every index from 0 to get_count()-1 must name a loadable class, because Class.forName
        // throws otherwise. It must also name an activity declared for the package, because
        // getActivityInfo throws NameNotFoundException for an undeclared component.
        for (int i = 0; i < Config.get_count(); i++) {
            String name = "com.velrolia.AutoTest." + Config.get_item_classname(i);
            Class.forName(name);
            assertNotNull(name, pm.getActivityInfo(new ComponentName("com.velrolia.AutoTest", name), 0));
        }
    }

    @Test
    public void configPicksTheLongestMatchingHardwareCodeAndVersion() throws Exception {
        // cit_config_AB.txt has a matching code but the wrong suffix, and cit_config_C_1.xml
        // matches none of the codes asked for, so neither may ever be returned.
        for (String name : new String[] {"cit_config.xml", "cit_config_AB.xml", "cit_config_AB_2.xml", "cit_config_C_1.xml", "cit_config_AB.txt"}) {
            folder.newFile(name);
        }
        String dir = folder.getRoot().getPath();
        // "AB" is the longest present file code that starts "ABX", and "2" is the longest present
        // version that starts "21". That makes cit_config_AB_2 beat cit_config_AB and the bare
        // name. With version "3" no versioned file fits, so the code-only name wins. Code "D"
        // falls back to the base name, and a missing directory yields null.
        assertEquals("cit_config_AB_2", Config.getMatchedFile(dir, "cit_config", ".xml", "ABX", "21"));
        assertEquals("cit_config_AB", Config.getMatchedFile(dir, "cit_config", ".xml", "AB", "3"));
        assertEquals("cit_config", Config.getMatchedFile(dir, "cit_config", ".xml", "D", "1"));
        assertNull(Config.getMatchedFile(dir + "/absent", "cit_config", ".xml", "AB", "2"));
    }

    @Test
    public void readTextFileTakesTheHeadOrTheTail() throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), "abcdefghij".getBytes());
        // A limit of 0 reads the whole file. A positive limit keeps that many leading characters
        // and appends the marker, and a limit past the length returns the text unchanged. A
        // negative limit keeps the last |n| characters behind the marker.
        assertEquals("abcdefghij", Util.readTextFile(file, 0, null));
        assertEquals("abcd...", Util.readTextFile(file, 4, "..."));
        assertEquals("abcdefghij", Util.readTextFile(file, 100, "..."));
        assertEquals("...ghij", Util.readTextFile(file, -4, "..."));
        assertEquals("abcdefghij", Util.readTextFile(file, -20, "..."));
    }

    @Test
    public void systemPropertiesGetLongReadsTheNumberOrTheDefault() {
        // An unset property returns the default. 1234567890123 is beyond the int range, so the
        // second check only passes if the value is parsed as a long.
        assertEquals(7L, SystemProperties.getLong("sys.absent", 7));
        ShadowSystemProperties.override("sys.kernel.firstboot", "1234567890123");
        assertEquals(1234567890123L, SystemProperties.getLong("sys.kernel.firstboot", 0));
    }
}
