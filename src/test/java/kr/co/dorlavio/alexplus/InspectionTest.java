/*
 * Tests the neck inspection flow. An inspection is started from its guide screen, shown as running
 * on both the simulated device and the app's device model, and stopped after confirmation, which
 * returns to MainActivity. Other tests check that the counting screen ends its timer thread when
 * left, that a disconnect while the app is away is reported on return, and that an angle measured
 * during an inspection appears in the report's chart and list.
 */
package kr.co.dorlavio.alexplus;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.github.mikephil.charting.charts.LineChart;

import org.junit.Test;

import java.util.Set;

import kr.co.dorlavio.alexplus.bluetooth.BtService;
import kr.co.dorlavio.alexplus.screen.MainActivity;
import kr.co.dorlavio.alexplus.screen.TestActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class InspectionTest extends AppTestBase {

    @Test
    public void anInspectionRunsOnTheDeviceUntilItIsStopped() throws Exception {
        MainActivity main = connectedHome();
        click(main.findViewById(R.id.btn_examine_neck_status));
        Activity guide = next();
        // A status reply that carries no state must not move the guide to a next screen.
        device.notifyApp((byte) 0xAB); // a status reply that carries no state
        run(200);
        assertNull(nextScreen());
        click(guide.findViewById(R.id.btn_start_inspect_neck));
        until(() -> nextScreen() != null);
        // Starting is checked on both sides: the simulated device's flag and the app's device
        // model.
        assertTrue(device.pcmOn);
        assertTrue(BtService.getDevice().isPcmEnabled());
        Activity progress = next();
        assertTrue(text(progress, R.id.remaining_time).startsWith("0 min"));

        click(progress.findViewById(R.id.btn_stop_inspect_neck));
        click(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
        until(() -> nextScreen() != null);
        assertEquals(".screen.MainActivity", nextScreen());
        assertTrue(!device.pcmOn && !BtService.getDevice().isPcmEnabled());
    }

    @Test
    public void theInspectionScreenLetsGoOfItsCounterAndSeesADropOnReturn() throws Exception {
        device.pcmOn = true;
        device.pcmStart = new java.util.Date();
        MainActivity main = connectedHome();
        // Counting timer threads before and after opening the screen isolates the one thread the
        // inspection screen started; exactly one is expected.
        Set<Thread> timers = timerThreads();
        click(main.findViewById(R.id.btn_examine_neck_status));
        Activity counting = next();
        Set<Thread> counter = timerThreads();
        counter.removeAll(timers);
        assertEquals(1, counter.size());
        counting.onBackPressed(); // the measurement goes on without the screen
        run(200);
        // Leaving the screen must end that timer thread, even though the measurement goes on.
        until(() -> !counter.iterator().next().isAlive());

        click(main.findViewById(R.id.btn_examine_neck_status));
        Activity progress = next();
        // Disconnecting while another activity is in front checks that the drop is noticed only
        // once the progress screen is back in view, and that the screen then stays open behind the
        // dialog.
        Activity away = start(TestActivity.class);
        device.disconnect();
        run(500);
        away.finish();
        run(200);
        assertEquals(app.getString(R.string.all_got_disconnected_connect_again), dialogMessage());
        assertTrue(!progress.isFinishing());
    }

    @Test
    public void theAngleReportShowsTheSyncedMeasurement() throws Exception {
        // pcmOn is true only while these 12 minutes are worn, so they are recorded as inspection
        // data at 70°; it is switched off again before the app connects.
        device.frontalAngle = 70;
        device.pcmOn = true;
        device.wear(12, false);
        device.pcmOn = false;
        MainActivity main = connectedHome();
        until(() -> text(main, R.id.neck_status).endsWith(" : 70°"));

        click(main.findViewById(R.id.btn_examine_neck_status));
        Activity report = next();
        LineChart chart = report.findViewById(R.id.neck_angle_chart);
        // The 12 minutes make up one measurement, giving one chart point and one list row, both at
        // 70°.
        assertEquals(1, chart.getLineData().getEntryCount());
        assertEquals(70f, chart.getLineData().getSets().get(0).getEntryForIndex(0).getY(), 0);
        ListView list = report.findViewById(R.id.neck_angle_listview);
        TextView degree = list.getAdapter().getView(0, null, list).findViewById(R.id.neck_record_degree);
        assertEquals("70°", degree.getText().toString());
    }
}
