/*
 * An empty screen whose whole behaviour comes from BaseActivity.
 */
package com.sk.weichat.ui.account;

import com.sk.weichat.ui.base.BaseActivity;

public class FindPwdActivity extends BaseActivity {
}
