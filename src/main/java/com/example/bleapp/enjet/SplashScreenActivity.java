/*
 * Shows the splash layout and reveals the language and exit buttons after a fixed delay. Back and
 * the exit button close the screen only once those buttons are visible; the language buttons pass
 * a code to the application's switchLang.
 */
package com.example.bleapp.enjet;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.example.bleapp.enjet.utils.MyBaseActivity;

public class SplashScreenActivity extends MyBaseActivity implements View.OnClickListener {

	/**
	 * Delay in milliseconds (5 s) before the control bar appears.
	 */
	private static final int SPLASH_DELAY = 5000;
	private Button mbtnChinese;
	private Button mbtnEnglish;
	private Button mbtnExit;
	private LinearLayout ll_control;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 5s后显示操作界面
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
            	ll_control.setVisibility(View.VISIBLE);
            }
        }, SPLASH_DELAY);		
	}

	@Override
	protected void initView() {
		View contentView = View.inflate(context, R.layout.activity_splashscreen,
				null);

		addViewToContainer(contentView);

		// initListeners uses these buttons, so initView has to run before it or the listener calls
		// throw on null fields.
		mbtnChinese = (Button) getView(R.id.btnChinese);
		mbtnEnglish = (Button) getView(R.id.btnEnglish);
		mbtnExit = (Button) getView(R.id.btnExit);
		ll_control = (LinearLayout) getView(R.id.ll_control);
	}

	@Override
	protected void initValues() {
	}

	@Override
	protected void initListeners() {
		mbtnChinese.setOnClickListener(this);
		mbtnEnglish.setOnClickListener(this);
		mbtnExit.setOnClickListener(this);
	}

	@Override
	public void onBackPressed() {
		//禁止返回
		if (ll_control.getVisibility() == View.VISIBLE) {
			finish();
		}
	}
	
	@Override
	public void onClick(View v) {
		if (v == mbtnChinese) {
			switchLang(true);
		} else if (v == mbtnEnglish) {
			switchLang(false);
		} else if (v == mbtnExit) {
			finish();
		}
	}
	
	public void switchLang(boolean isChinese) {
		// The Chinese button passes 5 and the English button passes 0.
		if (isChinese) {
			((EnjetApplication) getApplication())
					.switchLang(5);
		} else {
			((EnjetApplication) getApplication())
					.switchLang(0);
		}
	}	

}
