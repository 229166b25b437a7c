/*
 * Lists daily posture summaries grouped under week headers. onResume loads the report list from
 * Sqlite on a background task, but only when the ListView has no adapter yet, so returning to the
 * fragment keeps the list already built. When data is found, getHistoryList turns the summaries
 * into HistoryItem rows for HistoryAdapter. Otherwise a no-data cover is shown. Tapping a day row
 * finds the PostureSummary with the same date and opens DailyHistoryActivity with it. The adapter
 * draws headers and day rows from two layouts and tells recycled views apart by a Boolean tag.
 */
package kr.co.dorlavio.alexplus.screen.history;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kr.co.dorlavio.alexplus.R;
import kr.co.dorlavio.alexplus.common.L;
import kr.co.dorlavio.alexplus.common.Sqlite;
import kr.co.dorlavio.alexplus.common.Util;
import kr.co.dorlavio.alexplus.model.PostureSummary;
import kr.co.dorlavio.alexplus.screen.BaseFragment;

public class HistoryFragment extends BaseFragment {
    private static final String TAG = HistoryFragment.class.getSimpleName();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        setTag(TAG);
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_history, container, false);
        setView(view);

        Util.setLightStatusBar(getMyActivity(), false);
        Util.setToolbarConfig(getMyActivity(), getString(R.string.menu_history), R.color.home_toolbar, R.color.home_toolbar);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        final ListView listView = getView().findViewById(R.id.history_listview);
        // A new view starts with no adapter and loads again; the same view keeps its adapter and
        // skips the query.
        if (listView.getAdapter() == null) {
            new AsyncTask<Void, Void, Void>() {
                List<PostureSummary> summaryList;

                @Override
                protected Void doInBackground(Void... params) {
                    summaryList = Sqlite.getInstance().getReportListOfPeriod(null, false);

                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    // With no summaries, no adapter is set, so the next onResume queries the
                    // database again.
                    if (summaryList.isEmpty()) {
                        findViewById(R.id.no_data_cover).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.no_data_cover).setVisibility(View.GONE);
                        final HistoryAdapter adapter = new HistoryAdapter(getHistoryList(summaryList));
                        listView.setAdapter(adapter);
                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                final Intent intent = new Intent(getMyActivity(), DailyHistoryActivity.class);
                                // The adapter holds HistoryItems, not summaries, so the original
                                // summary is found by its date and the first match is used. A
                                // header row has a null date. equalsIgnoreCase(null) is false, so
                                // tapping a header opens nothing.
                                for (PostureSummary s : summaryList) {
                                    if (s.getDate().equalsIgnoreCase(adapter.getItem(position).getDate())) {
                                        L.v(TAG, "extra = " + s.toString());
                                        intent.putExtra(DailyHistoryActivity.EXTRA_POSTURE_SUMMARY, s);
                                        startActivity(intent);
                                        // The new screen slides in from the right, matching the
                                        // slide-to-right exit that DailyHistoryActivity sets.
                                        getMyActivity().overridePendingTransition(R.anim.slide_in_from_right, 0);
                                        break;
                                    }
                                }
                            }
                        });
                    }

                    // The spinner is hidden whether or not data was found.
                    findViewById(R.id.loading_circle).setVisibility(View.GONE);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            L.v(TAG, "onresume() called");
        }
    }

    /**
     * Walks the summaries from last to first, so rows appear in reverse query order. A header row
     * is inserted whenever the month's week ("yyyyMMW") differs from the previous day's.
     */
    private List<HistoryItem> getHistoryList(final List<PostureSummary> summaryList) {
        List<HistoryItem> historyItemList = new ArrayList<>();
        // Korean locales get the 주 suffix; other locales get "MMM, 'week' W".
        SimpleDateFormat headerSdf = new SimpleDateFormat(Util.getLocale().startsWith("ko-") ? "MMM W'주'" : "MMM, 'week' W");
        // Year, month and week-of-month are joined into one integer, so each month-week pair gets
        // its own key. A calendar week that crosses into a new month therefore gets a second
        // header.
        SimpleDateFormat headerSdf2 = new SimpleDateFormat("yyyyMMW"); // the week of that month

        // Despite its name, this holds the yyyyMMW key of the previous row. Starting at -1 forces
        // a header before the first day.
        int weekOfYear = -1;
        for (int i = summaryList.size() - 1; i >= 0; --i) {
            PostureSummary summary = summaryList.get(i);

            try {
                Date date = Util.DATE_FORMAT_YMD.parse(summary.getDate());
                int tempWeek = Integer.parseInt(headerSdf2.format(date));
                if (weekOfYear != tempWeek) {
                    weekOfYear = tempWeek;
                    historyItemList.add(new HistoryItem(headerSdf.format(date)));
                }

                historyItemList.add(new HistoryItem(summary.getDate(), summary.getTotalMinutes(), summary.getPoorRate()));
            } catch (ParseException e) {
                L.e(TAG, e.getMessage());
            }
        }

        return historyItemList;
    }

    // hour(large) minute(small)
    private SpannableStringBuilder getHourMinuteSpannableLabel(int minutes) {
        int minute = minutes % 60;
        int hour = minutes / 60;
        String temp = String.format(getResources().getString(R.string.dailyhistory_xh_xm), hour, minute);
        SpannableStringBuilder spannedStr = new SpannableStringBuilder(temp);

        String regex = "^(\\d+)\\D+ (\\d+)\\D$";
        Matcher m = Pattern.compile(regex).matcher(temp);
        if(m.find() && m.groupCount() == 2) {
            spannedStr.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.main_color)), m.start(1), m.end(1), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannedStr.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.main_color)), m.start(2), m.end(2), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            spannedStr.setSpan(new RelativeSizeSpan(1.5f), m.start(1), m.end(1), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannedStr.setSpan(new RelativeSizeSpan(1.5f), m.start(2), m.end(2), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return spannedStr;
    }

    // 000~100%
    private SpannableStringBuilder getPercentSpannableLabel(int percent) {
        // The rate is padded to three digits: 7 becomes "007%", 45 becomes "045%" and 100 stays
        // "100%". A negative value contains '-', so the pattern fails and the text is returned
        // unstyled.
        String temp = String.format("%03d%%", percent);
        SpannableStringBuilder spannedStr = new SpannableStringBuilder(temp);

        String regex = "^(\\d+)%$";
        Matcher m = Pattern.compile(regex).matcher(temp);
        if(m.find() && m.groupCount() == 1) {
            spannedStr.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.main_color)), m.start(1), m.end(1), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannedStr.setSpan(new RelativeSizeSpan(1.5f), m.start(1), m.end(1), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // The padding zeros (two for 0–9, one for 10–99) get a white span on top of the
            // main-color span over all the digits.
            if (temp.startsWith("00")) {
                spannedStr.setSpan(new ForegroundColorSpan(Color.WHITE), 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (temp.startsWith("0")) {
                spannedStr.setSpan(new ForegroundColorSpan(Color.WHITE), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        return spannedStr;
    }

    /**
     * One list row, either a week header (weekLabel set) or a day (date, minutes, poor rate).
     * isHeader depends only on weekLabel being null, so setting a label on a day item turns it
     * into a header.
     */
    private class HistoryItem {
        private String weekLabel;
        private String date;
        private int totalUsageMiute;
        private int poorPostureRate;

        public HistoryItem(String label) {
            this.weekLabel = label;
        }

        public HistoryItem(String date, int totalUsageMiute, int poorPostureRate) {
            this.date = date;
            this.totalUsageMiute = totalUsageMiute;
            this.poorPostureRate = poorPostureRate;
        }

        public boolean isHeader() {
            return weekLabel != null;
        }

        public String getWeekLabel() {
            return weekLabel;
        }

        public void setWeekLabel(String weekLabel) {
            this.weekLabel = weekLabel;
        }

        public String getDate() {
            return date;
        }

        public void setDate(String date) {
            this.date = date;
        }

        public int getTotalUsageMiute() {
            return totalUsageMiute;
        }

        public void setTotalUsageMiute(int totalUsageMiute) {
            this.totalUsageMiute = totalUsageMiute;
        }

        public int getPoorPostureRate() {
            return poorPostureRate;
        }

        public void setPoorPostureRate(int poorPostureRate) {
            this.poorPostureRate = poorPostureRate;
        }

        @Override
        public String toString() {
            return "HistoryItem{" +
                    "weekLabel='" + weekLabel + '\'' +
                    ", date='" + date + '\'' +
                    ", totalUsageMiute=" + totalUsageMiute +
                    ", poorPostureRate=" + poorPostureRate +
                    '}';
        }
    }

    public class HistoryAdapter extends BaseAdapter {
        private final List<HistoryItem> itemList;

        HistoryAdapter(List<HistoryItem> itemList) {
            this.itemList = itemList;
        }

        @Override
        public int getCount() {
            return itemList.size();
        }

        @Override
        public HistoryItem getItem(int position) {
            return itemList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            HistoryItem item = getItem(position);
            // A new inflater is fetched from the activity on every call, so getActivity() must not
            // be null while rows are drawn.
            LayoutInflater mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (item.isHeader()) {
                // The view tag is true for header views and false for day views. The adapter
                // reports a single view type, so ListView may pass in a view of the other kind.
                // The tag check inflates a fresh view in that case.
                if (convertView == null || ((boolean) convertView.getTag()) == false) {
                    convertView = mInflater.inflate(R.layout.history_week_header_row, null);
                    convertView.setTag(true);
                    // Header views are disabled, and day views are re-enabled when inflated.
                    convertView.setEnabled(false);
                }

                TextView textView = convertView.findViewById(R.id.history_week_label);
                textView.setText(item.getWeekLabel());
            } else {
                if (convertView == null || (boolean)convertView.getTag() == true) {
                    convertView = mInflater.inflate(R.layout.history_row, null);
                    convertView.setTag(false);
                    convertView.setEnabled(true);
                }

                String labelDate = null;
                Date historyDate = null;

                try {
                    historyDate = Util.DATE_FORMAT_YMD.parse(item.getDate());
                } catch (ParseException e) {
                    L.e(TAG, e.getMessage());
                }

                // If the date doesn't parse, the date label is not set, and a recycled view keeps
                // its earlier text.
                if (historyDate != null) {
                    // The label takes two lines: "MM.dd", then the weekday name, with 요일 appended
                    // for Korean locales.
                    SimpleDateFormat sdf = new SimpleDateFormat(Util.getLocale().startsWith("ko-") ? "MM.dd\nE요일" : "MM.dd\nE");
                    labelDate = sdf.format(historyDate);
                }
                if (labelDate != null) {
                    TextView historyDateLabel = convertView.findViewById(R.id.history_date_label);
                    historyDateLabel.setText(labelDate);
                }

                TextView historyTotalUsageLabel = convertView.findViewById(R.id.history_total_usage_label);
                TextView historyPoorRateLabel = convertView.findViewById(R.id.history_poor_rate_label);
                // The spannable helpers of the enclosing fragment style the minutes and the
                // percentage.
                historyTotalUsageLabel.setText(HistoryFragment.this.getHourMinuteSpannableLabel(item.getTotalUsageMiute()));
                historyPoorRateLabel.setText(HistoryFragment.this.getPercentSpannableLabel(item.getPoorPostureRate()));

                ImageView historyIcon = convertView.findViewById(R.id.history_icon);
                // The image level is set to the poor-rate percentage, so the icon's drawable picks
                // its look from that number.
                historyIcon.setImageLevel(item.getPoorPostureRate());
            }

            return convertView;
        }
    }
}
