package com.calrirel.arrmnke.yxbfbg;

import android.app.Activity;

/** The superclass of the app's screens. */
public class BaseActivity extends Activity {
}
