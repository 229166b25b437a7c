/*
 * Shows stored neck angle measurements as a line chart and as a list, and keeps the two scrolled
 * to matching ends. getNeckRecord reads records from Sqlite in ascending key order. The chart
 * plots them left to right, while the adapter shows them reversed, so the chart's right end
 * matches the list's top. Touching the chart scrolls the list and scrolling the list moves the
 * chart, each side tracked by its own location field so a jump runs once per change of end. The
 * bottom button leads to the progress or start screen depending on the device's state.
 */
package kr.co.dorlavio.alexplus.screen.neck_status;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kr.co.dorlavio.alexplus.R;
import kr.co.dorlavio.alexplus.bluetooth.BtService;
import kr.co.dorlavio.alexplus.common.Sqlite;
import kr.co.dorlavio.alexplus.common.Util;
import kr.co.dorlavio.alexplus.screen.BaseActivity;
import kr.co.dorlavio.alexplus.widget.AlexDialogBuilder;

public class NeckAngleReportActivity extends BaseActivity implements
        OnChartGestureListener, OnChartValueSelectedListener, View.OnTouchListener {

    private static final String TAG = NeckAngleReportActivity.class.getSimpleName();
    /**
     * Seven points fit in the chart window, so the edge arrows and the chart-list syncing only
     * come into play with more than seven records.
     */
    private static final int CHART_MAX_VISIBLE_COUNT = 7;

    private List<NeckRecord> rawDataList;
    private LineChart mChart;
    private ListView listView;
    private TextView button;

    /**
     * Which end of its scroll range a view is at; TOP means the list's top, which is the chart's
     * right end holding the last-sorted records.
     */
    private enum CHART_CURRENT_LOCATION{
        TOP,
        BOTTOM,
        MIDDLE,
        UNDEFINED
    }

    /**
     * Two separate fields: currentLocation follows the list and chartCurrentLocation follows the
     * chart, so a change seen on one side does not suppress the reaction on the other.
     */
    private CHART_CURRENT_LOCATION currentLocation = CHART_CURRENT_LOCATION.UNDEFINED;
    private CHART_CURRENT_LOCATION chartCurrentLocation = CHART_CURRENT_LOCATION.UNDEFINED;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        setTag(TAG);
        setExitAnimation(ANIMATION_TYPE.SLIDE_TO_RIGHT);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_neck_angle_report);
        Util.setStatusbarColor(this, R.color.monthly_report_bg_start);

        // Loaded before the adapter and the chart are built, since both read this list.
        rawDataList = getNeckRecord();

        listView = findViewById(R.id.neck_angle_listview);
        listView.setAdapter(new NeckRecordAdapter(rawDataList));
        listView.setOnScrollListener(new ListViewScrollListener());

        mChart = findViewById(R.id.neck_angle_chart);
        initChart();

        button = findViewById(R.id.btn_start_inspect_neck);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(BtService.isConnected()) {
                    if(BtService.getDevice().isPcmEnabled()) {
                        startActivitySlideInFromRight(new Intent(NeckAngleReportActivity.this, NeckInspectionProgressActivity.class));
                    } else {
                        startActivitySlideInFromRight(new Intent(NeckAngleReportActivity.this, InspectNeckActivity.class));
                    }
                } else {
                    new AlexDialogBuilder(NeckAngleReportActivity.this).setMessage(R.string.all_should_connect_alex_first).setPositiveButton(R.string.confirm_confirm, null).show();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rechecked on every resume so the label is current after returning from the inspection
        // screens.
        if(BtService.isConnected() && BtService.getDevice().isPcmEnabled()) {
            button.setText(R.string.inspect_neck_check_elapsed_time);
        } else {
            button.setText(R.string.inspect_neck_measure_now);
        }
    }

    private void initChart() {
        mChart.setOnChartGestureListener(this);
        mChart.setOnChartValueSelectedListener(this);
        mChart.setOnTouchListener(this);

        mChart.setDrawGridBackground(false);
        mChart.getDescription().setEnabled(false);
        mChart.setNoDataText("- NO DATA -");
        mChart.setDragEnabled(true);
        // Scaling is off, so only dragging changes which points are visible and the fixed window
        // width set below holds.
        mChart.setScaleEnabled(false);

        XAxis xAxis = mChart.getXAxis();
        xAxis.setEnabled(false);

        YAxis leftAxis = mChart.getAxisLeft();
        leftAxis.setEnabled(false);

        YAxis rightAxis = mChart.getAxisRight();
        rightAxis.setEnabled(false);

        setData();

        Legend l = mChart.getLegend();
        l.setEnabled(false);

        mChart.setExtraOffsets(0, 0, 0, 8f);
        mChart.setExtraLeftOffset(10f);
        // A range of 6 on the x axis spans 7 consecutive indices, such as 0 through 6, so
        // CHART_MAX_VISIBLE_COUNT points show at once; min and max are equal so the window width
        // cannot change.
        mChart.setVisibleXRange(CHART_MAX_VISIBLE_COUNT - 1, CHART_MAX_VISIBLE_COUNT-1);
        mChart.animateX(700);
        mChart.invalidate();
    }

    private void setData() {
        ArrayList<Entry> values = new ArrayList<>();
        for (int i = 0; i < rawDataList.size(); i++) {
            // Each record's position in the sorted list becomes its x value and its degree the y
            // value; for example the third record with 25 degrees becomes Entry(2, 25).
            values.add(new Entry(i, rawDataList.get(i).degree));
        }

        LineDataSet lineDataSet;
        lineDataSet = new LineDataSet(values, "");
        lineDataSet.setDrawIcons(false);
        lineDataSet.disableDashedLine();
        lineDataSet.disableDashedHighlightLine();
        lineDataSet.setLineWidth(1.2f);
        lineDataSet.setColor(Color.parseColor("#bba0adc7"));

        lineDataSet.setCircleColor(Color.WHITE);
        lineDataSet.setCircleRadius(4.0f);
        lineDataSet.setValueTextColor(Color.WHITE);
        lineDataSet.setValueTextSize(15f);
        // Point labels show the y value cut to an int and placed into the xdegree string; since
        // degrees are stored as ints, no fraction is lost.
        lineDataSet.setValueFormatter(new IValueFormatter() {
            @Override
            public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                return String.format(getResources().getString(R.string.xdegree), (int)entry.getY());
            }
        });

        ArrayList<ILineDataSet> dataSets = new ArrayList<>();
        dataSets.add(lineDataSet);
        LineData data = new LineData(dataSets);
        mChart.setData(data);

        // The arrows are shown only when there is more than one window of points, in the same
        // combination the chart touch handler sets for the right end.
        if (lineDataSet.getEntryCount() > CHART_MAX_VISIBLE_COUNT)
        {
            findViewById(R.id.chart_left_arrow).setVisibility(View.VISIBLE);
            findViewById(R.id.chart_right_arrow).setVisibility(View.INVISIBLE);
        }
    }

    private List<NeckRecord> getNeckRecord() {
        List<NeckRecord> list = new ArrayList<>();
        Map<String, Integer[]> recordList = Sqlite.getInstance().getPcmRecordList();
        List<String> keyList = new ArrayList<>(recordList.keySet());
        // Keys are sorted as strings, so record order follows the lexicographic order of the keys,
        // not the map's iteration order.
        Collections.sort(keyList);

        for (String key : keyList) {
            Integer[] dd = recordList.get(key);
            // Index 0 of each value is passed as the duration in minutes and index 1 as the
            // degree, matching the NeckRecord constructor's parameter order; each array needs at
            // least two elements.
            list.add(new NeckRecord(key, dd[0], dd[1]));
        }

        return list;
    }

    @Override
    public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) { }

    @Override
    public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
    }

    @Override
    public void onChartLongPressed(MotionEvent me) { }

    @Override
    public void onChartDoubleTapped(MotionEvent me) { }

    @Override
    public void onChartSingleTapped(MotionEvent me) { }

    @Override
    public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) { }

    @Override
    public void onChartScale(MotionEvent me, float scaleX, float scaleY) { }

    @Override
    public void onChartTranslate(MotionEvent me, float dX, float dY) { }

    @Override
    public void onValueSelected(Entry e, Highlight h) { }

    @Override
    public void onNothingSelected() { }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v.getId() == R.id.neck_angle_chart) {
            // With seven or fewer points the whole series fits, so there is nothing to sync.
            if (mChart != null && mChart.getLineData().getEntryCount() <= CHART_MAX_VISIBLE_COUNT) {
                return false;
            }

            // The right end is reached when the highest visible index is the last one; with 10
            // records, indices 0 to 9, that happens when getHighestVisibleX returns 9.
            if (mChart.getHighestVisibleX()+1 == rawDataList.size()) {
                if (chartCurrentLocation != CHART_CURRENT_LOCATION.TOP) {
                    chartCurrentLocation = CHART_CURRENT_LOCATION.TOP;
                    // The list shows the records reversed, so the chart's right end corresponds to
                    // the list's top, position 0.
                    if (listView.canScrollVertically(-1)) {
                        listView.smoothScrollToPosition(0);
                    }

                    findViewById(R.id.chart_left_arrow).setVisibility(View.VISIBLE);
                    findViewById(R.id.chart_right_arrow).setVisibility(View.INVISIBLE);
                }
            } else if (mChart.getLowestVisibleX() == 0){
                if (chartCurrentLocation != CHART_CURRENT_LOCATION.BOTTOM) {
                    chartCurrentLocation = CHART_CURRENT_LOCATION.BOTTOM;
                    if (listView.canScrollVertically(1)) {
                        listView.smoothScrollToPosition(listView.getAdapter().getCount() - 1);
                    }

                    findViewById(R.id.chart_left_arrow).setVisibility(View.INVISIBLE);
                    findViewById(R.id.chart_right_arrow).setVisibility(View.VISIBLE);
                }
            } else {
                // The middle state is set on every touch here, with no guard, so both arrows are
                // re-shown each time.
                chartCurrentLocation = CHART_CURRENT_LOCATION.MIDDLE;
                findViewById(R.id.chart_left_arrow).setVisibility(View.VISIBLE);
                findViewById(R.id.chart_right_arrow).setVisibility(View.VISIBLE);
            }
        }
        return false;
    }

    private class NeckRecord {
        final String date;
        final int degree;
        final int durationMinute;

        NeckRecord(String date, int durationMinute, int degree) {
            this.date = date;
            this.degree = degree;
            this.durationMinute = durationMinute;
        }

        @Override
        public String toString() {
            return "NeckRecord{" +
                    "date='" + date + '\'' +
                    ", degree=" + degree +
                    '}';
        }
    }

    private class ListViewScrollListener implements AbsListView.OnScrollListener {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) { }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (view.getId() == R.id.neck_angle_listview) {
                // Short lists fit entirely and need no syncing, matching the chart's seven-point
                // window.
                if (mChart == null || view.getAdapter().getCount() <= CHART_MAX_VISIBLE_COUNT) {
                    return;
                }

                // Not scrollable upward means the list is at its top, which shows the last-sorted
                // records held at the chart's right end.
                if (!view.canScrollVertically(-1)) {
                    // The currentLocation guard keeps the arrows and the chart animation from
                    // being redone on each onScroll call while the list sits at one end.
                    if (currentLocation != CHART_CURRENT_LOCATION.TOP) {
                        currentLocation = CHART_CURRENT_LOCATION.TOP;
                        findViewById(R.id.chart_left_arrow).setVisibility(View.VISIBLE);
                        findViewById(R.id.chart_right_arrow).setVisibility(View.INVISIBLE);
                        if (mChart.getHighestVisibleX()+1 < mChart.getLineData().getEntryCount()) {
                            // Moving to x equal to the entry count, one past the last index, asks
                            // for a window starting beyond the data, which the chart limits to its
                            // right end; with 10 entries that is the window covering 3 to 9.
                            mChart.moveViewToAnimated(mChart.getLineData().getEntryCount(), 0.0f, YAxis.AxisDependency.LEFT, 500);
                        }
                    }
                } else if (!view.canScrollVertically(1)) {
                    if (currentLocation != CHART_CURRENT_LOCATION.BOTTOM) {
                        currentLocation = CHART_CURRENT_LOCATION.BOTTOM;
                        findViewById(R.id.chart_left_arrow).setVisibility(View.INVISIBLE);
                        findViewById(R.id.chart_right_arrow).setVisibility(View.VISIBLE);
                        if (mChart.getLowestVisibleX() > 0) {
                            // x 0 is the first index, so this brings the chart window back to its
                            // left end.
                            mChart.moveViewToAnimated(0.0f, 0.0f, YAxis.AxisDependency.RIGHT, 500);
                        }
                    }
                } else {
                    currentLocation = CHART_CURRENT_LOCATION.MIDDLE;
                }
            }
        }
    }

    private class NeckRecordAdapter extends BaseAdapter {
        private final List<NeckRecord> list = new ArrayList<>();

        /**
         * Copies the records in reverse, so position 0 holds the last-sorted record; a null list
         * leaves the adapter empty.
         */
        NeckRecordAdapter(List<NeckRecord> list) {
            if (list != null) {
                for (int i = list.size() - 1; i >= 0; i -- ) {
                    this.list.add(list.get(i));
                }
            }
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public NeckRecord getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            NeckRecord nr = getItem(position);
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Recycled rows are reused as they are; both text views are overwritten below, so no
            // values from an earlier row remain.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.row_neck_angle, null);
            }

            TextView textv = convertView.findViewById(R.id.neck_record_date);
            // The date format string receives the record's key string and its duration in minutes,
            // in that order.
            textv.setText(String.format(getString(R.string.neckanglereport_date_format), nr.date, nr.durationMinute));

            textv = convertView.findViewById(R.id.neck_record_degree);
            textv.setText(String.format(getResources().getString(R.string.xdegree), nr.degree));

            return convertView;
        }
    }
}
