/*
 * Extends the DFU library's base service so that its progress notification opens DfuActivity when
 * tapped.
 */
package kr.co.dorlavio.alexplus;

import android.app.Activity;

import kr.co.dorlavio.alexplus.screen.DfuActivity;

import no.nordicsemi.android.dfu.DfuBaseService;

public class DfuService extends DfuBaseService {
    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return DfuActivity.class;
    }
}
