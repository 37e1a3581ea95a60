/*
 * Registers each activity that extends this class with XMPPService when it is created and removes
 * it when it is destroyed, so subclasses are tracked without doing it themselves.
 */
package com.galvirel.cbh21mobile.ui.im;

import android.os.Bundle;

import com.galvirel.cbh21mobile.ui.base.BaseActivity;
import com.galvirel.cbh21mobile.ui.im.service.XMPPService;

public class IMBaseActivity extends BaseActivity {  
	 /** 
     * 跳转activity的时候注意修改 addActivity/removeActivity 
     */  
    @Override  
    protected void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);  
        XMPPService.addActivity(this);
    } 
    @Override  
    protected void onDestroy() {  
        super.onDestroy();  
        XMPPService.removeActivity(this);
    }  
  
    @Override  
    protected void onResume() {    
        super.onResume();  
    }  
}
