/*
 * Shows a help screen in which three buttons each load a bundled HTML page into a WebView and set
 * a matching title, and a fourth button closes the screen. The page depends on the language: when
 * LanguageManager reports Chinese, assets 1 to 3 are used, otherwise 4 to 6. initView configures
 * the WebView, and initListeners then wires the buttons and simulates a tap on the user-info
 * button so that page shows on open. On resume, the screen reports normal status to EnjetManager.
 */
package com.example.bleapp.enjet;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.example.bleapp.enjet.utils.EnjetManager;
import com.example.bleapp.enjet.utils.LanguageManager;
import com.example.bleapp.enjet.utils.MyBaseActivity;

public class HelpActivity extends MyBaseActivity implements View.OnClickListener {

    private Button mbtnHelpUserInfo;

    private Button mbtnHelpNormalQuestion;

    private Button mbtnHelpAboutUs;

    private Button mbtnHelpReturn;

    private WebView mwvInfo;

    private TextView mtvTitleInfo;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initView() {
        View view = View.inflate(context, R.layout.activity_help, null);
        addViewToContainer(view);

        mbtnHelpUserInfo = (Button) getView(R.id.btnHelpUserInfo);
        mbtnHelpNormalQuestion = (Button) getView(R.id.btnHelpNormalQuestion);
        mbtnHelpAboutUs = (Button) getView(R.id.btnHelpAboutUs);
        mbtnHelpReturn = (Button) getView(R.id.btnHelpReturn);
        mwvInfo = (WebView) getView(R.id.wvInfo);
        mtvTitleInfo = (TextView) getView(R.id.tvTitleInfo);
        // JavaScript is turned on for the bundled pages, and wide viewport with overview mode
        // scales them to fit the screen width.
        mwvInfo.getSettings().setJavaScriptEnabled(true);
        mwvInfo.getSettings().setUseWideViewPort(true);

        mwvInfo.getSettings().setLoadWithOverviewMode(true);
        // Colour 0 is fully transparent, and alpha 0 on the background drawable hides it as well,
        // so the layout behind the WebView shows through the page.
        mwvInfo.setBackgroundColor(0);
        mwvInfo.getBackground().setAlpha(0);
    }

    @Override
    protected void initValues() {
    }

    @Override
    protected void initListeners() {
        mbtnHelpUserInfo.setOnClickListener(this);
        mbtnHelpNormalQuestion.setOnClickListener(this);
        mbtnHelpAboutUs.setOnClickListener(this);
        mbtnHelpReturn.setOnClickListener(this);
        // This calls onClick at once with the user-info button, so it must come after the listener
        // is set here and after initView has assigned the WebView and title.
        mbtnHelpUserInfo.callOnClick();
    }

    // for update current status
    @Override
    public void onResume() {
        super.onResume();
        // update current manager status
        EnjetManager.getInstance().updateCurrentAppStatus(
                EnjetManager.APP_STATUS_NORMAL);
    }

    @Override
    public void onClick(final View v) {
        mbtnHelpUserInfo.setOnClickListener(this);
        mbtnHelpNormalQuestion.setOnClickListener(this);
        mbtnHelpAboutUs.setOnClickListener(this);
        mbtnHelpReturn.setOnClickListener(this);
        
        if (v == mbtnHelpUserInfo) {
            mtvTitleInfo.setText(R.string.help_title_user_info);
            // The language is read on every tap, so a language change made on another screen takes
            // effect the next time a page is chosen.
            if (LanguageManager.getInstance().isZh(context)) {
                mwvInfo.loadUrl("file:///android_asset/1.html");
            } else {
                mwvInfo.loadUrl("file:///android_asset/4.html");
            }
            
        } else if (v == mbtnHelpNormalQuestion) {
            mtvTitleInfo.setText(R.string.help_title_normal_question);
            if (LanguageManager.getInstance().isZh(context)) {
                mwvInfo.loadUrl("file:///android_asset/2.html");
            } else {
                mwvInfo.loadUrl("file:///android_asset/5.html");
            }
        } else if (v == mbtnHelpAboutUs) {
            mtvTitleInfo.setText(R.string.help_title_about_us);
            if (LanguageManager.getInstance().isZh(context)) {
                mwvInfo.loadUrl("file:///android_asset/3.html");
            } else {
                mwvInfo.loadUrl("file:///android_asset/6.html");
            }
        } else if (v == mbtnHelpReturn) {
            // Return closes the screen and leaves the title and page unchanged.
            finish();
        }
    }
}
