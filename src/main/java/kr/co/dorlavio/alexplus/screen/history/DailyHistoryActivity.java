/*
 * Shows one day's posture details from a PostureSummary passed in the Intent. onCreate shows the
 * day's date, sets up the chart, then starts two background tasks on the thread pool executor. The
 * first task fetches the longest good-posture streak into the shared postureSummary, then hides
 * the spinner and fills the text labels. The second task builds 24 hourly good/poor pairs and
 * hands them to setChartData. The two tasks run in parallel and may finish in either order.
 * initChart must run before the second task finishes, because setChartData draws into mChart.
 */
package kr.co.dorlavio.alexplus.screen.history;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kr.co.dorlavio.alexplus.R;
import kr.co.dorlavio.alexplus.common.Sqlite;
import kr.co.dorlavio.alexplus.model.Posture;
import kr.co.dorlavio.alexplus.model.PostureSummary;
import kr.co.dorlavio.alexplus.screen.BaseActivity;
import kr.co.dorlavio.alexplus.screen.BaseToolbarActivity;

public class DailyHistoryActivity extends BaseToolbarActivity {
    private static final String TAG = DailyHistoryActivity.class.getSimpleName();
    /**
     * onCreate casts this extra to PostureSummary and reads its date at once, so a caller must put
     * a Serializable PostureSummary under this key, as HistoryFragment does.
     */
    public static final String EXTRA_POSTURE_SUMMARY = "kr.co.dorlavio.alexplus.chosen_date";

    private BarChart mChart;
    private PostureSummary postureSummary;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        setTag(TAG);
        setExitAnimation(BaseActivity.ANIMATION_TYPE.SLIDE_TO_RIGHT);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_daily_history);

        postureSummary = (PostureSummary) getIntent().getSerializableExtra(EXTRA_POSTURE_SUMMARY);
        TextView chosenDateLabel = findViewById(R.id.chosen_date_label);
        // The stored date uses dashes; they become dots and a trailing dot is added, so yyyy-MM-dd
        // is shown as yyyy.MM.dd.
        chosenDateLabel.setText(postureSummary.getDate().replace("-", ".") + ".");

        setToolbar(R.string.dailyhistory, R.color.home_toolbar);
        showBackButton();
        initChart();

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Only the first element of the returned list is used.
                List<Integer> minGoodPosturePeriod = Sqlite.getInstance().getMaxConsecutiveGoodPostureMinutesSince(postureSummary.getDate(), true);
                // On an empty result the summary keeps the max-duration value it arrived with, and
                // setTextLabels shows that value.
                if (!minGoodPosturePeriod.isEmpty()) {
                    postureSummary.setMaxGoodDurationMinutes(minGoodPosturePeriod.get(0));
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // The spinner is hidden only when the labels are ready; the chart shows its own
                // "Loading..." no-data text until its data arrives.
                findViewById(R.id.loading_circle).setVisibility(View.GONE);
                setTextLabels();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        new AsyncTask<Void, Void, Void>() {
            // good count, poor count
            final List<int[]> chartDataList = new ArrayList<>();
            @Override
            protected Void doInBackground(Void... params) {
                // Rows are matched to hours in one pass. The rows must be in ascending hour order,
                // and each row's date string carries the hour from character 11 on (yyyy-MM-dd
                // HH).
                List<PostureSummary> summaryList = Sqlite.getInstance().getHourlyReport(postureSummary.getDate());
                for (int hour = 0, summaryListIndex = 0; hour < 24; ++hour) {
                    // Suppose rows exist for hours 9 and 14. Hours 0–8 get {0,0}, hour 9 takes row
                    // 0, hours 10–13 get zeros, hour 14 takes row 1, and the rest get zeros. A row
                    // whose hour is already passed is never matched, and every row after it is
                    // skipped too.
                    if (!summaryList.isEmpty()
                            && summaryListIndex < summaryList.size()
                            && Integer.parseInt(summaryList.get(summaryListIndex).getDate().substring(11)) == hour) {
                        chartDataList.add(new int[] { summaryList.get(summaryListIndex).getGood(), summaryList.get(summaryListIndex).getPoor() });
                        ++summaryListIndex;
                    } else {
                        chartDataList.add(new int[] { 0, 0 });
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                setChartData(chartDataList);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void initChart() {
        mChart = findViewById(R.id.daily_report_chart);

        mChart.getDescription().setEnabled(false);
        mChart.setMaxVisibleValueCount(60);
        mChart.setPinchZoom(false);
        mChart.setScaleEnabled(false);
        mChart.setDrawGridBackground(false);
        mChart.setDrawBarShadow(false);
        mChart.setDrawValueAboveBar(false);
        mChart.setHighlightFullBarEnabled(false);
        mChart.getAxisRight().setEnabled(false);
        mChart.setNoDataText("Loading...");
        mChart.setNoDataTextColor(getResources().getColor(R.color.main_color));

        YAxis leftAxis = mChart.getAxisLeft();
        // The Y axis is pinned to 0–60 so that every hour's bar is drawn on the same scale.
        leftAxis.setAxisMinimum(0f);
        leftAxis.setAxisMaximum(60);

        XAxis xAxis = mChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // The X value is the bar index, which equals the hour, so 9 is shown as "09:00".
                return String.format("%02d", (int) value) + ":00";
            }
        });
        xAxis.setDrawGridLines(false);

        Legend l = mChart.getLegend();
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);
        l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        l.setDrawInside(false);
        l.setFormSize(8f);
        l.setFormToTextSpace(4f);
        l.setXEntrySpace(6f);
    }

    private void setChartData(final List<int[]> chartDataList) {
        final List<BarEntry> entryList = new ArrayList<>();
        // A value of -1 means no hour has any minutes, so the view is not scrolled.
        int defaultMoveXAxisIndex = -1;
        for (int i = 0; i < chartDataList.size(); ++i) {
            int[] chartData = chartDataList.get(i);
            float good = (float) chartData[0];
            float poor = (float) chartData[1];

            if (defaultMoveXAxisIndex == -1 && (good + poor) > 0) {
                defaultMoveXAxisIndex = i;
            }
            // Each bar is stacked with good at the bottom and poor on top. The stack labels and
            // colors below follow the same order.
            BarEntry barEntry = new BarEntry(i, new float[]{good, poor});
            entryList.add(barEntry);
        }

        BarDataSet set = new BarDataSet(entryList, "");
        set.setDrawIcons(false);
        set.setDrawValues(false);
        set.setStackLabels(new String[]{
                "Good", "Poor"
        });
        set.setColors(Arrays.asList(
                getResources().getColor(R.color.daily_chart_good),
                getResources().getColor(R.color.daily_chart_poor)
        ));

        List<IBarDataSet> dataSets = new ArrayList<>();
        dataSets.add(set);
        BarData data = new BarData(dataSets);
        // Bars are drawn at 80% of the library's default width.
        data.setBarWidth(data.getBarWidth() * 0.8f);
        mChart.setData(data);
        // Exactly 7 hours are visible at a time, so the 24 bars scroll sideways.
        mChart.setVisibleXRange(7, 7);
        if (defaultMoveXAxisIndex != -1) {
            // The view scrolls so that the first active hour sits second from the left. If the
            // first data is at hour 9, the view starts at 8 and shows 08:00–14:00.
            mChart.moveViewToAnimated(defaultMoveXAxisIndex - 1, 0, YAxis.AxisDependency.LEFT, 1000);
        }
        mChart.invalidate();
    }

    /**
     * This is called only after the max-duration lookup, so the last label shows the fetched
     * value.
     */
    private void setTextLabels() {
        TextView textView = findViewById(R.id.label_posture_grade);
        textView.setText(Posture.getPostureLevel(postureSummary.getPoorRate()).toString());

        textView = findViewById(R.id.label_poor_rate);
        textView.setText(String.format(getResources().getString(R.string.x_percent), postureSummary.getPoorRate()));

        // Total usage is the sum of good, poor and active minutes.
        int totalUsageMinutes = postureSummary.getGood() + postureSummary.getPoor() + postureSummary.getActive();
        textView = findViewById(R.id.label_total_usage_mins);
        textView.setText(getHourMinuteLabel(totalUsageMinutes));

        textView = findViewById(R.id.label_vibe_count);
        textView.setText(String.format(getResources().getString(R.string.x_times), postureSummary.getVibCount()));

        textView = findViewById(R.id.label_total_good_mins);
        textView.setText(getHourMinuteLabel(postureSummary.getGood()));
        textView = findViewById(R.id.label_total_poor_mins);
        textView.setText(getHourMinuteLabel(postureSummary.getPoor()));
        textView = findViewById(R.id.label_total_active_mins);
        textView.setText(getHourMinuteLabel(postureSummary.getActive()));
        textView = findViewById(R.id.label_max_good_duration);
        textView.setText(getHourMinuteLabel(postureSummary.getMaxGoodDurationMinutes()));
    }

    private String getHourMinuteLabel(int minutes) {
        // The test is strictly greater than 60, so exactly 60 minutes uses the minutes-only form.
        // 125 minutes becomes 2 hours and 5 minutes.
        if (minutes > 60) {
            int hours = minutes / 60;
            minutes = minutes % 60;
            return String.format(getResources().getString(R.string.dailyhistory_x_h_x_m), hours, minutes);
        } else {
            return String.format(getResources().getString(R.string.dailyhistory_x_m), minutes);
        }
    }
}
