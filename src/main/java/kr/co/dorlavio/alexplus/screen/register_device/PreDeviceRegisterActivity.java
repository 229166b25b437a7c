/*
 * Comes before device registration. The start button stays disabled until all three checkboxes are
 * ticked. onCreate asks for Bluetooth permission, and onRequestPermissionsResult handles the
 * answer, showing a settings dialog when permission is denied. A click on the start button checks
 * permission and whether Bluetooth is on, then opens DeviceRegisterActivity with the
 * first-registration flag forwarded and finishes this screen 400 ms later.
 */
package kr.co.dorlavio.alexplus.screen.register_device;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.TimeUnit;

import kr.co.dorlavio.alexplus.R;
import kr.co.dorlavio.alexplus.bluetooth.BtService;
import kr.co.dorlavio.alexplus.common.Const;
import kr.co.dorlavio.alexplus.common.L;
import kr.co.dorlavio.alexplus.common.Util;
import kr.co.dorlavio.alexplus.screen.BaseToolbarActivity;
import kr.co.dorlavio.alexplus.screen.MainActivity;
import kr.co.dorlavio.alexplus.widget.AlexDialogBuilder;

/**
 * 단말기 등록 이전에 사용자에게 BLE가 켜져있어야 한다고 알리는 액티비티
 */
public class PreDeviceRegisterActivity extends BaseToolbarActivity implements
        CompoundButton.OnCheckedChangeListener {

    private static final String TAG = "PreDeviceRegisterActivity";

    /**
     * Set at the start of a click and cleared at its end, so a click that arrives while one is
     * being handled is ignored.
     */
    private boolean btnLocked = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        L.v(TAG,"hello");
        L.adjustLogLevel();
        L.v(TAG,"hello");
        setTag(TAG);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pre_device_register);
        setToolbar(R.string.precaution_device_register, R.color.action_bar_bg_intro);

        // CASE: 1) BLE 권한을 묻기 위한 Dialog가 나타난다.
        // CASE: 2) BLE 권한 유무에 따라 반응한다.
        Util.checkBluetoothPermission(this, true);

        ((CheckBox) findViewById(R.id.pre_check1)).setOnCheckedChangeListener(this);
        ((CheckBox) findViewById(R.id.pre_check2)).setOnCheckedChangeListener(this);
        ((CheckBox) findViewById(R.id.pre_check3)).setOnCheckedChangeListener(this);

        //버튼 시작하기
        findViewById(R.id.btn_enter_device_registration).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (btnLocked) {
                    // 버튼이 눌린 상태에서 또 빠르게 눌렀다면, 무시한다.
                    L.w(TAG, "btn is locked!!");
                    return;
                } else {
                    btnLocked = true;
                }

                // Called here with false, unlike the call in onCreate, and its boolean result
                // chooses between continuing and the settings dialog.
                if (Util.checkBluetoothPermission(PreDeviceRegisterActivity.this, false)) {
                    // 현재 BLE 권한이 있음.
                    if (BtService.isBluetoothEnabled()) {
                        // BLE가 켜져 있음
                        Intent intent = new Intent(PreDeviceRegisterActivity.this, DeviceRegisterActivity.class);
                        intent.putExtra(Const.EXTRA_FIRST_DEVICE_REGISTER, getIntent().getBooleanExtra(Const.EXTRA_FIRST_DEVICE_REGISTER, false));// 신규 단말기를 등록로 넘어가는 경우, DeviceRegistration 액티비티에 이 값이 넘어가야 함.
                        startActivitySlideInFromRight(intent);

                        // 0.4초 후 finish() 하기.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        }, TimeUnit.MILLISECONDS.toMillis(400));
                    } else {
                        // With permission but Bluetooth off, the user only gets a toast and stays
                        // on this screen.
                        Util.showToast(PreDeviceRegisterActivity.this, R.string.all_do_enable_bt_function);
                    }
                } else {// 현재 BLE 권한이 없음.
                    Util.showChangeAppPermissionSettingsDialog(PreDeviceRegisterActivity.this, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The dialog's button opens the app's info page, where the user can
                            // grant the permission by hand.
                            Util.openAppInfoPage(PreDeviceRegisterActivity.this);
                        }
                    });
                }

                // Every path after the lock reaches this line, so the lock is released before the
                // handler returns.
                btnLocked = false;
            }
        });
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

    // Recomputed on any checkbox change from all three current states. For example, if two are
    // checked and one is unchecked, the button is disabled.
    findViewById(R.id.btn_enter_device_registration).setEnabled(((CheckBox)findViewById(R.id.pre_check1)).isChecked() && ((CheckBox)findViewById(R.id.pre_check2)).isChecked() && ((CheckBox)findViewById(R.id.pre_check3)).isChecked());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // CASE: 2) BLE 권한을 묻는 다이얼로그가 나타나고 인식한다.
        if (requestCode == MainActivity.REQUEST_BT_SCAN_PERMISSION) {
            // permission granted?
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // When granted, nothing more happens; the start button checks the permission again
                // at click time.
                L.i(TAG, "permission granted!");
            } else {
                // An empty result array, as when the request is cancelled, is treated the same as
                // a denial.
                L.e(TAG, "permission denied!");
                // Cannot use BLE function without permission
                Util.showChangeAppPermissionSettingsDialog(this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Util.openAppInfoPage(PreDeviceRegisterActivity.this);
                    }
                });
            }
        } else {
            // Other request codes go to the base class unchanged.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onBackPressed() {
        // 확인버튼(앱 종료)
        addDialog(new AlexDialogBuilder(this)
                .setMessage(R.string.sure_to_exit_app)
                .setNegativeButton(R.string.confirm_no, null)
                .setPositiveButton(R.string.confirm_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // This is the screen before registration, so leaving it closes the whole
                        // task.
                        finishAffinity();
                    }
                })
                .show());
    }
}
