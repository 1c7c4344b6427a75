/*
 * Test screen that loads activity_test_bearing, sets the CusDirectionBearingView to a bearing of
 * 260 and a value of 320, then calls invalidate so the view redraws with those values.
 */
package com.melvelin.test;

import android.os.Bundle;

import com.melvelin.base.BaseActivity;
import com.melvelin.callcar.R;
import com.melvelin.view.CusDirectionBearingView;

public class Activity_TestBearing extends BaseActivity {

    private CusDirectionBearingView bt_seckill;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_test_bearing);

        bt_seckill = findViewById(R.id.bt_seckill);
        bt_seckill.setDirectioin_bearing(260d);
        bt_seckill.setDirection_val(320d);
        bt_seckill.invalidate();
    }
}
