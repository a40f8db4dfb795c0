/*
 * Reduces the stored test results to one verdict and broadcasts it on the response action as the
 * write_mmi_flag result. checkResult runs once in onCreate. One second after resume, reportResult
 * sends pass only when no pass/fail entry reads fail and every string entry is present, then
 * finishes.
 */
package com.velrolia.AutoTest;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

public class MmiResultActivity extends Activity {

    private Handler mhandler=new Handler();
    private String[] mStringResult={"current","voltage","sn","sim1","sim2","softversion"};
    private String[] mPassResult={"tp","touch","ps","gs","key","otg","fp"};
    private boolean mStringPresent=true;
    private boolean mPass=true;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mmi_result);
        checkResult();
    }
    @Override
    protected void onResume() {
        super.onResume();
        //给一段停留时间，避免界面不正确
        mhandler.postDelayed(mRunnable,1000);
    }
    private Runnable mRunnable=new Runnable() {
        @Override
        public void run() {
            reportResult();
        }
    };

    //广播回写测试结果
    private void reportResult() {
        Intent intent=new Intent();
        intent.setAction("com.mmi.helper.response");
        intent.putExtra("type","write_mmi_flag");
        if(mPass&&mStringPresent){
            intent.putExtra("value", "pass");
        }else{
            intent.putExtra("value", "fail");
        }
        sendBroadcast(intent);
        finish();
    }
    //检测所有结果
    private void checkResult(){
        for(int i=0;i<mPassResult.length;i++){
            // Only the exact value fail fails this check, so a missing entry does not; e.g. key =
            // fail gives fail, while an absent otg still allows pass.
            if("fail".equals(Util.mHash.get(mPassResult[i]))){
                mPass=false;
                break;
            }
        }
        for(int i=0;i<mStringResult.length;i++){
            if(Util.mHash.get(mStringResult[i])==null){
                mStringPresent=false;
                break;
            }
        }
    }
}
