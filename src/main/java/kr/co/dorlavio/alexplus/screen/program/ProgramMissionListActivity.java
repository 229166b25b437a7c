/*
 * Shows a program's missions as rows of up to two, either from the server's mission list for a
 * given program code or, when no code is passed, from the user's mission achievement list.
 * onCreate picks the mode from the intent, shows the loading circle and starts one request. Every
 * response path, good or bad, ends in refreshMissionList. That method may fall back to the local
 * Sqlite copy, hides the loader, and then either shows the empty-state text or hands the row list
 * to MissionAdapter. getView colours each mission and, in achievement mode only, adds success or
 * failure icons.
 */
package kr.co.dorlavio.alexplus.screen.program;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.android.volley.VolleyError;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import kr.co.dorlavio.alexplus.R;
import kr.co.dorlavio.alexplus.common.DAO;
import kr.co.dorlavio.alexplus.common.L;
import kr.co.dorlavio.alexplus.common.Sqlite;
import kr.co.dorlavio.alexplus.common.Util;
import kr.co.dorlavio.alexplus.model.Mission;
import kr.co.dorlavio.alexplus.screen.BaseToolbarActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProgramMissionListActivity extends BaseToolbarActivity {

    /**
     * Intent keys. A missing program code selects achievement mode, and a missing day count reads
     * as -1.
     */
    public static final String EXTRA_PROGRAM_CODE = "namu.alexplus.extra_program_code";
    public static final String EXTRA_ELAPSED_DAYS = "namu.alexplus.extra_elapsed_days";
    private static final String TAG = ProgramMissionListActivity.class.getSimpleName();
    /**
     * Replaced, not mutated, by the request callbacks and the local fallback, so the adapter must
     * be handed each new list.
     */
    private List<Mission[]> missionList = new ArrayList<>(); // [미션1, 미션2]
    private MissionAdapter adapter;
    private int programCode = -1;
    /**
     * True only when no program code came in the intent. It switches both the request that is made
     * and the icons that are drawn.
     */
    private boolean isForMissionStatusActivity = false;
    /**
     * This starting value is always overwritten in onCreate with the intent extra, or with -1 when
     * the extra is absent.
     */
    private int daysElapsed = 10000;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        setTag(TAG);
        setExitAnimation(ANIMATION_TYPE.SLIDE_TO_RIGHT);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mission_list);
        setToolbar(R.string.mission_list, R.color.home_toolbar);
        showBackButton();
        programCode = getIntent().getIntExtra(EXTRA_PROGRAM_CODE, -1);
        // ProgramPreviewActivity passes a code, so it opens list mode. A caller that passes no
        // code gets achievement mode.
        isForMissionStatusActivity = programCode == -1;
        // A failure icon needs daysElapsed >= the mission's day, so a value of -1 hides it for any
        // day of 0 or more.
        daysElapsed = getIntent().getIntExtra(EXTRA_ELAPSED_DAYS, -1);
        ListView listview = (ListView) findViewById(R.id.mission_listview);
        // The adapter starts with the empty initial list. Rows appear only after
        // refreshMissionList runs.
        adapter = new MissionAdapter(missionList);
        listview.setAdapter(adapter);
        // Stays visible until refreshMissionList runs, and each callback below reaches it on every
        // path.
        findViewById(R.id.loading_circle).setVisibility(View.VISIBLE);

        if (isForMissionStatusActivity == false) {
            DAO.getInstance().getMissionList(TAG, programCode, new DAO.AlexJsonListener() {
                @Override
                public void onResponse(JSONObject response) {
                    if (isResultOK()) {
                        JSONArray arr = getItems();
                        if (arr.length() > 0) {
                            Gson gson = new Gson();
                            // Gson maps each JSON object onto a Mission by field name.
                            Mission[] missions = gson.fromJson(arr.toString(), Mission[].class);
                            // The flat array becomes this program's row list and is saved to
                            // Sqlite. A later failed or empty load can then still show it through
                            // the fallback in refreshMissionList.
                            missionList = Sqlite.getInstance().processMissionList(programCode, missions);
                            Sqlite.getInstance().insertMission(missionList);
                            refreshMissionList();
                            return;
                        }
                    }
                    // Reached on a failed result or an empty array. missionList is still empty, so
                    // refreshMissionList tries the local copy.
                    refreshMissionList();
                }
            }, new DAO.AlexErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    refreshMissionList();
                }
            });
        } else {
            DAO.getInstance().getMissionAchievementList(TAG, new DAO.AlexJsonListener() {
                @Override
                public void onResponse(JSONObject response) {
                    if (isResultOK()) {
                        JSONArray arr = getItems();
                        List<Mission> missions = new ArrayList<>();
                        for (int i = 0; i < arr.length(); i++) {
                            try {
                                JSONObject obj = arr.getJSONObject(i);
                                Mission m = new Mission();
                                // Each item is built by hand. missionGroupId is stored as the
                                // mission's day, which is the number the rows show and compare
                                // with daysElapsed.
                                m.setTitle(obj.getString("missionTitle"));
                                m.setDay(obj.getInt("missionGroupId"));
                                m.setProgramCode(obj.getInt("programCode"));
                                // The result field name depends on the option type: a
                                // missionOptionType of "X" reads "RESULT_X". A value of 1 counts
                                // as success, and anything else counts as failure.
                                int result = obj.getInt("RESULT_" + obj.getString("missionOptionType"));
                                m.setSuccess(result == 1);
                                L.d(TAG, "mission achievement = " + m.toString());
                                missions.add(m);
                            } catch (JSONException e) {
                                // An item missing any key is logged and skipped, and the loop goes
                                // on with the rest.
                                e.printStackTrace();
                            }
                        }
                        Mission[] missionArray = missions.toArray(new Mission[missions.size()]);
                        // programCode is -1 here. Unlike list mode, these results are not written
                        // to Sqlite.
                        missionList = Sqlite.getInstance().processMissionList(programCode, missionArray);
                        refreshMissionList();
                        return;
                    }
                    refreshMissionList();
                }
            }, new DAO.AlexErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // The empty list then hides the loading circle and shows the empty-state text.
                    Util.showToast(ProgramMissionListActivity.this, "Error loading mission achievement list");
                    refreshMissionList();
                }
            });
        }
    }

    private void refreshMissionList() {
        // The local copy is used only in list mode, and only when the remote load left nothing.
        // Achievement mode has no fallback.
        if (programCode != -1 && missionList.isEmpty()) {
            missionList = Sqlite.getInstance().getMissionList(programCode);
        }

        findViewById(R.id.loading_circle).setVisibility(View.GONE);
        if (missionList.isEmpty()) {
            findViewById(R.id.loading_error_desc).setVisibility(View.VISIBLE);
            L.e(TAG, "Failed to load mission list remotely or locally");
        } else {
            // Needed because missionList may now be a different list object from the one the
            // adapter was built with.
            adapter.setItemList(missionList);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Each row is one Mission[] holding one or two missions, and item[0] supplies the row's day
     * label.
     */
    class MissionAdapter extends BaseAdapter {

        private List<Mission[]> list;

        MissionAdapter(List<Mission[]> list) {
            this.list = list;
        }

        public void setItemList(List<Mission[]> list) {
            this.list = list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Mission[] getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Mission[] item = getItem(position);
            LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Recycled views keep their old text, colours, icons and visibility. Every branch
            // below therefore sets each of them again, including clearing icons to null.
            if (convertView == null) {
                convertView = vi.inflate(R.layout.row_daily_mission, null);
            }
            ((TextView) convertView.findViewById(R.id.day_label)).setText(String.format(
                    getString(R.string.mission_list_day_label), item[0].getDay()));

            TextView mission1Text = (TextView) convertView.findViewById(R.id.mission_1);
            mission1Text.setText(item[0].getTitle());
            // On success the text is black with the main-colour border, and the success icon
            // appears only in achievement mode.
            if (item[0].isSuccess()) {
                mission1Text.setTextColor(Color.BLACK);
                mission1Text.setBackground(getResources().getDrawable(R.drawable.border_all_maincolor_white_bg));
                if (isForMissionStatusActivity) {
                    ((ImageView) convertView.findViewById(R.id.mission_1_img)).setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_mission_success));
                } else {
                    ((ImageView) convertView.findViewById(R.id.mission_1_img)).setImageDrawable(null);
                }
            } else {
                mission1Text.setTextColor(Color.parseColor("#afafaf"));
                mission1Text.setBackground(getResources().getDrawable(R.drawable.border_all_grey_white_bg));
                // The failure icon appears only in achievement mode and only for days already
                // reached. With daysElapsed 3, a day-2 mission shows it and a day-5 mission shows
                // none.
                if (isForMissionStatusActivity && daysElapsed >= item[0].getDay()) {
                    ((ImageView) convertView.findViewById(R.id.mission_1_img)).setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_mission_failure));
                } else {
                    ((ImageView) convertView.findViewById(R.id.mission_1_img)).setImageDrawable(null);
                }
            }

            TextView mission2Text = (TextView) convertView.findViewById(R.id.mission_2);
            // The second slot is filled only when the row holds exactly two missions, and it
            // follows the same rules as the first.
            if (item.length == 2) {
                mission2Text.setText(item[1].getTitle());
                if (item[1].isSuccess()) {
                    mission2Text.setTextColor(Color.BLACK);
                    mission2Text.setBackground(getResources().getDrawable(R.drawable.border_all_maincolor_white_bg));
                    if (isForMissionStatusActivity) {
                        ((ImageView) convertView.findViewById(R.id.mission_2_img)).setImageDrawable(
                                getResources().getDrawable(R.drawable.ic_mission_success));
                    } else {
                        ((ImageView) convertView.findViewById(R.id.mission_2_img)).setImageDrawable(null);
                    }
                } else {
                    mission2Text.setTextColor(Color.parseColor("#afafaf"));
                    mission2Text.setBackground(getResources().getDrawable(R.drawable.border_all_grey_white_bg));
                    if (isForMissionStatusActivity && daysElapsed >= item[1].getDay()) {
                        ((ImageView) convertView.findViewById(R.id.mission_2_img)).setImageDrawable(
                                getResources().getDrawable(R.drawable.ic_mission_failure));
                    } else {
                        ((ImageView) convertView.findViewById(R.id.mission_2_img)).setImageDrawable(null);
                    }
                }
                convertView.findViewById(R.id.mission_2_container).setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the slot's space, so one-mission rows keep the
                // same layout as two-mission rows.
                convertView.findViewById(R.id.mission_2_container).setVisibility(View.INVISIBLE);
            }

            return convertView;
        }
    }
}
