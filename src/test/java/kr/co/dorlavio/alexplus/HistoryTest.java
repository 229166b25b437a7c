/*
 * Tests the history tab, the daily report reached from one of its rows, and the monthly report,
 * all against posture minutes written straight into the local database. minutes() builds one
 * record per minute from a UTC start and stores the batch, and twoDays() uses it to lay down a
 * fixed two-day pattern whose totals the assertions check. historyTab() switches MainActivity to
 * the history tab and returns its list only after the loading circle is gone, so the adapter can
 * be read. Each test sets up its data before or after opening a screen, depending on whether it
 * checks the empty or the filled state.
 */
package kr.co.dorlavio.alexplus;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.DataSet;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import kr.co.dorlavio.alexplus.common.Sqlite;
import kr.co.dorlavio.alexplus.common.Util;
import kr.co.dorlavio.alexplus.model.Posture;
import kr.co.dorlavio.alexplus.screen.MainActivity;
import kr.co.dorlavio.alexplus.screen.MonthlyReportActivity;
import kr.co.dorlavio.alexplus.screen.TestActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class HistoryTest extends AppTestBase {

    /**
     * Returns an instant `days` days before now at hourUtc:00 in GMT; seconds and milliseconds are
     * those of now. For example, daysAgo(2, 10) is 10:00 UTC two days back, whatever the phone's
     * own zone.
     */
    private static Date daysAgo(int days, int hourUtc) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        c.add(Calendar.DATE, -days);
        c.set(Calendar.HOUR_OF_DAY, hourUtc);
        c.set(Calendar.MINUTE, 0);
        return c.getTime();
    }

    /** Minutes from a UTC time on, as the device sync stores them. */
    private static void minutes(Date from, int count, boolean good) {
        List<Posture> list = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // The first byte differs only by the good flag; the rest of each record is the same.
            Posture posture = Posture.getPostureFromByte((byte) (good ? 0xC0 : 0x40), (byte) 70);
            // Record i is stamped i minutes after `from`, so 60 records from 10:00 cover 10:00 to
            // 10:59 UTC.
            posture.setTimestamp(Util.DATE_FORMAT_HHMM_UTC.format(new Date(from.getTime() + i * 60000L)));
            posture.setTimezoneOffset(Util.getTimeZoneOffset());
            list.add(posture);
        }
        Sqlite.getInstance().insertPosture(list, true);
    }

    /** Two days ago: an hour of good posture then 20 poor minutes; yesterday: half an hour of good. */
    private static void twoDays() {
        // Two days ago totals 80 minutes, 20 of them poor (25%), with a longest good run of 60;
        // yesterday totals 30 good minutes and 0% poor.
        minutes(daysAgo(2, 10), 60, true);
        minutes(daysAgo(2, 11), 20, false);
        minutes(daysAgo(1, 10), 30, true);
    }

    private static String localDay(Date date) {
        return Util.DATE_FORMAT_YMD.format(date);
    }

    private ListView historyTab(MainActivity main) {
        main.performClickOnBottomNavBar(R.id.bottom_nav_history);
        run(200);
        ListView list = main.findViewById(R.id.history_listview);
        // Waiting for the loading circle makes sure the adapter holds the rows before the caller
        // reads them.
        until(() -> main.findViewById(R.id.loading_circle).getVisibility() == View.GONE);
        return list;
    }

    @Test
    public void theNoDataCoverGoesOnceThereIsHistory() throws Exception {
        MainActivity main = connectedHome();
        ListView list = historyTab(main);
        assertEquals(View.VISIBLE, main.findViewById(R.id.no_data_cover).getVisibility());
        twoDays();
        // Starting and finishing another activity pauses and resumes MainActivity, which is what
        // makes the tab load the records added after it first showed.
        start(TestActivity.class).finish(); // the user leaves and comes back
        until(() -> list.getAdapter() != null);
        assertEquals(View.GONE, main.findViewById(R.id.no_data_cover).getVisibility());
    }

    @Test
    public void aDayOfTheHistoryOpensItsChartsAndFigures() throws Exception {
        twoDays();
        ListView list = historyTab(connectedHome());
        int position = -1;
        // Built with the default locale, as the row labels are, so the label can be compared as a
        // plain string.
        String label = new java.text.SimpleDateFormat("MM.dd\nE").format(daysAgo(2, 10));
        // Every row is built and checked, and the last match wins; if none matches, position stays
        // -1 and the click below uses that.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            View date = row.findViewById(R.id.history_date_label);
            if (date != null && label.equals(((android.widget.TextView) date).getText().toString())) {
                position = i;
            }
        }
        assertTrue(list.getAdapter().getCount() >= 3); // a week header and the two days
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        Activity daily = next();
        until(() -> daily.findViewById(R.id.loading_circle).getVisibility() == View.GONE);
        // The expected label is the local day with dashes turned into dots and a trailing dot
        // added.
        assertEquals(localDay(daysAgo(2, 10)).replace("-", ".") + ".", text(daily, R.id.chosen_date_label));
        // 60 good plus 20 poor minutes give 80 minutes, shown as "1 h 20 m"; 20 / 80 is the 25%
        // poor rate.
        assertEquals("1 h 20 m", text(daily, R.id.label_total_usage_mins));
        assertEquals("25%", text(daily, R.id.label_poor_rate));
        assertEquals("GOOD", text(daily, R.id.label_posture_grade));
        assertEquals("60 m", text(daily, R.id.label_max_good_duration));

        BarChart chart = daily.findViewById(R.id.daily_report_chart);
        until(() -> chart.getData() != null);
        DataSet<?> hours = chart.getData().getSets().get(0);
        assertEquals(24, hours.getEntryCount());
        Calendar local = Calendar.getInstance();
        local.setTime(daysAgo(2, 10));
        // The bar index is the local hour of 10:00 UTC, so the test holds in any time zone. Each
        // bar stacks [good, poor], so the 20 poor minutes land one hour later, and % 24 wraps an
        // hour of 23 to 0.
        int hour = local.get(Calendar.HOUR_OF_DAY);
        assertArrayEquals(new float[]{60, 0}, ((BarEntry) hours.getEntryForIndex(hour)).getYVals(), 0);
        assertArrayEquals(new float[]{0, 20}, ((BarEntry) hours.getEntryForIndex((hour + 1) % 24)).getYVals(), 0);
    }

    @Test
    public void theMonthlyReportSumsTheLast30Days() {
        twoDays();
        MonthlyReportActivity report = start(MonthlyReportActivity.class);
        // Two usage days within the window: two days ago and yesterday.
        assertEquals(app.getString(R.string.monthlyreport_usage_days_during_x_days, 2), text(report, R.id.tv2));
        assertEquals("12%", text(report, R.id.report_poor_rate)); // days of 25% and 0%
        // (80 + 30) / 2 = 55 minutes per day of use; the poor rate above is (25 + 0) / 2 = 12.5,
        // shown as 12%.
        assertEquals("55 min", text(report, R.id.report_usage_duration));
        PieChart pie = report.findViewById(R.id.report_pie_chart);
        assertEquals(2, pie.getData().getEntryCount()); // one good day, one excellent day
    }

    @Test
    public void withoutRecordsHistoryShowsItsCoverAndTheReportNoSlices() throws Exception {
        ListView list = historyTab(connectedHome());
        // The cover is looked up through the list's parent view.
        assertEquals(View.VISIBLE, ((View) list.getParent()).findViewById(R.id.no_data_cover).getVisibility());
        MonthlyReportActivity report = start(MonthlyReportActivity.class);
        assertEquals(0, ((PieChart) report.findViewById(R.id.report_pie_chart)).getData().getEntryCount());
    }
}
