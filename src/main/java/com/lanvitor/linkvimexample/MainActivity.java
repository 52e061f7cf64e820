package com.lanvitor.linkvimexample;

import android.os.Bundle;

public class MainActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLVIMSDK.initWithAppId(getApplication(), getString(R.string.im_app_id), getString(R.string.im_app_secret));
        mLVIMSDK.start();
    }
}
