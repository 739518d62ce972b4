package com.brilanor.app.ui;

import android.app.Activity;

public class AppUpdateInstallActivity extends Activity {
}
