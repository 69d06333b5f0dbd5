/*
 * Main screen activity; all of its behavior comes from BaseActivity.
 */
package com.sk.weichat.ui;

import com.sk.weichat.ui.base.BaseActivity;

public class MainActivity extends BaseActivity {
}
