/*
 * Holds two static registries: a fixed table of up to 50 test items (name, class name, result
 * slot) and per-item key/value parameters parsed from XML when the class loads. The XML comes from
 * the /sdcard copy if it opens. Otherwise it comes from the /vendor/etc file that getMatchedFile
 * picks for the board's hwc and hwversion. Callers fill the table with Clear_testitem and
 * Set_item, read it back through get_count and the getters, and query parameters through getParam
 * and its variants.
 */
package com.velrolia.AutoTest;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class Config {
    /**
     * Indexed by item number: column 0 holds the name and column 1 the class name. count is the
     * highest index set so far, not the number of filled slots.
     */
    static String[][] testitem = new String[50][2];
    static int[] testResult = new int[50];
    static int count = 0;
    static int cursor;
    public static String HWC = SystemProperties.get("ro.boot.hwc", "");
    public static String HWVERSION = SystemProperties.get("ro.boot.hwversion", "");

    public static void Clear_testitem() {
        for (cursor = 0; cursor < 50; cursor++) {
            testitem[cursor][0] = null;
            testitem[cursor][1] = null;
            testResult[cursor] = 0;
        }
        count = 0;
    }

    /**
     * An index of 50 or more returns -1 and stores nothing; a negative index throws. Example:
     * after Clear_testitem, Set_item(0,…) then Set_item(3,…) leave count at 3, so get_count
     * reports 4 and slots 1 and 2 read back as null.
     */
    public static int Set_item(int item, String item_name, String item_classname) {
        if (item >= 50) {
            return -1;
        } else {
            testitem[item][0] = item_name;
            testitem[item][1] = item_classname;
            testResult[item] = 0;
            if (count < item) {
                count = item;
            }
        }
        return item;
    }

    /**
     * Returns count + 1, so a table with no items still reports 1.
     */
    public static int get_count() {
        Log.d("Config", "get test count = " + (count + 1));
        return count + 1;
    }

    public static String get_item_name(int item) {
        return testitem[item][0];
    }

    public static String get_item_classname(int item) {
        return testitem[item][1];
    }

    public static byte[] readNVItems(int item) {
        return readNVItems(item, 0);
    }

    public static byte[] readNVItems(int itemId, int size) {
        return null;
    }

    /**
     * getParam checks mParamListPrivate first and falls back to mParamList. mParamList is keyed by
     * item name, then by param key.
     */
    private static HashMap<String, HashMap<String, String>> mParamList = new HashMap();
    private static HashMap<String, HashMap<String, String>> mParamListPrivate = new HashMap();

    static {
        // Static initialisers run in source order, so this block must stay after the map and
        // HWC/HWVERSION fields it relies on.
        loadParamsFromXml();
    }

    /**
     * Looks in path for files named name[_hwc[_hwversion]]postfixe whose hwc and hwversion are
     * prefixes of the given HWC and HWVERSION, and prefers longer matches. Returns the chosen file
     * name without the postfix, or null if nothing qualifies or path is not a directory. postfixe
     * must include the dot.
     */
    public static String getMatchedFile(String path, String name, String postfixe, String HWC, String HWVERSION){
        String ret = null;
        Log.d("Config", "getMatchedFile | baseDirPath=" + path);
        Log.d("Config", name + ", HWVERSION=" +HWVERSION + ", HWC=" + HWC);
        File baseDir = new File(path);

        if (baseDir.exists() && baseDir.isDirectory())
        {
            int max_version_length = -1;
            int max_hwc_length = -1;

            File files[] = baseDir.listFiles();
            for (int i = 0; i < files.length; i++) {
                if (files[i].isFile()) {
                    String filetotalName = files[i].getName();

                    int offset = filetotalName.lastIndexOf(".");
                    if (offset == -1)
                        continue;
                    String hwc = "";
                    String hwversion = "";

                    String postfix = filetotalName.substring(offset);
                    String filename = filetotalName.substring(0, offset);

                    if (!postfixe.equals(postfix) )
                        continue;

                    if( !filename.startsWith(name) )
                        continue;
                    // Example: name cit_config and file cit_config_AB_2.xml give hwc AB and
                    // hwversion 2. A plain cit_config.xml gives two empty strings, which match any
                    // board because every string starts with the empty string.
                    if( !filename.equals(name) ){
                        hwc = filename.substring(name.length() + 1);
                    }

                    offset = hwc.indexOf("_");
					if (offset != -1) {
						if ((offset + 1) < hwc.length()){
						   hwversion = hwc.substring(offset + 1);
						}
						hwc = hwc.substring(0, offset);
                    }

                    Log.d("Config", "hwc="+hwc+", version="+hwversion);

                    if( !HWC.startsWith(hwc) )
                         continue;
                    if( !HWVERSION.startsWith(hwversion) )
                         continue;
                    int current_hwc_len = hwc.length();
                    int current_version_len = hwversion.length();

                    // A candidate replaces the current pick only when neither its hwc nor its
                    // version is shorter. With cit_config_AB.xml chosen (2, 0), cit_config_A_1.xml
                    // (1, 1) is skipped. At equal lengths, the file later in listFiles order wins.
                    if( current_hwc_len<max_hwc_length || current_version_len<max_version_length )
                        continue;

                    Log.d("Config", "resultFileName | resultFileName=" + filename);
                    ret = filename;
                    max_hwc_length = hwc.length();
                    max_version_length = hwversion.length();
                }
            }
        }

        return ret;
    }

    /**
     * Returns true only after the whole document parses. On a parse or read error it returns
     * false, and mParamList keeps what was added before the error. If neither file opens,
     * mParamList is left as it was.
     */
    public static boolean loadParamsFromXml() {
        File file = null;
        FileInputStream fis = null;
        String CIT_CONFIG = "cit_config";
        String VENDOR_DIR = "/vendor/etc/";

        Log.d("Config", "loadParamsFromXml");
        String filePath = "/sdcard/"+CIT_CONFIG+".xml";
        try
        {
            file = new File( filePath );
            fis = new FileInputStream( file );
        }
        catch (FileNotFoundException e){
            Log.d("Config", filePath+" not exist");
            fis = null;
        }
        if( fis == null ){

            // Consulted only when the /sdcard file cannot be opened.
            String buildInFile = getMatchedFile("/vendor/etc", CIT_CONFIG, ".xml", HWC, HWVERSION);

            filePath = VENDOR_DIR +buildInFile + ".xml";
            Log.d("Config", "readFromXml | filePath=" + filePath);
            try
            {
                file = new File( filePath );
                fis = new FileInputStream( file );
            }
            catch (FileNotFoundException e){
                Log.d("Config", filePath + " not exist");
                return false;
            }
        }
        try {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput( fis, "utf-8" );

            String key;
            String value;
            HashMap<String, String> item = null;

            mParamList.clear();
            while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    String tagName = parser.getName();
                    // A repeated item name reuses its existing map, so params from both
                    // occurrences merge and later keys overwrite earlier ones.
                    if (tagName.equals("item")) {
                        key = parser.getAttributeValue(null, "name");
                        item = mParamList.get(key);
                        if (item == null) {
                            Log.d("Config", "new item: " + key);
                            item = new HashMap<String, String>();
                            mParamList.put(key, item);
                        }
                    } else if (tagName.equals("param")) {

                        key = parser.getAttributeValue(null, "key");
                        value = parser.getAttributeValue(null, "value");
                        Log.d("Config", key+"="+value);
                        if (item != null) {
                            item.put(key, value);
                        }
                    }
                }
                parser.next();
            }
            return true;
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }


    /**
     * Returns an empty string when the item or key is absent or the stored value is null, so
     * callers never receive null.
     */
    public static String getParam(String name, String key) {
        Log.d("Config", "getParam name=" + name + ", key=" + key);
        HashMap<String, String> module = mParamListPrivate.get(name);
        if (module == null) {
            module = mParamList.get(name);
        }
        if (module != null) {
            String value = module.get(key);
            Log.d("Config", "value=" + value);
            if (value != null) {
                return value;
            }
        }
        return "";
    }

    public static boolean getParamBool(String name, String key) {
        String value = getParam(name, key);
        Log.d("Config", "getParamBool value=" + value);
        // Matches true in any letter case. Anything else, including an absent param, gives false.
        if ("TRUE".equals(value.toUpperCase())) {
            return true;
        } else {
            return false;
        }
    }

    public static String getParamStrDef(String name, String key, String defValue) {
        String param = getParam(name, key);
        // An absent param and one stored as an empty string both give defValue.
        return "".equals(param)?defValue:param;
    }
}
