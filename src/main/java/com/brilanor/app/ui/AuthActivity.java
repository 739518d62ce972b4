package com.brilanor.app.ui;

import android.app.Activity;

public class AuthActivity extends Activity {
}
