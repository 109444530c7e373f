/*
 * Runs the screen for one outgoing call, from dialing until a result goes back. onCreate checks
 * the intent extras, registers with CallEngine, dials "00" plus country code plus number and
 * starts a TickHandler loop. The engine callbacks mostly just update shared fields (callState,
 * finalState, endCode, connectTime, endTime). On each tick, updateCallState reads those fields to
 * redraw the status, deduct the per-minute cost and reschedule itself. Once the state reaches 4 or
 * 5 the ticking stops, and three seconds later endCallAndReturn stores a history record, sends an
 * analytics event and finishes; onDestroy then unhooks the listener, sensor and wake lock.
 */
package me.freecall.callindia.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.pjsip.pjsua2.pjsip_status_code;

import me.freecall.callgermany.R;
import me.freecall.callindia.CallIndiaApplication;
import me.freecall.callindia.history.CallHistory;
import me.freecall.callindia.history.CallRecord;
import me.freecall.callindia.core.AccountManager;
import me.freecall.callindia.core.CallSettings;
import me.freecall.callindia.analytics.CallOutEvent;
import me.freecall.callindia.sip.CallEngine;
import me.freecall.callindia.util.AppIdentity;
import me.freecall.callindia.util.DtmfPlayer;
import me.freecall.callindia.util.FileUtil;
import me.freecall.callindia.util.PermissionUtil;
import me.freecall.callindia.util.SimSlotUtil;

/**
 * Acts both as the click handler for every control and as the CallEngine listener whose callbacks
 * drive callState.
 */
public class CalloutActivity extends Activity implements View.OnClickListener, CallEngine.CallListener {
    protected String phoneNumber;
    protected String countryCode;
    protected String countryName;
    /**
     * Cost of one minute in the same units as balance; it is a divisor in the minute math, so
     * onCreate finishes the activity when it is zero.
     */
    protected int ratePerMinute;
    protected int balance;
    /**
     * Whole minutes the balance still covers; updateRemainTime redraws the balance and minutes
     * only when this number changes.
     */
    protected int remainMinutes = 0;
    // 1 dialing, 2 ringing, 3 answered, 4 ended, 5 failed
    protected int callState;
    /**
     * Furthest state reached (1, 2 or 3), saved into the call record; unlike callState it never
     * becomes 4 or 5, so an answered call that later ends is stored as 3.
     */
    protected int finalState;

    protected SensorManager sensorManager;
    protected Sensor sensor;
    /**
     * Held while the proximity sensor reads near, which turns the screen off; stays null when the
     * device has no proximity sensor.
     */
    protected PowerManager.WakeLock proximityLock;
    protected SensorEventListener sensorListener;

    protected TextView stateText;
    protected TextView numberText;
    protected TextView rateText;
    protected TextView balanceText;
    protected TextView remainTimeText;
    protected TextView muteText;
    protected TextView speakerText;
    protected TextView recordingText;
    protected Button muteButton;
    protected Button speakerButton;
    protected Button recordingButton;
    protected ImageView hangupButton;
    protected ImageView keyboardButton;

    protected View voiceBtnArea;
    protected View roundRectArea;
    protected View numberArea;

    /**
     * Cycles 0, 1, 2 to animate the trailing dots while dialing or ringing.
     */
    protected int dotCount = 0;

    /**
     * Set when the call is answered and reset to 0 on ringing; while it is 0, updateRemainTime
     * skips billing.
     */
    protected long connectTime = 0;
    protected long dialStartTime = 0;
    protected long endTime = 0;
    /**
     * DTMF digits sent during the call, shown after the number by updateNumberText.
     */
    protected String dialedDigits = "";

    protected Vibrator vibrator;
    /**
     * Set by updateRemainTime once the started minutes would cost more than the balance; the same
     * answered tick then hangs up.
     */
    protected boolean durationLimitReached;

    /**
     * Maps each keypad view id to the digit text it sends; keys are autoboxed Integer ids, so the
     * int lookup in onClick matches them.
     */
    protected Map<Number, String> numberButtonLabels;
    protected Handler handler;

    /**
     * SIP status code the call ended with, or -111 when the engine reported a cancel;
     * updateCallState picks the end text from it.
     */
    protected int endCode = 0;
    protected boolean answered = false;

    protected boolean muted = false;
    protected boolean speakerOn = false;
    protected boolean recording = false;
    protected boolean keypadShown = false;

    protected long recordStartTime = 0;
    /**
     * Time of the last accepted recording click, used to ignore clicks less than 300 ms apart.
     */
    protected long lastRecordClick = 0;

    /**
     * Name of the file being recorded, without the directory; empty means there is nothing for
     * saveRecordingFile to hand over.
     */
    protected String recordingFileName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_callout);

        // Created before anything posts ticks; the no-argument constructor binds it to the looper
        // of the main thread that runs onCreate.
        handler = new TickHandler();

        stateText = findViewById(R.id.callout_state);
        numberText = findViewById(R.id.callout_number);
        rateText = findViewById(R.id.callout_rate_value);
        balanceText = findViewById(R.id.callout_balance_value);
        remainTimeText = findViewById(R.id.callout_remain_time_value);

        muteText = findViewById(R.id.callout_mute_text);
        speakerText = findViewById(R.id.callout_speaker_text);
        recordingText = findViewById(R.id.callout_recording_text);

        hangupButton = findViewById(R.id.callout_hangup);
        hangupButton.setOnClickListener(this);

        keyboardButton = findViewById(R.id.keyboard);
        keyboardButton.setOnClickListener(this);

        muteButton = findViewById(R.id.callout_mute);
        muteButton.setOnClickListener(this);
        speakerButton = findViewById(R.id.callout_speaker);
        speakerButton.setOnClickListener(this);
        recordingButton = findViewById(R.id.callout_recording);
        recordingButton.setOnClickListener(this);

        voiceBtnArea = findViewById(R.id.voice_btn_area);
        roundRectArea = findViewById(R.id.callout_round_rect_area);
        numberArea = findViewById(R.id.number_area);

        setupKeypadButtons();

        // Registered before placeCall, so callbacks caused by dialing already reach this activity.
        CallEngine engine = CallEngine.getExistingInstance();
        engine.addListener(this);
        durationLimitReached = false;

        callState = 1;
        dotCount = 0;
        finalState = 1;
        dialStartTime = System.currentTimeMillis();

        Bundle bundle = getIntent().getExtras();
        phoneNumber = bundle.getString("number");
        countryCode = bundle.getString("ccode");
        countryName = bundle.getString("cname");
        ratePerMinute = bundle.getInt("call_rate");
        balance = bundle.getInt("balance");
        bundle.getInt("from");
        // Any missing text extra, zero rate or zero balance closes the screen before dialing; the
        // zero-rate check also keeps the divisions below from failing.
        if (ratePerMinute == 0 || phoneNumber == null || phoneNumber.length() == 0 || countryCode == null || countryCode.length() == 0 || balance == 0
                || countryName == null || countryName.length() == 0) {
            finish();
            return;
        }
        // Integer division rounds down, e.g. balance 1000 at rate 30 gives 33 minutes.
        remainMinutes = balance / ratePerMinute;

        updateNumberText();

        rateText.setText(ratePerMinute + " " + getString(R.string.callout_call_rate_unit));

        updateRemainTime(true);

        answered = false;

        // Speaker state starts from the engine so the button matches the audio route already in
        // use.
        speakerOn = engine.isSpeakerOn();
        updateSpeakerButton(speakerOn);

        muted = engine.isOnCall();
        updateMuteButton(muted);

        updateRecordingButton(false, false);

        // 震动维护
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        // 近距离传感器 靠近贴脸时关闭屏幕
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        if (sensor != null) {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            proximityLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "Call:CalloutActivity");
            sensorListener = new SensorEventListener() {
                public void onSensorChanged(SensorEvent event) {
                    if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
                        // A reading of 1.0 or less counts as near, and the lock is acquired to
                        // blank the screen; a farther reading releases it, and the isHeld checks
                        // keep acquire and release paired.
                        if (event.values[0] <= 1.0) {
                            if (proximityLock != null && !proximityLock.isHeld()) {
                                proximityLock.acquire();
                            }
                        } else {
                            if (proximityLock != null && proximityLock.isHeld()) {
                                proximityLock.release();
                            }
                        }
                    }
                }
                public void onAccuracyChanged(Sensor sensor, int accuracy) {
                }
            };
            boolean ok = sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_UI);
            // If registration fails, both fields are nulled so onDestroy skips unregistering.
            if (!ok) {
                sensorManager = null;
                sensor = null;
            }
        } else {
            // Without a sensor no lock is created, so proximityLock stays null.
            sensorManager = null;
        }
        // call
        engine.placeCall("00" + countryCode + phoneNumber);
        // First tick comes after one second; updateCallState then reschedules every 500 ms while
        // the call is live.
        handler.sendEmptyMessageDelayed(TICK_MESSAGE_CALL_STATE, 1000);
    }

    /**
     * With first true it shows the starting balance and minutes; otherwise it bills the answered
     * call by started minutes.
     */
    protected void updateRemainTime(boolean first) {
        if (first) {
            balanceText.setText(formatAmount(balance));
            remainMinutes = balance / ratePerMinute;
            remainTimeText.setText(remainMinutes + getString(R.string.callout_reamin_time_unit));
        } else {
            if (connectTime > 0) {
                // Elapsed time is rounded up to started minutes, e.g. after 90 s this gives 2;
                // with balance 1000 and rate 30 the balance becomes 940 and 31 minutes remain.
                int duration = (int) ((System.currentTimeMillis() - connectTime) / 60000) + 1;
                int balance1 = balance - duration * ratePerMinute;
                // Running past the balance clamps it to 0 and sets the flag, so updateCallState
                // hangs up.
                if (balance1 < 0) {
                    durationLimitReached = true;
                    balance1 = 0;
                }
                int minutes = balance1 / ratePerMinute;
                // The balance text changes only together with the minute count, not on every tick.
                if (minutes != remainMinutes) {
                    balanceText.setText(formatAmount(balance1));
                    remainMinutes = minutes;
                    // Below one full minute, a warning text replaces the minute count.
                    if (remainMinutes == 0) {
                        remainTimeText.setText(getString(R.string.callout_tip_no_enough_one_minute));
                    } else {
                        remainTimeText.setText(remainMinutes + getString(R.string.callout_reamin_time_unit));
                    }
                }
            }
        }
    }

    protected void updateRecordingDuration() {
        // Runs only while a recording is active, since stopping resets recordStartTime to 0.
        if (recordStartTime > 0) {
            String duration = SimSlotUtil.formatElapsed(System.currentTimeMillis() - recordStartTime);
            recordingText.setText(duration);
        }
    }

    protected void updateSpeakerButton(boolean speakerOn) {
        if (speakerOn) {
            speakerButton.setBackgroundResource(R.drawable.speaker_press);
        } else {
            speakerButton.setBackgroundResource(R.drawable.speaker);
        }
    }

    protected void updateMuteButton(boolean muted) {
        if (muted) {
            muteButton.setBackgroundResource(R.drawable.mute_press);
        } else {
            muteButton.setBackgroundResource(R.drawable.mute);
        }
    }

    protected void updateRecordingButton(boolean enable, boolean recording) {
        // Disabled look uses background alpha 51 of 255 and text alpha 0.2, both about 20 percent.
        if (!enable) {
            recordingButton.setBackgroundResource(R.drawable.recording);
            recordingButton.getBackground().setAlpha(51);
            recordingText.setText(R.string.callout_recording_text);
            recordingText.setAlpha(0.2f);
        } else {
            recordingButton.getBackground().setAlpha(255);
            recordingText.setAlpha(1.0f);
            // While recording, the label text is not reset, so the elapsed time written by
            // updateRecordingDuration stays visible.
            if (recording) {
                recordingButton.setBackgroundResource(R.drawable.recording_press);
            } else {
                recordingButton.setBackgroundResource(R.drawable.recording);
                recordingText.setText(R.string.callout_recording_text);
            }
        }
    }

    public String formatAmount(int value) {
        // Groups thousands in the default locale, e.g. 12345 becomes 12,345 where the separator is
        // a comma.
        DecimalFormat decimalFormat = new DecimalFormat("#,###");
        return decimalFormat.format(value);
    }

    /**
     * Returns count dots, or an empty string for zero or less.
     */
    protected String buildDots(int count) {
        String dots = "";
        for (int i = 0; i < count; i++) {
            dots = dots + ".";
        }
        return dots;
    }


    /**
     * One tick of the status loop, chosen by callState: states 1 to 3 redraw and reschedule
     * themselves, while 4 and 5 show the outcome and schedule endCallAndReturn instead, which ends
     * the loop.
     */
    protected void updateCallState() {
        // Steps 0, 1, 2, 0, so the dial and ring texts show zero to two dots.
        dotCount = (dotCount + 1) % 3;
        switch (callState) {
            case 1:
                stateText.setText(getString(R.string.call_state_dial) + buildDots(dotCount));
                handler.sendEmptyMessageDelayed(TICK_MESSAGE_CALL_STATE, 500);
                break;
            case 2:
                stateText.setText(getString(R.string.call_state_ring) + buildDots(dotCount));
                updateRecordingDuration();
                handler.sendEmptyMessageDelayed(TICK_MESSAGE_CALL_STATE, 500);
                break;
            case 3:
                String duration = SimSlotUtil.formatElapsed(System.currentTimeMillis() - connectTime);
                stateText.setText(getString(R.string.call_state_duration) + " " + duration);
                updateRemainTime(false);
                updateRecordingDuration();
                handler.sendEmptyMessageDelayed(TICK_MESSAGE_CALL_STATE, 500);

                // Checked after updateRemainTime may have set the flag; hangUp moves callState to
                // 4, so the tick already queued above shows the end text.
                if (durationLimitReached) {
                    hangUp();
                }
                break;
            case 4:
                // DECLINE is the code hangUp reports for a local hang-up; the talk time is shown
                // only if the call had been answered, otherwise the hang-up text.
                if (endCode == pjsip_status_code.PJSIP_SC_DECLINE.swigValue()) {
                    if (answered) {
                        duration = SimSlotUtil.formatElapsed(endTime - connectTime);
                        stateText.setText(getString(R.string.call_state_end) + " " + duration);
                    } else {
                        stateText.setText(R.string.call_state_hangup);
                    }
                } else if (endCode == pjsip_status_code.PJSIP_SC_OK.swigValue()) {
                    duration = SimSlotUtil.formatElapsed(endTime - connectTime);
                    stateText.setText(getString(R.string.call_state_end) + " " + duration);
                } else {
                    stateText.setText(R.string.call_state_failed);
                }
                // The end text stays for three seconds before the record is written and the
                // activity closes.
                handler.sendEmptyMessageDelayed(TICK_MESSAGE_END_CALL, 3000);
                break;
            case 5:
                stateText.setText(R.string.call_state_failed);
                handler.sendEmptyMessageDelayed(TICK_MESSAGE_END_CALL, 3000);
                break;
        }
    }

    /**
     * Builds the history record from the shared fields and reports the same call to analytics.
     */
    protected void endCallAndReturn() {
        CallRecord record = new CallRecord();
        record.uid = AccountManager.peekInstance().getUid();
        record.phoneNumber = phoneNumber;
        record.endState = finalState;
        record.endCode = endCode;
        // Talk time in milliseconds, kept only when the call was answered, e.g. connectTime 1000
        // and endTime 91500 give 90500, sent to analytics as 90 seconds.
        record.callTime = record.endState == 3 ? (int) (endTime - connectTime) : 0;
        record.startTime = dialStartTime;
        record.countryCode = countryCode;
        record.countryName = countryName;
        CallHistory.getInstance().add(record);
        new CallOutEvent().withMyNumber(AccountManager.peekInstance().getPhone()).withOtherSize(phoneNumber).withEndState(finalState).withEndCode(endCode)
                .withTime(record.callTime / 1000).send();
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("callTime", record.callTime);
        intent.putExtra("endState", record.endState);
        // The result carries the talk time and end state for the caller even though the result
        // code is RESULT_CANCELED.
        setResult(Activity.RESULT_CANCELED, intent);
        finish();
    }

    /**
     * Runs once per answer via TICK_MESSAGE_AUTO_RECORDING; it enables the button and starts
     * recording only when the auto-record setting is on.
     */
    protected void startAutoRecording() {
        recording = CallSettings.current().isAutoRecordEnabled();
        updateRecordingButton(true, recording);
        if (recording) {
            refreshRecording();
            Toast.makeText(CalloutActivity.this, R.string.auto_recording_on, Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dropping pending ticks first keeps updateCallState and endCallAndReturn from running on
        // a destroyed activity.
        handler.removeCallbacksAndMessages(null);
        CallEngine.getExistingInstance().removeListener(this);

        if (sensorManager != null && sensor != null) {
            sensorManager.unregisterListener(sensorListener, sensor);
        }

        if (proximityLock != null && proximityLock.isHeld()) {
            proximityLock.release();
        }

        // Hands any file name still set to the scanner; saveRecordingFile then clears it.
        saveRecordingFile();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.callout_hangup) {
            hangUp();
        } else if (id == R.id.callout_mute) {
            toggleMute();
        } else if (id == R.id.callout_speaker) {
            toggleSpeaker();
        } else if (id == R.id.callout_recording) {
            toggleRecording();
        } else if (id == R.id.keyboard) {
            toggleKeypad();
        } else if (numberButtonLabels.containsKey(id)) {
            sendDigit(numberButtonLabels.get(id));
        }
    }

    /**
     * Left empty so the back key cannot leave the call screen; it closes through finish in
     * onCreate or endCallAndReturn.
     */
    public void onBackPressed() {
    }

    /**
     * Hides every control, keeps the rounded area visible, then runs the same end path as a remote
     * end with DECLINE, so updateCallState shows the hang-up text or the talk time.
     */
    protected void hangUp() {
        CallEngine.getExistingInstance().hangUp();
        hangupButton.setVisibility(View.INVISIBLE);
        keyboardButton.setVisibility(View.INVISIBLE);
        muteButton.setVisibility(View.INVISIBLE);
        speakerButton.setVisibility(View.INVISIBLE);
        muteText.setVisibility(View.INVISIBLE);
        speakerText.setVisibility(View.INVISIBLE);
        recordingButton.setVisibility(View.INVISIBLE);
        recordingText.setVisibility(View.INVISIBLE);
        roundRectArea.setVisibility(View.VISIBLE);
        numberArea.setVisibility(View.INVISIBLE);
        keypadShown = false;
        onCallEnded(pjsip_status_code.PJSIP_SC_DECLINE.swigValue());
    }

    protected void toggleMute() {
        // The local flag flips first, then the engine and the button follow it.
        muted = !muted;
        CallEngine.getExistingInstance().setMuted(muted);
        updateMuteButton(muted);
    }

    protected void toggleSpeaker() {
        speakerOn = !speakerOn;
        CallEngine.getExistingInstance().setSpeaker(speakerOn);
        updateSpeakerButton(speakerOn);
    }

    protected void toggleRecording() {
        long currentTime = System.currentTimeMillis();
        // Clicks within 300 ms of the last accepted one are ignored.
        if (currentTime - lastRecordClick > 300) {
            lastRecordClick = currentTime;
            if (!recording) {
                // Starting needs storage permission; if requestPermission returns false the method
                // stops here, and onRequestPermissionsResult starts recording if PermissionUtil
                // reports the grant and the call is answered.
                if (!PermissionUtil.requestPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, 0)) {
                    return;
                }
            }
            // Recording toggles only while the call is answered; clicks in other states only
            // update the debounce time.
            if (callState == 3) {
                recording = !recording;
                refreshRecording();
            }
        }
    }

    protected void toggleKeypad() {
        // The keypad and the voice controls with the rounded area take turns being visible.
        keypadShown = !keypadShown;
        if (keypadShown) {
            voiceBtnArea.setVisibility(View.INVISIBLE);
            roundRectArea.setVisibility(View.INVISIBLE);
            numberArea.setVisibility(View.VISIBLE);
        } else {
            voiceBtnArea.setVisibility(View.VISIBLE);
            roundRectArea.setVisibility(View.VISIBLE);
            numberArea.setVisibility(View.INVISIBLE);
        }
    }

    protected void sendDigit(String num) {
        // Each key plays a local tone, vibrates 200 ms, is appended to the shown number and is
        // sent to the far end as DTMF.
        DtmfPlayer.getInstance().playDigit(num);
        vibrator.vibrate(200);
        this.dialedDigits += num;
        updateNumberText();
        CallEngine.getExistingInstance().sendDtmf(num);
    }

    /**
     * Passes the recording directory and file name to FileUtil.scanFile, then clears the name so
     * later calls from refreshRecording and onDestroy do not repeat it.
     */
    protected void saveRecordingFile() {
        if (recordingFileName.length() > 0) {
            FileUtil.scanFile(AppIdentity.getRecordingDir(this), recordingFileName);
            recordingFileName = "";
        }
    }

    /**
     * Maps the twelve keypad ids to their digit strings; ids not found in the layout get no
     * listener.
     */
    protected void setupKeypadButtons() {
        numberButtonLabels = new HashMap<>();
        numberButtonLabels.put(R.id.number_one, getString(R.string.number_one));
        numberButtonLabels.put(R.id.number_two, getString(R.string.number_two));
        numberButtonLabels.put(R.id.number_three, getString(R.string.number_three));
        numberButtonLabels.put(R.id.number_four, getString(R.string.number_four));
        numberButtonLabels.put(R.id.number_five, getString(R.string.number_five));
        numberButtonLabels.put(R.id.number_six, getString(R.string.number_six));
        numberButtonLabels.put(R.id.number_seven, getString(R.string.number_seven));
        numberButtonLabels.put(R.id.number_eight, getString(R.string.number_eight));
        numberButtonLabels.put(R.id.number_nine, getString(R.string.number_nine));
        numberButtonLabels.put(R.id.number_zero, getString(R.string.number_zero));
        numberButtonLabels.put(R.id.number_star, getString(R.string.number_star));
        numberButtonLabels.put(R.id.number_pound, getString(R.string.number_pound));
        Set<Number> ids = numberButtonLabels.keySet();

        for (Number next : ids) {
            View button = findViewById((Integer) next);
            if (button != null) {
                button.setOnClickListener(this);
            }
        }
    }

    protected void updateNumberText() {
        String number = "";
        // Global builds show "+", the country code and the number, e.g. +49 301234; others show
        // the number alone, and any dialed digits follow after a space.
        if (CallIndiaApplication.isGlobalBuild()) {
            number = "+" + this.countryCode + " " + this.phoneNumber;
        } else {
            number = phoneNumber;
        }
        if (this.dialedDigits != null && dialedDigits.length() > 0) {
            number = number + " " + dialedDigits;
        }
        numberText.setText(number);
    }

    /**
     * Applies the recording flag to the engine: a failed start turns the flag back off, and a stop
     * clears recordStartTime and passes the file on to saveRecordingFile.
     */
    protected void refreshRecording() {
        if (recording) {
            if (CallEngine.getExistingInstance().startRecording(buildRecordingPath())) {
                recordStartTime = System.currentTimeMillis();
            } else {
                recording = false;
            }
        } else {
            CallEngine.getExistingInstance().stopRecording();
            recordStartTime = 0;
            saveRecordingFile();
        }
        updateRecordingButton(true, recording);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Starts recording once the storage grant arrives, but only if the call is answered by
        // then.
        if (PermissionUtil.onPermissionResult(permissions, grantResults) && callState == 3) {
            recording = true;
            refreshRecording();
        }
    }

    /**
     * The file name is a local timestamp in the pattern yyyy-MM-dd_HH:mm:ss plus .wav, stored in
     * recordingFileName as a side effect for saveRecordingFile.
     */
    protected String buildRecordingPath() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss");
        recordingFileName = format.format(new Date()) + ".wav";
        String dir = AppIdentity.getRecordingDir(this);
        File dirFile = new File(dir);
        // mkdir creates only the last directory level, so the parent must already exist.
        if (!dirFile.exists()) {
            dirFile.mkdir();
        }
        return AppIdentity.getRecordingDir(this) + File.separator + recordingFileName;
    }

    /**
     * Marks the call failed (state 5) and records the reason; cancelCall is skipped for -111, the
     * code onCallCancelled passes.
     */
    @Override
    public void onCallFailed(int reason) {
        callState = 5;
        this.endCode = reason;
        endTime = System.currentTimeMillis();
        if (this.endCode != -111) {
            CallEngine.getExistingInstance().cancelCall();
        }
    }

    @Override
    public void onCallCancelled() {
        onCallFailed(-111);
    }

    @Override
    public void onCallProgress() {
    }

    @Override
    public void onCallRinging() {
        // Ringing resets both times, so only a real answer sets connectTime.
        this.connectTime = 0;
        this.endTime = 0;
        callState = 2;
        finalState = 2;
    }

    @Override
    public void onCallAnswered() {
        this.connectTime = System.currentTimeMillis();
        callState = 3;
        answered = true;
        finalState = 3;
        // Auto recording is posted through the handler, so startAutoRecording runs on the thread
        // that owns the views.
        handler.sendEmptyMessage(TICK_MESSAGE_AUTO_RECORDING);
        vibrator.vibrate(200);
    }

    @Override
    public void onCallEnded(int reason) {
        // Only the first end counts: if hangUp already reported DECLINE, a later engine end
        // callback keeps that code and end time.
        if (callState != 4) {
            this.endCode = reason;
            callState = 4;
            endTime = System.currentTimeMillis();
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(200);
            CallEngine.getExistingInstance().cancelCall();
        }
    }

    @Override
    public void onCallStatus(int status) {
    }

    /**
     * Message codes handled by TickHandler.
     */
    private static final int TICK_MESSAGE_CALL_STATE = 1;
    private static final int TICK_MESSAGE_END_CALL = 2;
    private static final int TICK_MESSAGE_AUTO_RECORDING = 3;

    /**
     * Dispatches the three message codes; as an inner class it reads and changes the activity's
     * fields directly.
     */
    protected class TickHandler extends Handler {
        public TickHandler() {
        }

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case TICK_MESSAGE_CALL_STATE:
                    updateCallState();
                    break;
                case TICK_MESSAGE_END_CALL:
                    endCallAndReturn();
                    break;
                case TICK_MESSAGE_AUTO_RECORDING:
                    startAutoRecording();
            }
        }
    }
}
