/*
 * Screen that shows and edits engine settings held by the shared EnjetManager. It mirrors the
 * latest status packets into checkboxes, seek bars, spinners and a status line, and sends align,
 * machine-parameter, stop and per-part test commands back through the manager. initView inflates
 * the layout, registers a callback and posts a first initValues, and every status or connection
 * change from the manager calls initValues again. Seek bars and mode spinners are seeded from the
 * device only once per screen, guarded by two flags, so later refreshes leave the user's edits
 * alone. Checkbox changes are sent as test commands only when the box is pressed.
 */
package com.example.bleapp.enjet;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.example.bleapp.enjet.packet.EnjetResponsePacket2;
import com.example.bleapp.enjet.packet.EnjetResponsePacket5;
import com.example.bleapp.enjet.packet.EnjetResponsePacket6;
import com.example.bleapp.enjet.utils.EnjetManager;
import com.example.bleapp.enjet.utils.EnjetManagerCallback;
import com.example.bleapp.enjet.utils.LanguageManager;
import com.example.bleapp.enjet.utils.MyBaseActivity;
import com.example.bleapp.enjet.utils.WorkInfo;

public class SettingActivity extends MyBaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	private static final String TAG = SettingActivity.class.getName();
	/**
	 * Gates the debug log calls in the manager callback.
	 */
	private static final boolean D = true;

	private Spinner mspControlAlignMode;
	private TextView mtvControlAlignStatus;
	private TextView mtvControlAlignToast;
	private CheckBox mcbControlYouBeng;
	private CheckBox mcbControlDianhuotou;
	private CheckBox mcbControlQiDongFa;
	private CheckBox mcbControlZhuYouFa;
	private CheckBox mcbControlQiDongDianJi;
	private Button mbtnControlAlignBtn;

	private Button mbtnMachineParamBtn;
	private Spinner mspMachineMode;
	private Spinner mspResponseMode;
	private SeekBar msbDaiSu;
	private SeekBar msbMaxSpeed;
	private SeekBar msbStartOil;
	private TextView mtvDaiSuValue;
	private TextView mtvMaxSpeedValue;
	private TextView mtvStartOilValue;

	private Button mbtnTestBtn;

	private TextView mtvCurrentStatus;
	
	private ImageView mivReturn;

	private EnjetManager mEnjetManager;

	/**
	 * Receives manager events: status and connection changes both rebuild the screen through
	 * initValues, while errors are only logged.
	 */
	private EnjetManagerCallback mEnjetManagerCallback = new EnjetManagerCallback() {
		@Override
		public void onStatusChanged() {
			if(D) Log.i(TAG, "onStatusChanged");
			initValues();
		}

		@Override
		public void onError(int errorCode) {
			if(D) Log.i(TAG, "onError: errorCode: "+errorCode);
		}

		@Override
		public void onConnectionStateChange(boolean status) {
			initValues();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initView() {
		// The layout goes into the base class container, and the widgets are then looked up with
		// getView.
		View view = View.inflate(context, R.layout.activity_setting, null);
		addViewToContainer(view);

		mEnjetManager = EnjetManager.getInstance();
		// Registered here and removed in onDestroy, so events keep arriving for the activity's
		// whole life.
		mEnjetManager.registerCallback(mEnjetManagerCallback);

		mspControlAlignMode = (Spinner)getView(R.id.spControlAlignMode);
		mspMachineMode = (Spinner)getView(R.id.spMachineMode);
		mspResponseMode = (Spinner)getView(R.id.spResponseMode);
		msbDaiSu = (SeekBar)getView(R.id.sbDaiSu);
		msbMaxSpeed = (SeekBar)getView(R.id.sbMaxSpeed);
		msbStartOil = (SeekBar)getView(R.id.sbStartOil);
		mtvControlAlignStatus = (TextView)getView(R.id.tvControlAlignStatus);
		mtvControlAlignToast = (TextView)getView(R.id.tvControlAlignToast);
		mtvDaiSuValue = (TextView)getView(R.id.tvDaiSuValue);
		mtvMaxSpeedValue = (TextView)getView(R.id.tvMaxSpeedValue);
		mtvStartOilValue = (TextView)getView(R.id.tvStartOilValue);
		mcbControlYouBeng = (CheckBox)getView(R.id.cbControlYouBeng);
		mcbControlDianhuotou = (CheckBox)getView(R.id.cbControlDianhuotou);
		mcbControlQiDongFa = (CheckBox)getView(R.id.cbControlQiDongFa);
		mcbControlZhuYouFa = (CheckBox)getView(R.id.cbControlZhuYouFa);
		mcbControlQiDongDianJi = (CheckBox)getView(R.id.cbControlQiDongDianJi);
		mbtnControlAlignBtn = (Button)getView(R.id.btnControlAlignBtn);
		mbtnMachineParamBtn = (Button)getView(R.id.btnMachineParamBtn);
		mbtnTestBtn = (Button)getView(R.id.btnTestBtn);
		mtvCurrentStatus = (TextView)getView(R.id.tvCurrentStatus);
		mivReturn = (ImageView)getView(R.id.ivReturn);

		// Posting defers the first refresh until after initView returns, so initSpinner has
		// already given the align spinner its adapter by the time updateAlignMode reads its
		// position.
		mivReturn.post(new Runnable(){
			@Override
			public void run() {
				initValues();
			}
		});

		// Cleared so that the first packet6 and packet2 seen by initValues seed the seek bars and
		// spinners.
		isSetPacket6 = false;
		isSetPacket2 = false;

		initSpinner();
	}

	/**
	 * Fills the three spinners from string array resources. The selected position of each is what
	 * gets sent to the device, so the array order must match the value mappings used in initValues
	 * and in the dialogs.
	 */
	private void initSpinner() {
		String[] level;
		ArrayAdapter<String> adapter;
		int i;
		adapter = new ArrayAdapter<String>(this, R.layout.myspinner);
		level = getResources().getStringArray(R.array.algin_mode);
		for (i = 0; i < level.length; i++) {
			adapter.add(level[i]);
		}
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mspControlAlignMode.setAdapter(adapter);

		adapter = new ArrayAdapter<String>(this, R.layout.myspinner);
		level = getResources().getStringArray(R.array.control_mode);
		for (i = 0; i < level.length; i++) {
			adapter.add(level[i]);
		}
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mspMachineMode.setAdapter(adapter);

		adapter = new ArrayAdapter<String>(this, R.layout.myspinner);
		level = getResources().getStringArray(R.array.response_mode);
		for (i = 0; i < level.length; i++) {
			adapter.add(level[i]);
		}
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mspResponseMode.setAdapter(adapter);
	}

	/**
	 * Set once the seek bars (from packet6) or the mode spinners (from packet2) have been seeded.
	 * initValues runs on every status change, and without these flags each refresh would reset
	 * whatever the user had dragged or picked.
	 */
	private boolean isSetPacket6;
	private boolean isSetPacket2;

	@Override
	protected void initValues() {
		if(mEnjetManager.isConnect()) {
			WorkInfo workInfo = mEnjetManager.getCurrentWorkInfo();

			//Packet5
			EnjetResponsePacket5 packet5 = workInfo.getPacket5();
			if(packet5 != null) {
				updateAlignMode(packet5);

				// Checkboxes are refreshed on every call. setChecked here sends no command,
				// because onCheckedChanged ignores changes made while the box is not pressed.
				mcbControlYouBeng.setChecked(packet5.isStatusYoubeng());
				mcbControlQiDongFa.setChecked(packet5.isStatusQidongfa());
				mcbControlZhuYouFa.setChecked(packet5.isStatusZhuyoufa());
				mcbControlDianhuotou.setChecked(packet5.isStatusDianhuotou());
				mcbControlQiDongDianJi.setChecked(packet5.isStatusQidongdianji());
			}


			//Packet6
			EnjetResponsePacket6 packet6 = workInfo.getPacket6();
			if(packet6 != null) {
				if(!isSetPacket6) {
					isSetPacket6 = true;
					// Seek bars run from zero, so max and progress are offsets from the device
					// minimum. For example, min 30000, max 100000 and current 45000 give max 70000
					// and progress 15000, and the listener adds the minimum back to show 45000.
					msbDaiSu.setMax(packet6.getDaisuMax()-packet6.getDaisuMin());
					msbDaiSu.setProgress(packet6.getDaisuCur()-packet6.getDaisuMin());
					msbMaxSpeed.setMax(packet6.getSpeedMax()-packet6.getSpeedMin());
					msbMaxSpeed.setProgress(packet6.getSpeedCur()-packet6.getSpeedMin());
					msbStartOil.setMax(packet6.getOilMax()-packet6.getOilMin());
					msbStartOil.setProgress(packet6.getOilCur()-packet6.getOilMin());
				}
			}


			// Empty defaults keep the format call working when packet2 or packet6 is missing.
			String controlMode = "";
			String responseMode = "";
			String daisuCur = "";
			String speedCur = "";
			String oilCur = "";

			if(packet6 != null) {
				daisuCur = String.valueOf(packet6.getDaisuCur());
				speedCur = String.valueOf(packet6.getSpeedCur());				
				oilCur = String.valueOf(packet6.getOilCur());
			}

			//Packet2
			EnjetResponsePacket2 packet2 = mEnjetManager.getCurrentWorkInfo().getPacket2();
			if(packet2 != null) {
				// Only values 0 and 2 have their own label; any other value gets the default text.
				switch(packet2.getControlModeValue()) {
					case 0:
						controlMode = getString(R.string.control_mode_zhuansu);
						break;
					case 2:
						controlMode = getString(R.string.control_mode_tuili);
						break;
					default:
						controlMode = getString(R.string.control_mode_yuliu);
						break;
				}

				switch(packet2.getResponseModeValue()) {
					case EnjetManager.TYPE_RESPONSE_MODE_NORMAL:
						responseMode = getString(R.string.response_mode_normal);
						break;
					case EnjetManager.TYPE_RESPONSE_MODE_FAST:
						responseMode = getString(R.string.response_mode_fast);
						break;
					case EnjetManager.TYPE_RESPONSE_MODE_VERY_FAST:
						responseMode = getString(R.string.response_mode_very_fast);
						break;
					default:
						responseMode = getString(R.string.response_mode_yuliu);
						break;
				}

				if(!isSetPacket2) {
					isSetPacket2 = true;

					// Values above 1 map to the second entry, so device value 2 selects position
					// 1, while 0 and 1 select their own position.
					mspMachineMode.setSelection(packet2.getControlModeValue() > 1 ? 1 : packet2.getControlModeValue());
					// Device values start at 1 while positions start at 0. Value 1 selects 0 and 3
					// selects 2, and anything below 1 or above 3 is clamped to 0 or 2. The
					// machine-parameter dialog adds 1 back when sending.
					mspResponseMode.setSelection((packet2.getResponseModeValue() - 1) < 0 ? 0 : ((packet2.getResponseModeValue() - 1) > 2 ? 2 : (packet2.getResponseModeValue() - 1)));
				}
			}

			// The format resource takes five arguments in this order: control mode, daisu, speed,
			// response mode, oil.
			mtvCurrentStatus.setText(String.format(getString(R.string.current_status_info), controlMode, daisuCur, speedCur, responseMode, oilCur));
		}
	}


	/**
	 * Sets the hint text and status label for the align mode chosen in the spinner. The first
	 * switch always runs. The second switch reads the packet's align status and runs only when
	 * packet5 is given, so a null call from the spinner listener updates the hint alone.
	 */
	private void updateAlignMode(EnjetResponsePacket5 packet5) {
		int position = mspControlAlignMode.getSelectedItemPosition();
		boolean isZh = LanguageManager.getInstance().isZh(context);
		switch(position) {
		case 0: {
			SpannableStringBuilder spannableString = new SpannableStringBuilder(getString(R.string.main_title_control_align_toast_max_speed_text));
			// setSpan throws when the offsets fall outside the string, for instance when a
			// translated string is shorter. The catch logs the text, and the hint is still shown
			// without highlighting; the same holds in the next two cases.
			try {
				// The English and Chinese strings need different highlight offsets, so the current
				// language picks the pair.
				if(!isZh) {
					spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#ffffff")),22,30,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); 
					spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#ffffff")),51,58,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); 
				} else {
					//中文
					spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#ffffff")),11,13,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); 
					spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#ffffff")),20,22,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); 
				}
			} catch(Exception e) {
				Log.i(TAG, "updateAlignMode(), position: "+position+", spannableString: "+spannableString.toString());
				e.printStackTrace();
			}
			mtvControlAlignToast.setText(spannableString);
			mtvControlAlignStatus.setVisibility(View.VISIBLE);
			break;
		}
		case 1: {
			SpannableStringBuilder spannableString = new SpannableStringBuilder(getString(R.string.main_title_control_align_toast_idle_text));
			try {
				if(!isZh) {
					spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#ffffff")),22,30,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); 
					spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#ffffff")),51,58,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); 
				} else {
					//中文
					spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#ffffff")),11,13,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); 
					spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#ffffff")),20,22,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); 
				}
			} catch(Exception e) {
				Log.i(TAG, "updateAlignMode(), position: "+position+", spannableString: "+spannableString.toString());
				e.printStackTrace();
			}
			mtvControlAlignToast.setText(spannableString);
			mtvControlAlignStatus.setVisibility(View.VISIBLE);
			break;
		}
		case 2: {
			SpannableStringBuilder spannableString = new SpannableStringBuilder(getString(R.string.main_title_control_align_toast_stop_text));
			try {
				if(!isZh) {
					spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#ffffff")),22,30,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); 
					spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#ffffff")),51,58,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); 
				} else {
					//中文
					spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#ffffff")),11,13,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); 
					spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#ffffff")),20,22,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); 
				}
			} catch(Exception e) {
				Log.i(TAG, "updateAlignMode(), position: "+position+", spannableString: "+spannableString.toString());
				e.printStackTrace();
			}
			mtvControlAlignToast.setText(spannableString);
			mtvControlAlignStatus.setVisibility(View.VISIBLE);
			break;
		}
		// The last entry shows the default hint and hides the status label.
		case 3:
			mtvControlAlignToast.setText(getString(R.string.main_title_control_align_toast_default_text));
			mtvControlAlignStatus.setVisibility(View.GONE);
			break;
		default:
			break;
		}


		if(packet5 != null) {
			switch(position) {
			case 0:
				// Status codes 0, 1 and 2 each pick a label; any other code leaves the previous
				// text in place.
				switch(packet5.getAlignStatusFullSpeed()) {
				case 0:
					mtvControlAlignStatus.setText(getString(R.string.main_title_control_align_status_not_align));
					break;
				case 1:
					mtvControlAlignStatus.setText(getString(R.string.main_title_control_align_status_in_the_calibration));
					break;
				case 2:
					mtvControlAlignStatus.setText(getString(R.string.main_title_control_align_status_has_the_calibration));
					break;
				}
				break;
			case 1:
				switch(packet5.getAlignStatusDaiSu()) {
				case 0:
					mtvControlAlignStatus.setText(getString(R.string.main_title_control_align_status_not_align));
					break;
				case 1:
					mtvControlAlignStatus.setText(getString(R.string.main_title_control_align_status_in_the_calibration));
					break;
				case 2:
					mtvControlAlignStatus.setText(getString(R.string.main_title_control_align_status_has_the_calibration));
					break;
				}
				break;
			case 2:
				switch(packet5.getAlignStatusStop()) {
				case 0:
					mtvControlAlignStatus.setText(getString(R.string.main_title_control_align_status_not_align));
					break;
				case 1:
					mtvControlAlignStatus.setText(getString(R.string.main_title_control_align_status_in_the_calibration));
					break;
				case 2:
					mtvControlAlignStatus.setText(getString(R.string.main_title_control_align_status_has_the_calibration));
					break;
				}
				break;
			case 3:
				mtvControlAlignStatus.setText("");
				break;
			}
		}
	}

	@Override
	protected void initListeners() {
		msbDaiSu.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				int baseMin = 0;
				if(mEnjetManager.isConnect()) {
					EnjetResponsePacket6 packet6 = mEnjetManager.getCurrentWorkInfo().getPacket6();
					if(packet6 != null) {
						baseMin = packet6.getDaisuMin();
					}
				}
				// This also runs when initValues calls setProgress, so the label shows the seeded
				// value without any drag by the user.
				mtvDaiSuValue.setText(String.valueOf(progress+baseMin));
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

		});

		msbMaxSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				int baseMin = 0;
				if(mEnjetManager.isConnect()) {
					EnjetResponsePacket6 packet6 = mEnjetManager.getCurrentWorkInfo().getPacket6();
					if(packet6 != null) {
						baseMin = packet6.getSpeedMin();
					}
				}
				mtvMaxSpeedValue.setText(String.valueOf(progress+baseMin));
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});

		msbStartOil.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				int baseMin = 0;
				if(mEnjetManager.isConnect()) {
					EnjetResponsePacket6 packet6 = mEnjetManager.getCurrentWorkInfo().getPacket6();
					if(packet6 != null) {
						baseMin = packet6.getOilMin();
					}
				}
				mtvStartOilValue.setText(String.valueOf(progress+baseMin));
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});

		// Changing the align mode rebuilds the hint at once, and the status as well when packet5
		// is available.
		mspControlAlignMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				if(mEnjetManager.isConnect()) {
					WorkInfo workInfo = mEnjetManager.getCurrentWorkInfo();
					EnjetResponsePacket5 packet5 = workInfo.getPacket5();
					if(packet5 != null) {
						updateAlignMode(packet5);
						return;
					}
				}
				updateAlignMode(null);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		mbtnControlAlignBtn.setOnClickListener(this);
		mbtnMachineParamBtn.setOnClickListener(this);
		mbtnTestBtn.setOnClickListener(this);
		mivReturn.setOnClickListener(this);

		mcbControlYouBeng.setOnCheckedChangeListener(this);
		mcbControlDianhuotou.setOnCheckedChangeListener(this);
		mcbControlQiDongFa.setOnCheckedChangeListener(this);
		mcbControlZhuYouFa.setOnCheckedChangeListener(this);
		mcbControlQiDongDianJi.setOnCheckedChangeListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in initView.
		mEnjetManager.unRegisterCallback(mEnjetManagerCallback);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Tells the manager that the settings screen is in front each time it resumes.
		EnjetManager.getInstance().updateCurrentAppStatus(EnjetManager.APP_STATUS_SETTING);
	}

	@Override
	public void onClick(View view) {
		// Views are matched by identity against the stored fields.
		if(view == mbtnControlAlignBtn) {
			showAlignDialog();
		} else if(view == mbtnMachineParamBtn) {
			showMachineParamDialog();
		} else if(view == mbtnTestBtn) {
			// The test button sends the stop command, not a test command.
			mEnjetManager.sendStopCommand();
		} else if(view == mivReturn) {
			finish();
		}
	}

	/**
	 * Confirming the dialog turns the current widget values into one machine-parameter command;
	 * cancelling sends nothing.
	 */
	private void showMachineParamDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
		builder.setTitle(R.string.machine_param_title);
		builder.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Each minimum is read again at send time and falls back to zero when disconnected
				// or without packet6, matching how the seek bar labels are computed.
				int basedaisuMin = 0;
				if(mEnjetManager.isConnect()) {
					EnjetResponsePacket6 packet6 = mEnjetManager.getCurrentWorkInfo().getPacket6();
					if(packet6 != null) {
						basedaisuMin = packet6.getDaisuMin();
					}
				}
				
				int basemaxSpeedMin = 0;
				if(mEnjetManager.isConnect()) {
					EnjetResponsePacket6 packet6 = mEnjetManager.getCurrentWorkInfo().getPacket6();
					if(packet6 != null) {
						basemaxSpeedMin = packet6.getSpeedMin();
					}
				}
				
				int baseOilMin = 0;
				if(mEnjetManager.isConnect()) {
					EnjetResponsePacket6 packet6 = mEnjetManager.getCurrentWorkInfo().getPacket6();
					if(packet6 != null) {
						baseOilMin = packet6.getOilMin();
					}
				}
				
				// Daisu and max speed are sent after integer division by 60, so a shown 45000
				// becomes 750 and 45059 also becomes 750. Start oil is sent undivided.
				int daisu = (msbDaiSu.getProgress() + basedaisuMin) / 60;

				int maxSpeed = (msbMaxSpeed.getProgress() + basemaxSpeedMin) / 60;

				// The control mode position is sent as is, so the second spinner entry goes out as
				// 1.
				int controlMode = mspMachineMode.getSelectedItemPosition();
				// Adds back the 1 that initValues subtracts when it selects the response spinner
				// entry.
				int speedMode = (mspResponseMode.getSelectedItemPosition() + 1);
				int startOil = msbStartOil.getProgress()+baseOilMin;
				mEnjetManager.sendMachineParamCommand(daisu, maxSpeed, controlMode, speedMode, startOil);
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		builder.create();

		builder.show();
	}

	private void showAlignDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
		builder.setTitle(R.string.align_title);
		builder.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Sends the spinner position plus one, so the first align mode goes out as 1 and
				// the fourth as 4.
				mEnjetManager.sendRemoteAlignCommand(mspControlAlignMode.getSelectedItemPosition() + 1);
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		builder.create();

		builder.show();
	}

	@Override
	public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
		// isPressed filters out the changes made by setChecked in initValues, so only taps by the
		// user send commands.
		if(compoundButton.isPressed()) {
			// Defaults to the first test type if the source matches none of the five boxes.
			int id = EnjetManager.TYPE_TEST_YOUBENG;
			if(compoundButton == mcbControlYouBeng) {
				id = EnjetManager.TYPE_TEST_YOUBENG;
			} else if(compoundButton == mcbControlDianhuotou) {
				id = EnjetManager.TYPE_TEST_DIANHUOTOU;
			} else if(compoundButton == mcbControlQiDongFa) {
				id = EnjetManager.TYPE_TEST_QIDONGFA;
			} else if(compoundButton == mcbControlZhuYouFa) {
				id = EnjetManager.TYPE_TEST_ZHUYOUFA;
			} else if(compoundButton == mcbControlQiDongDianJi) {
				id = EnjetManager.TYPE_TEST_QIDONGDIANJI;
			}
			// The new checked state is sent as the on or off flag for the chosen part.
			mEnjetManager.sendTestCommand(id, isChecked);
		}
	}
}
