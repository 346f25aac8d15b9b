/*
 * Prepares each screen: onCreate forces the current default locale into the resources, inflates
 * the shared base layout and then hands control to the three hooks. Subclasses put their content
 * in through addViewToContainer and use showProgressBar and cancelProgressBar for a single
 * progress dialog that the user cannot close.
 */
package com.example.bleapp.enjet.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.FrameLayout;

import com.example.bleapp.enjet.R;

import java.util.Locale;

/**
 * Base of every screen: a layout with one container that the screen fills, then initView,
 * initValues and initListeners, in that order.
 */
public abstract class MyBaseActivity extends FragmentActivity {

    protected Context context;

    private FrameLayout mflContainer;

    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // LanguageManager.switchLang updates the application's resources; each new screen takes
        // the locale over here, from the default that it sets from Android N on.
        Resources resources = getResources();
        Configuration config = resources.getConfiguration();
        config.locale = Locale.getDefault();
        // Done before super.onCreate so views inflated afterwards resolve strings in this locale.
        resources.updateConfiguration(config, resources.getDisplayMetrics());
        super.onCreate(savedInstanceState);
        // The activity itself, kept for subclasses as a Context.
        context = this;
        setContentView(R.layout.activity_base);
        mflContainer = (FrameLayout) findViewById(R.id.flContainer);

        initView();
        initValues();
        initListeners();
    }

    protected abstract void initView();

    protected abstract void initValues();

    protected abstract void initListeners();

    protected void addViewToContainer(View view) {
        mflContainer.addView(view);
    }

    protected View getView(int id) {
        return findViewById(id);
    }

    protected void showProgressBar(String msg) {
        // Any dialog still showing is closed first, so at most one exists.
        cancelProgressBar();
        // Indeterminate and not cancelable, so the back key does not close it.
        mProgressDialog = ProgressDialog.show(context, null, msg, true, false);
    }

    protected void cancelProgressBar() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        // Cleared even when the dialog was already hidden, so a later call starts fresh.
        mProgressDialog = null;
    }
}
