package com.brilanor.app.ui;

import android.app.Activity;

public class TrainingViewerActivity extends Activity {
}
