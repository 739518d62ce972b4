package com.brilanor.app.ui;

import android.app.Activity;

public class SambazaActivity extends Activity {
}
