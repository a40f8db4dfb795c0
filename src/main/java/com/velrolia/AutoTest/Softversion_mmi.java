/*
 * Builds a device-information screen for a factory test and hands the collected identifiers back
 * to the calling activity. onCreate fills the views from several sources: build and system
 * properties, sysfs and procfs files for the touch panel, LCD, camera and kernel, raw NV reads for
 * the IMEI, MEID and serial, and TelephonyManager on evdo_gsm builds. The serial and IMEI are also
 * drawn as QR codes. The readers store what they find in string fields, and destroy() packs those
 * into the result Intent. A Handler task calls destroy(1) 200 ms after onCreate, so the screen
 * normally closes without any input; the OK and error buttons finish with 1 or -1.
 */
package com.velrolia.AutoTest;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Softversion_mmi extends Activity {

    /**
     * Filled with the default display size in onCreate; only x is used, to size the QR images, so
     * it must be set before getSN or either QR call runs.
     */
    private Point point;
  
    /**
     * Raw bytes of the serial read in getSN; if this is null the serial text and the Sn_mmi field
     * stay null.
     */
    private byte[] result;   


    private TextView lcm_info;
    private TextView lcm;
    private TextView camera_info;
	private TextView camera;
    private TextView hardware_version;
    private TextView hardware;
    private TextView tp_color;
    private TextView tp_colorinfo;
    private TextView tp;
    private TextView tp_version;
    private TextView baseband_version;
    private TextView cpu_id;
    private TextView cutoff16;
    private TextView cutoff115;
    private TextView area3133;
    private TextView serial_no;
    private ImageView imSerial;   
    private TextView mImei1;
    private TextView mImei2;
    private TextView mEfs;
    private TextView mBsp;
    private TextView mCta;
    private TextView mTestinf;
    private ImageView imImei;

    private TextView mBuildNum;
    private TextView mKernelVer;
    private TextView mExternal;
    private TextView mInternal;
    private TextView external;

    /**
     * Gates destroy(2) on MENU key-up in dispatchKeyEvent; onCreate sets it to false.
     */
    private boolean mTestOver;

    /**
     * These values are filled while onCreate runs and sent back by destroy; any that are still
     * null are swapped for placeholder strings there.
     */
    private String mImeiNum = null;
    private String mMeidNum = null;
    private String Sn_mmi = null;
    private String back = null;
    private String front = null;
    private String LCD_version = null;
    private String TP_version = null;

    /**
     * Created in a field initializer, so it posts to the looper of the thread that builds the
     * activity.
     */
    private Handler mHandler = new Handler();
    /**
     * Posted from the end of onCreate; finishes with result 1 and the collected extras.
     */
    private Runnable mPassTask = new Runnable() {
        @Override
        public void run() {
            destroy(1);
        }
    };

    /**
     * Replaces null fields with placeholders, so each extra below always holds a non-null string,
     * then sets the result code and finishes. For example, if the LCD file could not be read, the
     * caller receives "unkown" under "lcd".
     */
    public void destroy(int result) {
        Log.d("Midtest-systeminfo", "destroy result : " + result);
        if(mMeidNum == null){
            mMeidNum = "00000";
        }
        if(mImeiNum == null){
            mImeiNum = "00000";
        }
        if(Sn_mmi == null){
            Sn_mmi = "00000";
        }
        if(back == null){
            back = "unkown";
        }
        if (LCD_version == null){
            LCD_version = "unkown";
        }
        if (TP_version == null){
            TP_version = "unknow";
        }
        Intent intent = new Intent();
        intent.putExtra("meid", mMeidNum);
        intent.putExtra("imei", mImeiNum);
        intent.putExtra("Sn", Sn_mmi);
        intent.putExtra("back", back);
        intent.putExtra("lcd", LCD_version);
        intent.putExtra("tp", TP_version);
        setResult(result, intent);
        finish();
    }

    /**
     * OK button: finishes with result 1.
     */
    View.OnClickListener listener = new View.OnClickListener() {
        public void onClick(View v) {
            destroy(1);
        }
    };
    /**
     * Error button: finishes with result -1.
     */
    View.OnClickListener listener2 = new View.OnClickListener() {
        public void onClick(View v) {
            Log.d("Midtest-systeminfo", "destroy -1");
            destroy(-1);
        }
    };

    /**
     * RawData[0] is a count n of the bytes that follow. The first byte gives only its high nibble,
     * and each later byte gives its low nibble and then its high nibble, so the result is 2n-1 hex
     * digits. Example: {3, 0xA1, 0x32, 0x54} gives "A" + "23" + "45" = "A2345". Null input returns
     * null, and a count of zero returns "". The count must not exceed RawData.length - 1.
     */
    private static String getImei(byte[] RawData) {
            StringBuilder ret = null;

            int HiByte = 0;
            if (RawData == null) {
                    return null;
            }

            // The capacity is 2n-1, clamped to 0, because a zero count or a negative signed-byte
            // count would otherwise give a negative size.
            ret = new StringBuilder(Math.max(2 * RawData[0] - 1, 0));

            for (int i = 1; i <= RawData[0]; i++) {
                    // Bytes are signed, so the "& 0xF" masks drop sign-extension bits from the
                    // shift.
                    if (i > 1) {                            
                            HiByte = (RawData[i] >> 4) & 0xF;
                            ret.append("0123456789ABCDEF".charAt(0x0F & RawData[i]));
                    } else {
                            HiByte = (RawData[i] >> 4) & 0x0F;
                    }
                    ret.append("0123456789ABCDEF".charAt(HiByte));
            }

            return ret.toString();
    }

    /**
     * Reads the bytes from last to first and writes each one as two uppercase hex digits, high
     * nibble first. Example: {0x12, 0xAB} gives "AB12"; an empty array gives "".
     */
    private static String bytesToString(byte[] RawData) {
            StringBuilder ret = null;

            if (RawData == null) {
                    return null;
            }

            ret = new StringBuilder(2 * RawData.length);

            for (int i = RawData.length - 1; i >= 0; i--) {
                    ret.append("0123456789ABCDEF".charAt((RawData[i] >> 4) & 0x0F));
                    ret.append("0123456789ABCDEF".charAt(0x0F & RawData[i]));
            }

            return ret.toString();
    }

    /**
     * Static reference to the most recently created screen, assigned in onCreate.
     */
    public static Softversion_mmi instance = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.softversion);
              external = this.findViewById(R.id.external);
        mBuildNum = this.findViewById(R.id.build_number);
        mKernelVer = this.findViewById(R.id.kernel_version);
        mExternal = this.findViewById(R.id.external__version);
        mInternal = this.findViewById(R.id.internal_version);


        /* Master software version */
        mBuildNum.setText(android.os.Build.DISPLAY);
        /* Kernel software version */
        mKernelVer.setText(getFormattedKernelVersion());
        // The two-argument get returns "unknown" when the property is unset.
        mExternal.setText(SystemProperties.get("ro.build.version.external", "unknown"));
        mInternal.setText(SystemProperties.get("ro.build.version.internal", "unknown"));


        WindowManager wm = getWindowManager();
        Display display = wm.getDefaultDisplay();
        point = new Point();
        // The display size must be read before setTpVersion and the QR code calls below, which use
        // point.x.
        display.getSize(point);
        tp_color = this.findViewById(R.id.tp_color);
        tp_colorinfo = this.findViewById(R.id.tp_colorinfo);
        tp = this.findViewById(R.id.tp);
        tp_version = this.findViewById(R.id.tp_version);
        cutoff115 = this.findViewById(R.id.cut_off_line115);
        area3133 = this.findViewById(R.id.area3133);

        tp.setVisibility(View.VISIBLE);
        tp_version.setVisibility(View.VISIBLE);
        // Each set*Info call writes into views looked up just before it, so that order must be
        // kept.
        setTpVersion();
                
        tp_color.setVisibility(View.VISIBLE);
        tp_colorinfo.setVisibility(View.VISIBLE);
        
        
		  lcm_info = this.findViewById(R.id.lcm_info);
        lcm = this.findViewById(R.id.lcm);
        lcm_info.setVisibility(View.VISIBLE);
        lcm.setVisibility(View.VISIBLE);
        setLCMInfo();

            
		camera_info = this.findViewById(R.id.camera_info);
        camera = this.findViewById(R.id.camera);
        camera_info.setVisibility(View.VISIBLE);
        camera.setVisibility(View.VISIBLE);
        setCameraInfo();
   
        instance = this;
        baseband_version = this.findViewById(R.id.baseband_version);
        baseband_version.setText(SystemProperties.get("gsm.version.baseband"));

        serial_no = this.findViewById(R.id.serial_no);
        mImei1 = this.findViewById(R.id.imei1);
        mImei2 = this.findViewById(R.id.imei2);
        mEfs = this.findViewById(R.id.efs);
        mBsp = this.findViewById(R.id.bsp);
        mCta = this.findViewById(R.id.cta);
        mTestinf = this.findViewById(R.id.testinf2_id);
        imSerial = this.findViewById(R.id.serial_no_image);
        imImei = this.findViewById(R.id.imei1_image);

        mBsp.setText(SystemProperties.get("ro.build.version.bsp"));
        mCta.setText("LLDLMOX.1.0_T865");
        // getSN uses imSerial and point, so it must run after both are assigned above.
        serial_no.setText("Serial No:"+getSN());

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);   

        // These buffers are replaced by the NV reads when those succeed; they survive only if the
        // reads throw.
        byte[] meidResult = new byte[1024];
        byte[] imeiResult = new byte[1024];

        try {
            meidResult = Config.readNVItems(5598);
            imeiResult = Config.readNVItems(550);
        } catch (Exception e) {
            meidResult[0] = 0;
            imeiResult[0] = 0;
            Log.e("nvread", e.toString());
        }
        // This is null when the read returns null; destroy then sends "00000" in its place.
        mImeiNum = getImei(imeiResult);

        mImei1.setText("IMEI: "+mImeiNum);

        try {
            // The QR size arguments are half and one eighth of the display width. Any exception
            // from encoding hides the image instead of leaving a stale one.
            imImei.setImageBitmap(EncodingHandler.createQRCode(getImei(imeiResult), point.x / 2, point.x / 8));
            imImei.setVisibility(View.VISIBLE);
        } catch (Exception e2) {
            imImei.setVisibility(View.GONE);
        }

        mMeidNum = bytesToString(meidResult);
        mImei2.setText("MEID:"+mMeidNum);


        // On evdo_gsm builds, the MEID is read again and the IMEI text and QR are replaced with
        // TelephonyManager's device ID for slot 1.
        if(SystemProperties.get("ro.build.network.type").equals("evdo_gsm")){
            byte[] bytemeid = Config.readNVItems(5598);
            if(bytemeid != null){
                mMeidNum = bytesToString(bytemeid);
                Log.d("Midtest-systeminfo","mMeidNum="+mMeidNum);
            }else{
                // Falls back to the slot-0 device ID when the NV read returns null.
                mMeidNum = telephonyManager.getDeviceId(0);
            }

            Log.d("devlog", "-----3----");

            mImei1.setText("IMEI: " + telephonyManager.getDeviceId(1));

            try {
                imImei.setImageBitmap(EncodingHandler.createQRCode(telephonyManager.getDeviceId(1), point.x / 2, point.x / 8));
                imImei.setVisibility(View.VISIBLE);
            } catch (Exception e2) {
                imImei.setVisibility(View.GONE);
            }
            mImei2.setText("MEID: " + mMeidNum);
        }

            
        cpu_id = this.findViewById(R.id.cpu_id);
        cpu_id.setText(SystemProperties.get("ro.serialno"));
            
        hardware_version = this.findViewById(R.id.hardware_version);
        hardware = this.findViewById(R.id.hardware);
        cutoff16 = this.findViewById(R.id.cut_off_line16);

        hardware_version.setVisibility(View.VISIBLE);
        hardware.setVisibility(View.VISIBLE);
        cutoff16.setVisibility(View.VISIBLE);
        if (getPlatformVersion()) {
            Character.toString((char) ('A' + (Integer.parseInt(mValuePlatformVersion) & 0xFFFF)));
        }
        hardware_version.setVisibility(View.GONE);
        hardware.setVisibility(View.GONE);

        Button okButton = findViewById(R.id.ok_button);
        Button errorButton = findViewById(R.id.error_button);
        okButton.setOnClickListener(listener);
        errorButton.setOnClickListener(listener2);

        mTestOver = false;
        // Schedules the automatic finish with result 1 about 200 ms after creation.
        mHandler.postDelayed(mPassTask, 200);
    }
    /**
     * Selects the touch-panel source in setTpVersion: the I2C sysfs node when it exists, otherwise
     * /proc/tp_info.
     */
    private boolean istpFileExists(){
        File tp_file= new File("/sys/bus/i2c/devices/4-004a/fw_version");
        if (tp_file.exists()){
            return true;
        }
        return false;
    }
    /**
     * Shows the first line of the chosen file and keeps it in TP_version. A missing file or read
     * error only prints the stack trace, so TP_version stays null and destroy reports "unknow".
     */
    private void setTpVersion() {
        try {
                BufferedReader reader= null;
                if(istpFileExists()){
                        reader = new BufferedReader(new FileReader("/sys/bus/i2c/devices/4-004a/fw_version"), 256);
                }else{
                        reader = new BufferedReader(new FileReader("/proc/tp_info"), 256);
                }
            try {
                String tpVersion = reader.readLine();
                Log.d("Midtest-systeminfo", "dev - tp Version = " + tpVersion);
                tp.setText(tpVersion);
                TP_version= tpVersion;
            } finally {
                    reader.close();
            }
        } catch (IOException e) {
           e.printStackTrace();
        }
    }

    /**
     * Shows the first line of the LCD name node and keeps it for the "lcd" extra; TP_version and
     * LCD_version are the only values taken from a single line this way.
     */
    private void setLCMInfo() {
        try {
            BufferedReader reader = new BufferedReader(new FileReader("/sys/android_lcd/lcd_name"), 256);
            try {
                String lcm_info = reader.readLine();
                Log.d("devlog","setLCMInfo = "+lcm_info);
                lcm.setText(lcm_info);
                LCD_version = lcm_info;
            } finally {
                    reader.close();
            }
        } catch (IOException e) {
           e.printStackTrace();
        }
    }

    /**
     * Unlike the single-line readers, this reads the whole sensor file one char at a time, so any
     * newlines go into both the view and the "back" extra.
     */
    private void setCameraInfo(){
        try {
            BufferedReader reader = new BufferedReader(new FileReader("/sys/android_camera/sensor"), 256);
            StringBuffer buffer = new StringBuffer();
            try{
                int c;
                while((c = reader.read()) != -1){
                    buffer.append((char) c);
                }
                String camera_info = buffer.toString();
                back = camera_info;
                Log.d("devlog","setCameraInfo = "+camera_info);
                camera.setText(camera_info);
            } finally {
                    reader.close();
            }
        } catch (IOException e) {
           e.printStackTrace();
        }
    }

    /**
     * Converts the raw NV bytes with the platform default charset, shows them as a QR code and
     * stores them in Sn_mmi. When the read returns null, sn keeps its previous value.
     */
    private String getSN() {
        result = Config.readNVItems(6853);
        Log.d("devlogc", "result="+result);
        if(result != null){
            sn = new String(result);
            try {
                imSerial.setImageBitmap(EncodingHandler.createQRCode(sn, point.x/2, point.x/8));
                imSerial.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                Log.d("devlog", "getSN()--Exception--"+e);
                imSerial.setVisibility(View.GONE);
            }
        }
        Sn_mmi = sn;
        return sn;
    }

            
    /**
     * Holds the last non-null line read by getPlatformVersion.
     */
    private String mValuePlatformVersion;
    private String sn = null;
    private String efs = null;
    private String info = null;
    private int TPNumber = -1;

    StringBuilder mGlobal_sb = new StringBuilder();

    /**
     * Returns false on an IOException and when no version has been read (an empty file on the
     * first call); an empty file later keeps the earlier value.
     */
    private boolean getPlatformVersion() {
        boolean bSuccess = true;
        try {
            BufferedReader reader = new BufferedReader(new FileReader("/sys/devices/system/soc/soc0/platform_version"), 256);
            try {
                String mPlatformVersion = reader.readLine();
                if (mPlatformVersion != null) {
                    mValuePlatformVersion = mPlatformVersion;
                }
                Log.d("Midtest-systeminfo", "Platform Version = " + mValuePlatformVersion);
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            bSuccess = false;
            e.printStackTrace();
        }

        // An IOException yields false even if an earlier call had stored a value.
        return bSuccess && mValuePlatformVersion != null;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        switch (keyCode) {

            case KeyEvent.KEYCODE_CALL:
            case KeyEvent.KEYCODE_ENDCALL:
            case KeyEvent.KEYCODE_POWER:
            case KeyEvent.KEYCODE_CAMERA:
            case KeyEvent.KEYCODE_SEARCH:
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_FOCUS:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return true;

            // MENU is the only key that reaches the action switch below.
            case KeyEvent.KEYCODE_MENU:
                break;

            default:
                return super.dispatchKeyEvent(event);
        }
        switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN:
                break;

            case KeyEvent.ACTION_UP:
                // A MENU key-up finishes with result 2 only when mTestOver is true.
                if (mTestOver) {
                    Log.d("Midtest-systeminfo", "destroy 2");
                    destroy(2);
                }
                break;
        }
        return true;
    }


    /**
     * Parses the first line of /proc/version into three display lines: version-gitcommit,
     * user@host with the build number, then the rest. A failed match or an IOException gives
     * "Unavailable".
     */
    private String getFormattedKernelVersion() {
        String procVersionStr;

        try {
            BufferedReader reader = new BufferedReader(new FileReader("/proc/version"), 256);
            try {
                procVersionStr = reader.readLine();
            } finally {
                reader.close();
            }

            // Example: "Linux version 4.9.1 (u@h) (gcc 4.9) #1 PREEMPT rest" gives groups 4.9.1,
            // u@h, #1 and rest. The host part stops before its first dot, and a leading "PREEMPT "
            // is dropped from group 4.
            final String PROC_VERSION_REGEX =
                    "\\w+\\s+" + /*Match "Linux" */
                    "\\w+\\s+" + /*Match "version" */
                    "([^\\s]+)\\s+" + /*Match kernel version, stored in group 1 */
                    "\\(([^\\s@]+(?:@[^\\s.]+)?)[^)]*\\)\\s+" + /*Match "(user@host)" stored in group 2*/
                    "\\((?:[^(]*\\([^)]*\\))?[^)]*\\)\\s+" + /*Match "(gcc ...)"*/
                    "([^\\s]+)\\s+" + /*Match build number stored in group 3 */
                "(?:PREEMPT\\s+)?" + /*Match optional "PREEMPT"*/
                    "(.+)"; /*Match the build date, stored in group 4 */

            Matcher m = Pattern.compile(PROC_VERSION_REGEX).matcher(procVersionStr);
            if (!m.matches()) {
                Log.e("Midtest-systeminfo", "Regex did not match on /proc/version: " + procVersionStr);
                return "Unavailable";
            } else if (m.groupCount() < 4) {
                Log.e("Midtest-systeminfo", "Regex match on /proc/version only returned " + m.groupCount()
                        + " groups");
                return "Unavailable";
            } else {
                String gitSha1 = SystemProperties.get("ro.custom.gitcommit.id");

                // The result for the example above is "4.9.1-" + commit id + "\nu@h #1\nrest",
                // where the commit id comes from the ro.custom.gitcommit.id property.
                return (new StringBuilder(m.group(1)).append("-").append(gitSha1).append("\n")
                                .append(m.group(2)).append(" ")
                                .append(m.group(3)).append("\n")
                                .append(m.group(4)).toString());
            }
        } catch (IOException e) {
            Log.e("Midtest-systeminfo",
                    "IO Exception when getting kernel version for Device Info screen",
                    e);

            return "Unavailable";
        }
    }
}
