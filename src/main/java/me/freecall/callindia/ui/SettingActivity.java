/*
 * Settings screen that shows the app version, the recording save path and an auto-record switch,
 * along with the number and total size of saved recordings and a way to delete them. Disk work
 * runs on background threads, which report back through uiHandler: message 1 after the stats load
 * and message 2 after a delete. The switch state is held in recordingEnabled and written to
 * CallSettings only in onDestroy. The destroyed flag stops handler messages that arrive late from
 * touching views.
 */
package me.freecall.callindia.ui;

import android.Manifest;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.File;

import me.freecall.callgermany.R;
import me.freecall.callindia.core.CallSettings;
import me.freecall.callindia.util.AppIdentity;
import me.freecall.callindia.util.PermissionUtil;
import me.freecall.callindia.util.RecordingFiles;
import me.freecall.callindia.util.StringUtils;

public class SettingActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Mirrors the switch while the screen is open and is persisted only when the activity is
     * destroyed.
     */
    private boolean recordingEnabled = false;

    private Handler uiHandler = null;

    private Switch saveSwitch = null;

    /**
     * These are written on a background thread and read on the UI thread after message 1 or 2
     * arrives.
     */
    private int fileCount = 0;
    private double totalSize = 0;
    private boolean destroyed = false;

    /**
     * Set when a delete thread starts. onClearDone does not reset it, so later confirmations in
     * the same activity start no new deletion.
     */
    protected boolean clearing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        toolbar.setNavigationIcon(R.drawable.toolbar_back);
        toolbar.setNavigationOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                finish();
            }
        });

        showVersion();

        ((TextView) findViewById(R.id.save_path)).setText(getString(R.string.external_storage)
                + File.separator + getString(R.string.recording_dir));

        saveSwitch = findViewById(R.id.save_switch);
        recordingEnabled = CallSettings.current().isAutoRecordEnabled();
        saveSwitch.setChecked(recordingEnabled);

        saveSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (PermissionUtil.requestPermission(SettingActivity.this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE, 0)) {
                    recordingEnabled = isChecked;
                } else {
                    // When requestPermission returns false, the switch is set back and
                    // recordingEnabled keeps its old value.
                    saveSwitch.setChecked(!isChecked);
                }
            }
        });

        uiHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // Message 1 means the stats are loaded; message 2 means the delete has
                    // finished.
                    case 1:
                        updateRecordingSize();
                        break;
                    case 2:
                        onClearDone();
                        break;
                }
            }
        };

        findViewById(R.id.clear_data).setOnClickListener(this);

        loadRecordingStats();
    }


    private void showVersion() {
        TextView versionView = findViewById(R.id.version);
        String versionName = AppIdentity.getVersionName(this);
        if (versionName != null) {
            // Example: version name "1.2" with code 15 shows "1.2.15" after the version label.
            versionView.setText(getString(R.string.version) + versionName + "." + AppIdentity.getVersionCode(this));
        } else {
            versionView.setText(getString(R.string.version) + AppIdentity.getVersionCode(this));
        }
    }

    private void loadRecordingStats() {
        new Thread() {
            @Override
            public void run() {
                String path = AppIdentity.getRecordingDir(SettingActivity.this);
                long stats[] = RecordingFiles.getStats(path);
                // When getStats returns null, the counts stay at zero and the label is left
                // unchanged. Entry 0 is the file count; entry 1 is the size passed to
                // formatFileSize.
                if (stats != null) {
                    fileCount = (int) stats[0];
                    totalSize = stats[1];
                    uiHandler.sendEmptyMessage(1);
                }
            }
        }.start();
    }

    private void updateRecordingSize() {
        // The worker thread can post after the activity is destroyed, so view updates are skipped
        // then.
        if (destroyed) {
            return;
        }

        TextView tvStat = findViewById(R.id.recording_size);
        tvStat.setText(getString(R.string.recording_file_size) + " " +
                fileCount + " Files, " + StringUtils.formatFileSize(totalSize));
    }

    private void confirmClear() {
        // Returns without showing the dialog when requestPermission returns false.
        if (!PermissionUtil.requestPermission(SettingActivity.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, 0)) {
            return;
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this);

        builder.setMessage(getString(R.string.confirm_clear));

        builder.setPositiveButton(getString(R.string.yes_delete), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (clearing) {
                    return;
                }

                clearing = true;
                new Thread() {
                    @Override
                    public void run() {
                        String path = AppIdentity.getRecordingDir(SettingActivity.this);
                        RecordingFiles.deleteRecordings(path, false);
                        // Runs after the delete call returns, so the UI resets only after the work
                        // is done.
                        uiHandler.sendEmptyMessage(2);
                    }
                }.start();
            }
        });

        builder.setNegativeButton(getString(R.string.no), null);

        builder.create().show();
    }

    private void onClearDone() {
        if (destroyed) {
            return;
        }

        // The counters are zeroed directly rather than rescanning the directory.
        totalSize = 0;
        fileCount = 0;
        updateRecordingSize();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.clear_data) {
            confirmClear();
            return;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyed = true;

        // Saves the switch state once, when the screen closes.
        CallSettings.current().setAutoRecordEnabled(recordingEnabled).commit();
    }
}
