package com.obvanex.appmill_s301;

import com.obvanex.appcloud.activity.AppcloudMainActivity;

/**
 * 启动界面
 */
public class AppMain extends AppcloudMainActivity {
}
