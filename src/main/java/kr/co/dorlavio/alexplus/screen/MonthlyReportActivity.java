/*
 * Shows a report of the last 30 days of posture data, all taken from one summary returned by
 * Sqlite. The summary fills a subtitle, a date range, a pie chart of bad, good and excellent days,
 * and four tiles with average usage, poor rate, longest good duration and vibration count.
 * getSpannableString enlarges and bolds every number in those texts. initChart must run before
 * setPieChartData because it assigns mChart.
 */
package kr.co.dorlavio.alexplus.screen;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.github.mikephil.charting.utils.MPPointF;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kr.co.dorlavio.alexplus.R;
import kr.co.dorlavio.alexplus.common.Sqlite;
import kr.co.dorlavio.alexplus.common.Util;

public class MonthlyReportActivity extends BaseActivity {

    private static final String TAG = MonthlyReportActivity.class.getSimpleName();

    private PieChart mChart;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        setTag(TAG);
        // Exit animation is chosen before super.onCreate.
        setExitAnimation(ANIMATION_TYPE.SLIDE_TO_RIGHT);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_monthly_report);

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        Util.setStatusbarColor(this, R.color.monthly_report_bg_start); // change status bar color

        initChart();

        // A single summary supplies every value shown on this screen.
        final Sqlite.PostureSummary30Days summary = Sqlite.getInstance().getReportOfLast30Days();

        String subtitle = String.format(getResources().getString(R.string.monthlyreport_usage_days_during_x_days), summary.usageDayCount);
        ((TextView) findViewById(R.id.tv2)).setText(getSpannableString(subtitle));

        // The start date is exactly 30 × 86,400,000 ms, that is 2,592,000,000 ms, before now,
        // formatted with the same year-month-day format as the end date.
        String dateFrom = Util.DATE_FORMAT_YMD.format(new Date(new Date().getTime() - TimeUnit.DAYS.toMillis(30)));
        String dateTo = Util.DATE_FORMAT_YMD.format(new Date());
        ((TextView) findViewById(R.id.tv3)).setText(dateFrom + " ~ " + dateTo);

        setPieChartData(summary.badDays, summary.goodDays, summary.excellentDays);

        setTileSectionValues(summary.avgUsageMinutes, summary.avgPoorRate, summary.avgMaxGoodDurationMinutes, summary.avgVibeCount);
    }

    private void setTileSectionValues(int avgUsageMinutes, int avgPoorRate, int avgMaxGoodRateMinutes, int avgVibeCount) {
        // Minutes are split into hours and remainder; for example 135 gives 2 h 15 min. Values
        // under 60 use the minutes-only string.
        int hours = avgUsageMinutes / 60;
        int minutes = avgUsageMinutes % 60;

        // The same split applies to the longest good duration; for example 45 gives 0 h, so only
        // "45 min" style text is used.
        int goodHours = avgMaxGoodRateMinutes / 60;
        int goodMinutes = avgMaxGoodRateMinutes % 60;

        ((TextView) findViewById(R.id.report_usage_duration)).setTypeface(Typeface.createFromAsset(getAssets(), "NotoSansKR-Regular.otf"));
        if (hours > 0) {
            ((TextView) findViewById(R.id.report_usage_duration)).setText(getSpannableString(String.format(getResources().getString(R.string.xhour_xmin_d_d), hours, minutes)));
        } else {
            ((TextView) findViewById(R.id.report_usage_duration)).setText(getSpannableString(String.format(getResources().getString(R.string.xmin), minutes)));
        }

        ((TextView) findViewById(R.id.report_poor_rate)).setText(getSpannableString(String.format(getResources().getString(R.string.x_percent), avgPoorRate)));

        if (goodHours > 0) {
            ((TextView) findViewById(R.id.report_good_duration)).setText(getSpannableString(String.format(getResources().getString(R.string.xhour_xmin_d_d), goodHours, goodMinutes)));
        } else {
            ((TextView) findViewById(R.id.report_good_duration)).setText(getSpannableString(String.format(getResources().getString(R.string.xmin), goodMinutes)));
        }

        ((TextView) findViewById(R.id.report_vibe_count)).setText(getSpannableString(String.format(getResources().getString(R.string.x_times), avgVibeCount)));
    }

    private SpannableStringBuilder getSpannableString(String text) {

        SpannableStringBuilder strb = new SpannableStringBuilder(text);
        // Every run of digits is styled, not just the first. For example, in "12 of 30" both "12"
        // and "30" get the spans.
        Pattern pattern = Pattern.compile("(\\d+)");
        Matcher matcher = pattern.matcher(text);

        while (matcher.find()) {
            // Separate span objects are created per match and per style because a single span
            // instance can be attached to only one range.
            strb.setSpan(new RelativeSizeSpan(1.3f), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            strb.setSpan(new StyleSpan(Typeface.BOLD), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return strb;
    }

    private void initChart() {
        mChart = findViewById(R.id.report_pie_chart);

        // Slices show each count's share of the total. For example, 5 bad, 15 good and 10
        // excellent days give 16.7 %, 50 % and 33.3 %.
        mChart.setUsePercentValues(true);
        mChart.getDescription().setEnabled(false);
        mChart.setExtraOffsets(5, 10, 5, 5);

        mChart.setDragDecelerationFrictionCoef(0.95f);

        mChart.setDrawHoleEnabled(false);
        mChart.setDrawCenterText(false);
        mChart.setRotationAngle(0);

        // enable rotation of the chart by touch
        mChart.setRotationEnabled(true);
        mChart.setHighlightPerTapEnabled(true);

        mChart.getLegend().setEnabled(false); // disable legend layout from built-in side

        mChart.setEntryLabelColor(Color.BLACK);
        mChart.setEntryLabelTextSize(20f);
        // This later call leaves touch rotation disabled, overriding the earlier
        // setRotationEnabled(true).
        mChart.setRotationEnabled(false);
    }

    private void setPieChartData(int badDays, int goodDays, int excellentDays) {
        List<PieEntry> entries = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();

        // Zero counts are left out so no empty slice or label appears. Colors are appended in step
        // with entries, so color i belongs to entry i. All three at zero gives an empty data set.
        if (badDays > 0) {
            entries.add(new PieEntry(badDays, getString(R.string.monthlyreport_posture_rate_poor)));
            colors.add(getResources().getColor(R.color.chart_poor));
        }

        if (goodDays > 0) {
            entries.add(new PieEntry(goodDays, getString(R.string.monthlyreport_posture_rate_good)));
            colors.add(getResources().getColor(R.color.chart_good));
        }

        if (excellentDays > 0) {
            entries.add(new PieEntry(excellentDays, getString(R.string.monthlyreport_posture_rate_excellent)));
            colors.add(getResources().getColor(R.color.chart_excellent));
        }

        PieDataSet dataSet = new PieDataSet(entries, "");

        dataSet.setDrawIcons(false);

        dataSet.setSliceSpace(0f);
        dataSet.setIconsOffset(new MPPointF(0, 40));
        dataSet.setSelectionShift(0f);

        dataSet.setColors(colors);

        // The typeface is loaded from assets on each call and used for both slice values and entry
        // labels.
        Typeface tf = Typeface.createFromAsset(this.getAssets(), "NotoSansKR-Medium.otf");

        PieData data = new PieData(dataSet);
        data.setValueFormatter(new PercentFormatter());
        data.setValueTextSize(20f);
        data.setValueTextColor(Color.BLACK);
        data.setValueTypeface(tf);

        mChart.setData(data);

        mChart.setEntryLabelTypeface(tf);
        // Replaces the 20f label size set in initChart.
        mChart.setEntryLabelTextSize(16f);

        // undo all highlights
        mChart.highlightValues(null);

        // invalidate makes the chart redraw with the new data.
        mChart.invalidate();
    }
}
