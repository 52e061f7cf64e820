/*
 * Gives each subclassing activity a field holding the shared LVIMSDK instance.
 */
package com.lanvitor.linkvimexample;

import androidx.appcompat.app.AppCompatActivity;

import com.im.imlogic.LVIMSDK;

public class BaseActivity extends AppCompatActivity {
    LVIMSDK mLVIMSDK = LVIMSDK.sharedInstance();
}
