/*
 * Fetches the notice list from the server once, when the screen is created, and shows it as rows
 * of title and date. getNoticeList sends the request through DAO. On success it parses each JSON
 * entry into a NoticeItem, wraps the list in a new NoticeAdapter and only then reveals the notice
 * container. A failed request, or a response that does not report success, shows one dialog whose
 * dismissal leaves the screen. Tapping a row passes that item's id, title and date to
 * NoticeItemActivity, which loads the body.
 */
package kr.co.dorlavio.alexplus.screen.account;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.android.volley.VolleyError;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kr.co.dorlavio.alexplus.R;
import kr.co.dorlavio.alexplus.common.DAO;
import kr.co.dorlavio.alexplus.screen.BaseActivity;
import kr.co.dorlavio.alexplus.screen.BaseToolbarActivity;
import kr.co.dorlavio.alexplus.widget.AlexDialogBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoticeActivity extends BaseToolbarActivity {

    private static final String TAG = NoticeActivity.class.getSimpleName();

    private ListView listView;
    private NoticeAdapter adapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        setTag(TAG);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice_list);
        setToolbar(R.string.notice_title, R.color.home_toolbar);
        setExitAnimation(BaseActivity.ANIMATION_TYPE.SLIDE_TO_RIGHT);
        showBackButton();

        listView = findViewById(R.id.listview_notice);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Looks the row up by position in the adapter, because getItemId returns -1 for
                // every row.
                NoticeItem item = ((NoticeAdapter) parent.getAdapter()).getItem(position);
                Intent intent = new Intent(NoticeActivity.this, NoticeItemActivity.class);
                // Title and date travel with the intent so the detail screen can show them at
                // once. Only the id is used there to fetch the body.
                intent.putExtra(NoticeItemActivity.EXTRA_NOTICE_ITEM_ID, item.getId());
                intent.putExtra(NoticeItemActivity.EXTRA_NOTICE_ITEM_TITLE, item.getTitle());
                intent.putExtra(NoticeItemActivity.EXTRA_NOTICE_ITEM_DATE, item.getDate());
                startActivitySlideInFromRight(intent);
            }
        });
        getNoticeList();
    }

    /**
     * Read-only adapter over the list built in getNoticeList. It keeps the list it was given, so a
     * reload means building a new adapter, as getNoticeList does.
     */
    private class NoticeAdapter extends BaseAdapter {

        private Context context;
        private final List<NoticeItem> itemList;

        NoticeAdapter(List<NoticeItem> list) {
            this.itemList = list;
        }

        @Override
        public int getCount() {
            return itemList.size();
        }

        @Override
        public NoticeItem getItem(int position) {
            return itemList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return -1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            NoticeItem item = getItem(position);

            // Reuses the recycled row when the ListView supplies one and inflates row_notice only
            // otherwise. Both text fields are set on every call, so a reused row never shows the
            // previous notice.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.row_notice, null);
            }

            // 타이틀
            ((TextView) convertView.findViewById(R.id.notice_item_title)).setText(item.title);
            // 날짜
            ((TextView) convertView.findViewById(R.id.notice_item_date)).setText(item.date);

            return convertView;
        }
    }

    /**
     * Holds one notice row: the server id used to fetch its body, its title, and its date string
     * kept exactly as the server sent it.
     */
    public class NoticeItem implements Serializable {

        private static final long serialVersionUID = 448738L;

        private int id;
        private String title;
        private String date;

        public NoticeItem(int id, String title, String date) {
            this.id = id;
            this.title = title;
            this.date = date;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getDate() {
            return date;
        }

        public void setDate(String date) {
            this.date = date;
        }

        @Override
        public String toString() {
            return "NoticeItem{" +
                    "id=" + id +
                    ", title='" + title + '\'' +
                    ", date='" + date + '\'' +
                    '}';
        }
    }

    private void getNoticeList() {
        // Built before the request so that the error listener and the non-success branch share one
        // dialog. Dismissing it by button, back key or outside tap calls onBackPressed, so the
        // screen closes when there is nothing to show.
        final AlertDialog failureDialog = new AlexDialogBuilder(this)
                .setMessage(R.string.notice_unable_to_load_content)
                .setCancelable(true)
                .setPositiveButton(R.string.confirm_confirm, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        onBackPressed();
                    }
                })
                .create();

        DAO.getInstance().getNoticeList(TAG, new DAO.AlexJsonListener() {
            @Override
            public void onResponse(JSONObject response) {
                if (isResultOK()) {    // 서버로부터 가져온 아이템 리스트
                    JSONArray items = getItems();
                    List<NoticeItem> list = new ArrayList<>();
                    // Each entry needs an id, a title and a date. An entry missing any of them
                    // throws, is logged and dropped, and the remaining entries are still listed.
                    // An empty array gives an empty list, and the container is still revealed.
                    for (int i = 0; i < items.length(); i++) {
                        try {
                            JSONObject item = items.getJSONObject(i);
                            int id = item.getInt("id");
                            String title = item.getString("title");
                            String date = item.getString("date");

                            list.add(new NoticeItem(id, title, date));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Each successful load replaces any earlier adapter rather than adding to it.
                    adapter = new NoticeAdapter(list);
                    listView.setAdapter(adapter);
                    // 불러온 후에만, 글이 보이도록 한다.
                    findViewById(R.id.notice_container).setVisibility(View.VISIBLE);
                }else {
                    failureDialog.show();
                }
            }
        }, new DAO.AlexErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                failureDialog.show();
            }
        });
    }

}
