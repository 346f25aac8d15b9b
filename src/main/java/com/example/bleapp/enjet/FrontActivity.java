/*
 * Shows a front menu of buttons and routes every tap through one click handler. The two language
 * buttons set the application language and then open MainActivity, one button opens MainActivity
 * without changing the language, one shows a notice dialog, and the exit and return buttons close
 * this screen. The buttons are looked up in initView and wired in initListeners, so the lookups
 * must run first or the fields are still null. Each time the screen resumes, it reports normal
 * status to the shared EnjetManager singleton.
 */
package com.example.bleapp.enjet;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.example.bleapp.enjet.utils.EnjetManager;
import com.example.bleapp.enjet.utils.MyBaseActivity;

public class FrontActivity extends MyBaseActivity implements View.OnClickListener {
    
    private Button mbtnChinese;

    private Button mbtnEnglish;

    private Button mbtnExit;

    private Button btnTurb;

    private Button btnPump;

    private Button btnReturn;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    protected void initView() {
        // The layout is added to the base class container first, because the getView lookups below
        // find the buttons inside it.
        View view = View.inflate(context, R.layout.activity_front, null);
        addViewToContainer(view);
        
        mbtnChinese = (Button)getView(R.id.btnChinese);
        mbtnEnglish = (Button)getView(R.id.btnEnglish);
        mbtnExit = (Button)getView(R.id.btnExit);
        btnTurb = (Button)getView(R.id.btnTurb);
        btnPump = (Button)getView(R.id.btnPump);
        btnReturn = (Button)getView(R.id.btnReturn);
    }

    @Override
    protected void initValues() {
    }
    
    @Override
    protected void initListeners() {
        mbtnChinese.setOnClickListener(this);
        mbtnEnglish.setOnClickListener(this);
        mbtnExit.setOnClickListener(this);
        btnTurb.setOnClickListener(this);
        btnPump.setOnClickListener(this);
        btnReturn.setOnClickListener(this);
    }

    @Override
    public void onClick(final View v) {
        // Buttons are matched by identity against the stored fields, so a view that is not one of
        // them falls through with no action.
        if (v == mbtnChinese) {
            // The language is switched before MainActivity starts, so the new screen is created in
            // the chosen language.
            switchLang(true);
            Intent intent = new Intent(context, MainActivity.class);
            startActivity(intent);
        } 
        else if (v == mbtnEnglish) {
            switchLang(false);
            Intent intent = new Intent(context, MainActivity.class);
            startActivity(intent);
        }
        else if (v == btnTurb) {
            Intent intent = new Intent(context, MainActivity.class);
            startActivity(intent);
        }
        else if (v == btnPump) {
            showFunctionWorkingDialog();
        }
        else if (v == mbtnExit) {
            // Exit and return behave the same way: both only finish this activity and go back to
            // whatever is beneath it.
            finish();
        }
        else if (v == btnReturn) {
            finish();
        }
    }
    
    private void showFunctionWorkingDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context,
                AlertDialog.THEME_HOLO_LIGHT);
        builder.setTitle(R.string.function_working);
        // The positive listener is empty, so both dialog buttons only dismiss the dialog.
        builder.setPositiveButton(R.string.sure,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog,
                            final int which) {
                    }
                });

        builder.setNegativeButton(R.string.cancel, null);
        builder.create();
        builder.show();
    }
    
    // for update current status
    @Override
    public void onResume() {
        // This runs on every return to the foreground, not only on first start, so the status is
        // reset after coming back from MainActivity.
        super.onResume();
        // update current manager status
        EnjetManager.getInstance().updateCurrentAppStatus(
                EnjetManager.APP_STATUS_NORMAL);
    }
    
    // 5 selects Chinese, 0 selects English
    public void switchLang(boolean blnZh){
        // The choice is passed to the application object, which keeps the language for all
        // screens; the cast throws if the app's Application class is not EnjetApplication.
        if(blnZh){
            ((EnjetApplication)getApplication()).switchLang(5);
        } else {
            ((EnjetApplication)getApplication()).switchLang(0);
        }
    }
}
