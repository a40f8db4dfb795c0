/*
 * Waits for request broadcasts and opens the test screen that matches each request's type.
 * onCreate empties the shared Util.mHash results map and fills a table from type strings to
 * activity classes. It then registers a receiver for the request action that only accepts senders
 * holding Util.PERMISSION_AUTOTEST. For each broadcast the receiver reads the type extra and
 * starts the mapped activity in a new task, passing the type on as the mode extra; onDestroy
 * unregisters the receiver and empties the table.
 */
package com.velrolia.AutoTest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import java.util.HashMap;

public class MmiAutoTest extends BaseActivity {

    private MyReceiver receiver=new MyReceiver();
    /**
     * Several types map to one class, such as the four that open Softversion; those launches
     * differ only in the mode extra they carry.
     */
    private HashMap<String,Class> cache=new HashMap<String, Class>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("AutoTest-minijoy", "onCreate: ");
        setContentView(R.layout.mmiautotest);
        // Starts each run with an empty shared results map, which MmiResultActivity later reads to
        // decide pass or fail.
        Util.mHash.clear();
        initData();
        register();
    }

    private void initData(){
        cache.put("test_tp",TpSelftest.class);
        cache.put("calibration_ps",Proximity.class);
        cache.put("calibration_gs",Gyroscope.class);
        cache.put("serialno",Softversion.class);
        cache.put("software_version",Softversion.class);
        cache.put("sim1_imsi",Softversion.class);
        cache.put("sim2_imsi",Softversion.class);
        cache.put("test_touch_line",Touchpanel_v2.class);
        cache.put("test_key",Keyboard.class);
        cache.put("battery_current",ChargerIn.class);//充电
        cache.put("battery_voltage",ChargerIn.class);//充电

        cache.put("led_breath_red",LED.class);//LED测试前半步
        cache.put("led_breath_shutdown",LED.class);//LED测试后半步
        cache.put("write_mmi_flag",MmiResultActivity.class);//写入返回
        cache.put("test_otg",CitOtgIn.class);//OTG免切换模式
        cache.put("test_fp",FingerprintEnroll.class);//指纹录入
    }
    /**
     * 解注册
     */
    private void unregister(){
        if(receiver!=null){
            unregisterReceiver(receiver);
        }
    }
    /**
     * 注册广播
     */
    private void register(){
        Log.d("AutoTest-minijoy", "register: ");
        IntentFilter filter=new IntentFilter();
        filter.addAction("com.mmi.helper.request");
        registerReceiver(receiver,filter,Util.PERMISSION_AUTOTEST,null);
    }
    /**
     * 打开测试界面
     * @param type key
     */
    private void startActivity(String type){

        // Null or unknown types are ignored, so a request with any other type opens nothing.
        if(type==null||!cache.containsKey(type)){return;}
        Intent intent=new Intent();
        intent.setClass(this,cache.get(type));
        intent.putExtra("mode",type);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // This overload takes a String; the call here resolves to the Activity method that takes
        // an Intent.
        startActivity(intent);
    }
    @Override
    public void onDestroy() {
        unregister();
        cache.clear();
        super.onDestroy();
    }

    public class MyReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            if("com.mmi.helper.request".equals(intent.getAction())){
                Bundle bundle=intent.getExtras();
                // The type extra is the key looked up in the table by startActivity.
                String type=bundle.getString("type");
                Log.d("AutoTest-minijoy", "onReceive: type>>"+type);
                startActivity(type);
            }
        }
    }
}
