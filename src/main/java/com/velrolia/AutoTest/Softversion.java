/*
 * Shows a device-information test screen and reports values back to its caller. onCreate fills
 * text views from system properties, sysfs/proc files, TelephonyManager device IDs and the camera
 * module properties, and keeps the touch panel, LCD, camera, IMEI and MEID strings in fields as it
 * goes. A handler task posted 200 ms after creation calls destroy(1). Depending on the "mode"
 * intent extra, destroy either broadcasts one requested value with the com.mmi.helper.response
 * action or returns the collected fields in a result intent, then finishes. The result fields are
 * set while onCreate runs, so destroy relies on onCreate having completed.
 */
package com.velrolia.AutoTest;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Softversion extends Activity {

	private TextView mImei1;
	private TextView mImei2;
	private TextView baseband_version;
	private TextView serial_no;
	private TextView mEfs;
	private TextView mBsp;
	private TextView mCta;
	private TextView external;
    private TextView mExternal;
    private TextView mInternal;
    private TextView lcm_info;
    private TextView lcm;
    private TextView camera_info;
    private TextView camera;
    private TextView tp_color, tp_colorinfo;
    /**
     * Comma-separated list of camera keys to show, one row each in list order; it must be assigned
     * before setCameraInfo2 splits it.
     */
    public String camera_param_prop;
    private TextView tp, tp_version, cutoff115;
    private TextView hardware_version, hardware, cutoff16;
    private TextView cpu_id,area3133;
    private TextView mTestinf;
    private TelephonyManager mTelephonyManager;
    private boolean mTestOver;
    private String mode;
    private Point point;
    private ImageView imSerial, imImei;
    private String mValuePlatformVersion;
    StringBuilder mGlobal_sb = new StringBuilder();
	private int TPNumber = -1;
    private TextView mBuildNum;
    private TextView mKernelVer;

    /**
     * Fallback key list used when the AutoTest params hold no camera_param entry.
     */
    public static String DEFAULT_PARAM = "wide,front,ultra,macro,depth";
    public static String KEY_CAMERA_PARAM  = "camera_param";
    public static String PARAMS_NAME = "AutoTest";
    /**
     * Filled by getSN during onCreate and sent unchanged by destroy in "serialno" mode.
     */
    private String sn = null;
    private String sim1_imsi;
    private String sim2_imsi;
    private String efs = null;
    private String info = null;

	/**
	 * These five fields go into the result intent; any still null when destroy runs is replaced by
	 * a placeholder there.
	 */
	private String mImeiNum = null;
	private String mMeidNum = null;
	private String back = null;
	private String front = null;
        private String TP_version = null;
        private String LCD_version = null;

	private static final String LOG_TAG = "Midtest-systeminfo";
    private Handler mHandler = new Handler();
    /**
     * Ends the screen automatically with result 1, the same result as the OK button listener.
     */
    private Runnable mPassTask = new Runnable() {
        @Override
        public void run() {
            destroy(1);
        }
    };

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.softversion);

        mTelephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

        // mode selects what destroy reports; a null or unrecognised mode takes the result-intent
        // branch.
        if(getIntent() != null){
            mode = getIntent().getStringExtra("mode");
        }

        external = findViewById(R.id.external);

        mBuildNum = findViewById(R.id.build_number);
        mKernelVer = findViewById(R.id.kernel_version);
        mExternal = findViewById(R.id.external__version);
        mInternal = findViewById(R.id.internal_version);

        mBuildNum.setText(Build.DISPLAY);
        mKernelVer.setText(getFormattedKernelVersion());
        // "unknown" is shown when the property is unset.
        mExternal.setText(SystemProperties.get("ro.build.version.external", "unknown"));
        mInternal.setText(SystemProperties.get("ro.build.version.internal", "unknown"));

        // Must run before setCameraInfo2 below, which reads camera_param_prop.
        camera_param_prop = Config.getParamStrDef(PARAMS_NAME, KEY_CAMERA_PARAM, DEFAULT_PARAM);

        // Display size in pixels, used to size the IMEI QR codes.
        point = new Point();
        getWindowManager().getDefaultDisplay().getSize(point);

        /* adding for tp version info */
            tp_color = findViewById(R.id.tp_color);
            tp_colorinfo = findViewById(R.id.tp_colorinfo);
            tp = findViewById(R.id.tp);
            tp_version = findViewById(R.id.tp_version);
            cutoff115 = findViewById(R.id.cut_off_line115);
            area3133 = findViewById(R.id.area3133);

            tp.setVisibility(View.VISIBLE);
            tp_version.setVisibility(View.VISIBLE);
            // setTpVersion writes into tp, so the view lookups above must come first.
            setTpVersion();
            tp_color.setVisibility(View.VISIBLE);
            tp_colorinfo.setVisibility(View.VISIBLE);
            /* adding for lcm info */
            lcm_info = findViewById(R.id.lcm_info);
            lcm = findViewById(R.id.lcm);
            lcm_info.setVisibility(View.VISIBLE);
            lcm.setVisibility(View.VISIBLE);
            setLCMInfo();
            /* adding for camera info */
            camera_info = findViewById(R.id.camera_info);
            camera = findViewById(R.id.camera);
            camera_info.setVisibility(View.VISIBLE);
            camera.setVisibility(View.VISIBLE);
            setCameraInfo2();

        baseband_version = findViewById(R.id.baseband_version);
        baseband_version.setText(SystemProperties.get("gsm.version.baseband"));


        serial_no = findViewById(R.id.serial_no);
        mImei1 = findViewById(R.id.imei1);
        mImei2 = findViewById(R.id.imei2);
        mEfs = findViewById(R.id.efs);
        mBsp = findViewById(R.id.bsp);
        mCta = findViewById(R.id.cta);
        mTestinf = findViewById(R.id.testinf2_id);

        imSerial = findViewById(R.id.serial_no_image);
        imImei = findViewById(R.id.imei1_image);

        mBsp.setText(SystemProperties.get("ro.build.version.bsp"));
        mCta.setText("LLDLMOX.1.0_T865");
        serial_no.setText("Serial No:" + getSN());


        // The phone type of slot 0 decides which device ID is labelled IMEI and which MEID; for
        // any other type both rows keep their layout text unless the evdo_gsm branch below sets
        // them.
        int currentNetType = Util.getCurrentPhoneType(0);

        TelephonyManager mtelephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (TelephonyManager.PHONE_TYPE_CDMA == currentNetType){
                Log.d("MidtestDev", "-----1----");
                mImei1.setText("IMEI: " + mtelephonyManager.getDeviceId(1));
                try {
                    // For a 1080-pixel-wide display this passes 540 and 135; if encoding throws,
                    // the image is hidden instead of failing the screen.
                    imImei.setImageBitmap(EncodingHandler.createQRCode(mtelephonyManager.getDeviceId(1), (point.x)/2, (point.x/8)));
                    imImei.setVisibility(View.VISIBLE);
                }catch(Exception e){
                    imImei.setVisibility(View.GONE);
                }
                mImei2.setText("MEID: " + mtelephonyManager.getDeviceId(0));

        }

        if (TelephonyManager.PHONE_TYPE_GSM == currentNetType){
                Log.d("MidtestDev", "-----2----");
                mImei1.setText("IMEI: " + mtelephonyManager.getDeviceId(0));
                try {
                    imImei.setImageBitmap(EncodingHandler.createQRCode(mtelephonyManager.getDeviceId(0), (point.x)/2, (point.x/8)));
                    imImei.setVisibility(View.VISIBLE);
               }catch(Exception e){
                    imImei.setVisibility(View.GONE);
                }
                mImei2.setText("IMEI: " + mtelephonyManager.getDeviceId(1));
        }

	   // Runs after the phone-type checks, so on evdo_gsm builds it overwrites both rows whatever
	   // the phone type was.
	   String build_network_type = SystemProperties.get("ro.build.network.type");

            if(build_network_type.equals("evdo_gsm")){
                // The NV item bytes are hex-encoded in reverse order by bytesToString; when the
                // read returns null the slot 0 device ID is used as MEID instead.
                byte[] strMeid = Config.readNVItems(5598);
                if (strMeid != null) {
                    mMeidNum = bytesToString(strMeid);
                    Log.d(LOG_TAG, "mMeidNum=" + mMeidNum);
                }
                else{
                    mMeidNum = mtelephonyManager.getDeviceId(0);
                }
                Log.d("MidtestDev", "-----3----");
                mImei1.setText("IMEI: " + mtelephonyManager.getDeviceId(1));
                try {
                    imImei.setImageBitmap(EncodingHandler.createQRCode(mtelephonyManager.getDeviceId(1), (point.x)/2, (point.x/8)));
                    imImei.setVisibility(View.VISIBLE);
                }catch(Exception e){
                    imImei.setVisibility(View.GONE);
                }

                mImei2.setText("MEID: " + mMeidNum);
            }

       // Values for the result intent: IMEI always comes from slot 1, and MEID keeps the NV value
       // if one was read, otherwise slot 0.
       mImeiNum = mtelephonyManager.getDeviceId(1);
       if (mMeidNum == null) {
           mMeidNum = mtelephonyManager.getDeviceId(0);
       }

        cpu_id = findViewById(R.id.cpu_id);
        cpu_id.setText(SystemProperties.get("ro.serialno"));

                hardware_version = findViewById(R.id.hardware_version);
                hardware = findViewById(R.id.hardware);
                cutoff16 = findViewById(R.id.cut_off_line16);
                hardware_version.setVisibility(View.VISIBLE);
                hardware.setVisibility(View.VISIBLE);
                cutoff16.setVisibility(View.VISIBLE);

              /* hardware version letter derived from the platform version; not displayed */
                if(getPlatformVersion()){
                      int value = Integer.parseInt(mValuePlatformVersion);
                      char ch = (char) ((value & 0xffff) + 'A');
                      String bct = Character.toString(ch);
                }
           // Both hardware rows end up hidden, overriding the VISIBLE calls above.
           hardware_version.setVisibility(View.GONE);
           hardware.setVisibility(View.GONE);

        Button button = findViewById(R.id.ok_button);
        Button button1 = findViewById(R.id.error_button);
        button.setOnClickListener(listener);
        button1.setOnClickListener(listener2);
        // With both buttons disabled, the 200 ms mPassTask is what normally closes the screen.
        button1.setEnabled(false);
        button.setEnabled(false);
        mTestOver = false;
        mHandler.postDelayed(mPassTask, 200L);
	}

    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	destroy(1);
        }
    };
    
    View.OnClickListener listener2 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	Log.d(LOG_TAG, "destroy -1");
        	destroy(-1);
        }
    };

    /**
     * Presence of this node selects it as the first touch panel version source.
     */
    private boolean istpFileExists() {
        String path = "/sys/bus/i2c/devices/1-0040/fts_fw_version";

        File file = new File(path);

        return file.exists();
    }

    private boolean istpNO2FileExists() {
        String path = "/sys/android_tp/tp_info";
        File file = new File(path);

        return file.exists();
    }

        /**
         * Reads the first line of the first existing touch panel info source into the tp view and
         * TP_version.
         */
        private void setTpVersion(){
                final String file;
		BufferedReader reader = null;

                try
                {
                    // Sources are checked in priority order; the last path is used without an
                    // existence check, so a missing file surfaces as an IOException.
                    if(istpFileExists())
                        file="/sys/bus/i2c/devices/1-0040/fts_fw_version";
                    else if(istpNO2FileExists())
                        file="/sys/android_tp/tp_info";
                    else
                        file="/proc/tp_info";

                reader = new BufferedReader(new FileReader(file), 256);
                try
                {
                    String tpstring = reader.readLine();
                    Log.d(LOG_TAG, "alex - tp Version = " + tpstring);
                    tp.setText(tpstring);
                    TP_version = tpstring;
                }finally
                {
                    // Closing in finally releases the file even when readLine throws.
                    reader.close();
                }
                }catch(IOException e){
                    e.printStackTrace();
                }
        }

    // Hex-encodes the bytes in reverse order
    private static String bytesToString(byte[] bytes) {
        // Null input yields null rather than an empty string.
        if (bytes == null) return null;
        final char[] hexDigits = "0123456789ABCDEF".toCharArray();
        char[] chars = new char[bytes.length * 2];
        int k = 0;
        int start = bytes.length-1;
        // Walks from the last byte to the first, so {0x12, 0xAB} becomes "AB12".
        for (int i = start; i >= 0; i--) {
            // The mask after the shift is needed because bytes are signed: 0xAB is -85, shifting
            // gives -6, and masking with 0x0F gives 10, i.e. 'A'.
            chars[k++] = hexDigits[(bytes[i] >> 4) & 0x0F];
            chars[k++] = hexDigits[bytes[i] & 0x0F];
        }
        return new String(chars);
    }

/**
 * Reads the first line of the LCD name node into the lcm view and LCD_version; on IOException both
 * stay as they were.
 */
private void setLCMInfo(){

        BufferedReader br = null;

        try
        {
                        br = new BufferedReader(new FileReader("/sys/android_lcd/lcd_name"), 256);
                        try{
                        String line = br.readLine();
                        Log.d("MidtestDev", "setLCMInfo = "+line);
                        lcm.setText(line);
                        LCD_version = line;
                        }finally{
				    br.close();
				}
	}catch(IOException e){
	     e.printStackTrace();
	}
}

	/**
	 * Builds one "key=value" line per requested camera key from the semicolon-separated key=value
	 * pairs in the camera module properties.
	 */
	private void setCameraInfo2(){
		Map<String,String> mCamerParams = new HashMap<>();

		// The three properties are joined with no separator, so a pair split across them only
		// parses if the earlier property ends with ';'.
		String camera_string = SystemProperties.get("persist.vendor.camera.mi.module.info","none")
							+ SystemProperties.get("persist.vendor.camera.mi.module.infoext","none")
							+ SystemProperties.get("persist.vendor.camera.mi.module.infoext2","");
		StringBuilder sb = new StringBuilder();
		String[] camera_params = camera_param_prop.split(",");

		Log.d(LOG_TAG, "camerainfo:" + camera_string + " camera_param_prop: " + camera_param_prop);

		String[] camera_strings = camera_string.split(";");
		for (int i = 0 ; i < camera_strings.length; i++){
			if(camera_strings[i].contains("=")){
				// The key is the text before the first '='; the value is the text between the
				// first and second '=', so "wide=" maps to "" and a repeated key keeps its last
				// value.
				mCamerParams.put(camera_strings[i].split("=")[0],camera_strings[i].split("=", -1)[1]);
			}
		}
		// Example: pairs "wide=A;front=B" with keys "wide,front,ultra" give
		// "wide=A\nfront=B\nultra=none\n".
		for (int j = 0; j < camera_params.length; j++){
			String value = mCamerParams.get(camera_params[j]);
			if(value == null){
				sb.append(camera_params[j]+"=none");
			}
			else{
				sb.append(camera_params[j]+"="+value);
			}
			sb.append("\n");
		}
		// The same text is returned as the "back" extra by destroy.
		back = sb.toString();
		camera.setText(back);
		Log.d(LOG_TAG, "setCameraInfo2 back:" + back);
	}

    /**
     * Stores the property in sn as a side effect, which destroy later sends in "serialno" mode.
     */
    private String getSN(){
        sn = SystemProperties.get("ro.ril.oem.sno", null);

        if (sn != null) {
            return sn;
        }else return null;

    }
    
    /**
     * Reports according to mode and always finishes the activity; setResult is called only in the
     * final branch, so broadcast modes finish without setting a result.
     */
    private void destroy(final int result) {
        Log.d(LOG_TAG, "destroy result : " + result);
    	// Each broadcast mode also records its value in Util.mHash under its own key.
    	if ("serialno".equals(mode)) {
            Intent i =  new Intent();
            i.setAction("com.mmi.helper.response");
            i.putExtra("type","sn");
            i.putExtra("value",sn);
            Util.mHash.put("sn",sn);
            sendBroadcast(i);
    	} else if ("sim1_imsi".equals(mode)) {
            Intent i =  new Intent();
            // "sim1" is read from slot index 1 and "sim2" from slot index 0.
            sim1_imsi = getSimImsi(1);
            Log.d(LOG_TAG, "destroy: sim1>>"+sim1_imsi);
            i.setAction("com.mmi.helper.response");
            i.putExtra("type","sim1_imsi");
            i.putExtra("value",sim1_imsi);
            Util.mHash.put("sim1",sim1_imsi);
            sendBroadcast(i);
    	} else if ("sim2_imsi".equals(mode)) {
            Intent i =  new Intent();
            sim2_imsi = getSimImsi(0);
            Log.d(LOG_TAG, "destroy: sim2>>"+sim2_imsi);
            i.setAction("com.mmi.helper.response");
            i.putExtra("type","sim2_imsi");
            i.putExtra("value",sim2_imsi);
            Util.mHash.put("sim2",sim2_imsi);
            sendBroadcast(i);
    	} else if ("software_version".equals(mode)) {
            Intent i =  new Intent();
            i.setAction("com.mmi.helper.response");
            i.putExtra("type","software_version");
            i.putExtra("value",getSoftVersion());
            // getSoftVersion is read twice, once for the broadcast and once for Util.mHash.
            Util.mHash.put("softversion",getSoftVersion());
            sendBroadcast(i);
    	} else {
                // Placeholders keep every extra non-null: "00000" for the device IDs and "unknow"
                // for unread hardware info.
                if(mMeidNum == null){
                    mMeidNum = "00000";
                }
                if(mImeiNum == null){
                    mImeiNum = "00000";
                }

                if(back == null){
                    back = "unknow";
                }

                if(LCD_version == null){
                    LCD_version = "unknow";
                }

                if(TP_version == null){
					TP_version = "unknow";
				}
                Intent intent = new Intent();
                intent.putExtra("meid",mMeidNum);
                intent.putExtra("imei",mImeiNum);
                intent.putExtra("back",back);
                intent.putExtra("lcd",LCD_version);
                intent.putExtra("tp",TP_version);
                // result is 1 from the OK button or the timed task, -1 from the error button, and
                // 2 from the menu key path.
                setResult(result,intent);

    	}
    	finish();
    }
    
    private String getSimImsi(int slotId){
        return Util.getSubscriberId(slotId);
    }

    private String getSoftVersion() {
        return SystemProperties.get("ro.build.version.incremental");
    }
    
    /**
     * Returns true only when the platform version node yields a line, leaving it in
     * mValuePlatformVersion; an empty file or read error returns false.
     */
    private boolean getPlatformVersion() {

            BufferedReader br = null;
            try {
                    br = new BufferedReader(new FileReader("/sys/devices/system/soc/soc0/platform_version"), 256);
                    try {
            mValuePlatformVersion = br.readLine();
            Log.d(LOG_TAG, "Platform Version = " + mValuePlatformVersion);
                    } finally {
                            br.close();
                    }
              return mValuePlatformVersion != null;
            } catch (IOException e) {
                    e.printStackTrace();
                    return false;
            }
    }

    /**
     * Consumes the listed hardware keys so they do nothing on this screen; keys not listed, such
     * as BACK, go to the default handling.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_POWER:
            case KeyEvent.KEYCODE_CAMERA:
            case KeyEvent.KEYCODE_CALL:
            case KeyEvent.KEYCODE_SEARCH:
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_FOCUS:
                return true;
            // The menu key reports result 2 only on key release and only once mTestOver is true;
            // it is consumed either way.
            case KeyEvent.KEYCODE_MENU:
                if (event.getAction() == KeyEvent.ACTION_UP && mTestOver == true) {
                	Log.d(LOG_TAG, "destroy 2");
                	destroy(2);

                }
                return true;
            case KeyEvent.KEYCODE_ENTER:
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENDCALL:
            	return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Formats the first line of /proc/version as "release-commit", then "user@host build", then
     * the remaining text, or returns "Unavailable" on a read error or a line the pattern does not
     * match.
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

            // Group 2 keeps the user and the host up to the first dot, and one level of nested
            // parentheses is allowed in the skipped compiler text.
            final String PROC_VERSION_REGEX = "\\w+\\s+" + /* ignore: Linux */
                "\\w+\\s+" + /* ignore: version */
                "([^\\s]+)\\s+" + /* group 1: 2.6.22-omap1 */
                "\\(([^\\s@]+(?:@[^\\s.]+)?)[^)]*\\)\\s+" + /* group 2: (xxxxxx@xxxxx.constant) */
                "\\((?:[^(]*\\([^)]*\\))?[^)]*\\)\\s+" + /* ignore: (gcc ..) */
                "([^\\s]+)\\s+" + /* group 3: #26 */
                "(?:PREEMPT\\s+)?" + /* ignore: PREEMPT (optional) */
                "(.+)"; /* group 4: date */

            Pattern p = Pattern.compile(PROC_VERSION_REGEX);
            Matcher m = p.matcher(procVersionStr);

            // matches requires the whole line to fit the pattern, not just a prefix.
            if (!m.matches()) {
                Log.e(LOG_TAG, "Regex did not match on /proc/version: " + procVersionStr);
                return "Unavailable";
            } else if (m.groupCount() < 4) {
                Log.e(LOG_TAG, "Regex match on /proc/version only returned " + m.groupCount()
                        + " groups");
                return "Unavailable";
            } else {
                // The commit id property is inserted after the kernel release, e.g. "4.19.157-"
                // followed by the property value.
                String gitSha1 = SystemProperties.get("ro.custom.gitcommit.id");
                return (new StringBuilder(m.group(1)).append("-")
                      .append(gitSha1)).append("\n")
                      .append(m.group(2)).append(" ")
                      .append(m.group(3)).append("\n")
                      .append(m.group(4)).toString();
            }
        } catch (IOException e) {
            Log.e(LOG_TAG,
                "IO Exception when getting kernel version for Device Info screen",
                 e);

            return "Unavailable";
        }
    }
}
