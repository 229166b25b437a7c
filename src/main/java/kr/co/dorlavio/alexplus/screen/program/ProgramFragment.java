/*
 * Shows the coaching programs a user can start, the status of the program in progress with today's
 * missions, and an end-of-program result popup, all filled from asynchronous DAO requests.
 * onCreateView builds a horizontal card list and asks for the program list; a usable reply is
 * cached in Sqlite, and an empty or failed one falls back to that cache through
 * refreshProgramList. Each onResume asks for the program status, stores the program code in
 * SharedPrefs and redraws the status area, which then requests today's missions. A finished
 * program whose result is unseen opens a popup that loads the achievement rate and then marks the
 * popup as processed. Tapping a card opens the preview for a result, and onActivityResult acts on
 * a "measure_neck" answer.
 */
package kr.co.dorlavio.alexplus.screen.program;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kr.co.dorlavio.alexplus.App;
import kr.co.dorlavio.alexplus.R;
import kr.co.dorlavio.alexplus.common.DAO;
import kr.co.dorlavio.alexplus.common.L;
import kr.co.dorlavio.alexplus.common.SharedPrefs;
import kr.co.dorlavio.alexplus.common.Sqlite;
import kr.co.dorlavio.alexplus.common.Util;
import kr.co.dorlavio.alexplus.model.Program;
import kr.co.dorlavio.alexplus.screen.BaseFragment;
import kr.co.dorlavio.alexplus.screen.neck_status.InspectNeckActivity;
import kr.co.dorlavio.alexplus.screen.neck_status.NeckAngleReportActivity;
import kr.co.dorlavio.alexplus.widget.AlexDialogBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProgramFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = ProgramFragment.class.getSimpleName();
    /**
     * Request code for the preview screen opened from a card; onActivityResult reacts only to
     * results carrying this code and passes all others to the base class.
     */
    private static final int REQUEST_CODE_PROGRAM_PREVIEW = 31331;
    private ProgramAdapter adapter;
    /**
     * Starts as an empty list and is handed to the adapter in onCreateView, so the list shows no
     * cards until refreshProgramList replaces it with server or cached data.
     */
    private List<Program> programList = new ArrayList<>();
    /**
     * Threshold in percent for the result popup: a mission success rate below it, such as 65,
     * shows the failure copy, while exactly 70 or more keeps the success copy from the layout.
     */
    private static final int PROGRAM_SUCCESS_RATE = 70;

    /**
     * Holds one of today's missions as parsed from the mission status reply: its title and whether
     * its result value was 1.
     */
    class TodayMissionItem {

        private boolean isSuccess;
        private String title;

        public boolean isSuccess() {
            return isSuccess;
        }

        public void setSuccess(boolean success) {
            isSuccess = success;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        @Override
        public String toString() {
            return "TodayMissionItem{" +
                    "isSuccess=" + isSuccess +
                    ", title='" + title + '\'' +
                    '}';
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The tag is set before the base onCreate runs, so that code already sees this fragment's
        // tag.
        setTag(TAG);
        super.onCreate(savedInstanceState);
    }

    public ProgramFragment() {
        // Required empty public constructor
    }

    /**
     * Takes the server list and falls back to the Sqlite copy when it is null or empty, so a
     * failed request or an empty reply still shows the last cached programs; only when the cache
     * is empty too does the description turn red with the load error text.
     */
    private void refreshProgramList(List<Program> programList) {
        this.programList = programList;
        if (this.programList == null || this.programList.isEmpty()) {
            this.programList = Sqlite.getInstance().getProgramList();
        }
        if (!this.programList.isEmpty()) {
            // The adapter is given the same list object this fragment now holds, so the two stay
            // in step until the next refresh.
            adapter.setItemList(this.programList);
            adapter.notifyDataSetChanged();
        } else {
            ((TextView) findViewById(R.id.program_program_list_desc)).setTextColor(getResources().getColor(android.R.color.holo_red_dark));
            ((TextView) findViewById(R.id.program_program_list_desc)).setText(R.string.program_unable_to_load_program_list);
            L.e(TAG, "Failed to load Program list from server");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        L.v(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.fragment_program, container, false);
        setView(view);

        Util.setLightStatusBar(getMyActivity(), false);
        Util.setToolbarConfig(getMyActivity(), getString(R.string.program_title), R.color.home_toolbar, R.color.home_toolbar);

        findViewById(R.id.btn_program_quit).setOnClickListener(this);
        findViewById(R.id.mission_result).setOnClickListener(this);

        // The adapter must exist before the request below starts, because refreshProgramList reads
        // it as soon as a response arrives.
        adapter = new ProgramAdapter(programList);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.program_listview);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        LinearLayoutManager llm = new LinearLayoutManager(getMyActivity());
        // Cards scroll sideways in a single row.
        llm.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(llm);
        DAO.getInstance().getProgramList(TAG, new DAO.AlexJsonListener() {
            @Override
            public void onResponse(JSONObject jo) {
                // Stays an empty list when the result is not OK or carries no items, which makes
                // refreshProgramList use the Sqlite cache.
                List<Program> programs = new ArrayList<>();
                if (isResultOK()) {
                    JSONArray ja = getItems();
                    if (ja.length() > 0) {
                        // Gson maps the item array straight onto Program objects; Arrays.asList
                        // wraps that array in a fixed-size list, and the same programs are written
                        // to Sqlite so later failures can fall back to them.
                        programs = Arrays.asList(new Gson().fromJson(ja.toString(), Program[].class));
                        Sqlite.getInstance().insertProgram(programs);
                    }
                }
                refreshProgramList(programs);
            }
        }, new DAO.AlexErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network or server error passes null, which follows the same cache fallback as
                // an empty reply.
                refreshProgramList(null);
            }
        });
        return view;
    }

    /**
     * Draws the status area in three states: null means the status could not be read (error
     * container with a load message), true means a program is running (normal container, title,
     * elapsed days, progress and icon, then a mission request), and false means no program (error
     * container with the no-program message).
     */
    private void refreshProgramInProgress(Boolean isProgramInProgress, int programCode, int daysPassed, int totalDays, String programTitle) {
        if (isProgramInProgress == null) {
            findViewById(R.id.program_status_container_error).setVisibility(View.VISIBLE);
            findViewById(R.id.program_status_container_normal).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.status_error_message)).setText(R.string.program_unable_to_check_current_status_of_program);
        } else if (isProgramInProgress) {
            findViewById(R.id.program_status_container_error).setVisibility(View.GONE);
            findViewById(R.id.program_status_container_normal).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.pg_title)).setText(programTitle);
            ((TextView) findViewById(R.id.pg_days_passed)).setText(String.format(getString(R.string.program_elapsed_days), daysPassed));
            (findViewById(R.id.pg_days_passed)).setTag(daysPassed);

            // The -1 defaults from onResume mean the value is unknown, and in that case the
            // progress bar is left as it was.
            if (totalDays > -1 && daysPassed > -1) {
                // The integer product is divided by a double, so the fraction survives: 7 days of
                // 28 gives 700 / 28.0 = 25.0 and the bar is set to 25.
                double percent = (daysPassed * 100) / (double) totalDays;
                L.v(TAG, "program status percent = " + percent);
                ((ProgressBar) findViewById(R.id.program_progressbar)).setProgress((int) percent);
            }

            // Program codes 200 to 203 map to their large card icons; other codes show none.
            int resId = -1;
            switch (programCode) {
                case 200:
                    resId = R.drawable.program_200_program_card_icon_big;
                    break;
                case 201:
                    resId = R.drawable.program_201_program_card_icon_big;
                    break;
                case 202:
                    resId = R.drawable.program_202_program_card_icon_big;
                    break;
                case 203:
                    resId = R.drawable.program_203_program_card_icon_big;
                    break;
            }
            ((ImageView) findViewById(R.id.program_ing_img)).setImageDrawable(resId == -1 ? null : getResources().getDrawable(resId));
            // Today's missions are requested only while a program is running; the request is made
            // again each time this method takes that branch.
            DAO.getInstance().getMissionStatus(TAG, new DAO.AlexJsonListener() {
                @Override
                public void onResponse(JSONObject jo) {
                    if (isResultOK()) {
                        JSONArray ja = getItems();
                        List<TodayMissionItem> todayMissionItems = new ArrayList<>();
                        for (int i = 0; i < ja.length(); i++) {
                            try {
                                JSONObject obj = ja.getJSONObject(i);
                                // The result field's key is built from the mission's own option
                                // type, so each entry names the field that holds its result; a
                                // value of 1 counts as success and any other value as not done.
                                int missionResultInt = obj.getInt("RESULT_" + obj.getString("missionOptionType"));
                                TodayMissionItem item = new TodayMissionItem();
                                item.setTitle(obj.getString("missionTitle"));
                                item.setSuccess(missionResultInt == 1);
                                L.d(TAG, "today mission = " + item.toString());
                                todayMissionItems.add(item);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // An OK reply in which no entry could be parsed gets the same toast as a
                        // failed result, so refreshTodayMissionList is only ever called with at
                        // least one item.
                        if (!todayMissionItems.isEmpty()) {
                            refreshTodayMissionList(todayMissionItems);
                        } else {
                            Util.showToast(getMyActivity(), "Error loading mission status");
                        }
                    } else {
                        Util.showToast(getMyActivity(), "Error loading mission status");
                    }
                }
            }, new DAO.AlexErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Util.showToast(getMyActivity(), "Error loading mission status: check network status");
                }
            });
        } else {
            findViewById(R.id.program_status_container_error).setVisibility(View.VISIBLE);
            findViewById(R.id.program_status_container_normal).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.status_error_message)).setText(R.string.program_no_coaching_program_in_progress);
        }
    }

    /**
     * Expects a non-empty list. With exactly two items both mission slots are filled and shown;
     * with any other count only the first item is shown and the second slot is removed from the
     * layout.
     */
    private void refreshTodayMissionList(List<TodayMissionItem> todayMissionItems) {
        boolean wideLayout = false;
        if (todayMissionItems.size() == 2) {
            wideLayout = true;
        }
        ((TextView) findViewById(R.id.today_mission_1_title)).setText(todayMissionItems.get(0).getTitle());
        if (todayMissionItems.get(0).isSuccess()) {
            findViewById(R.id.today_mission_1_check).setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the check mark's space, so the title does not shift
            // between done and not-done missions.
            findViewById(R.id.today_mission_1_check).setVisibility(View.INVISIBLE);
        }
        if (!wideLayout) {
            findViewById(R.id.today_mission_1).setVisibility(View.VISIBLE);
            findViewById(R.id.today_mission_2).setVisibility(View.GONE);
        } else {
            findViewById(R.id.today_mission_1).setVisibility(View.VISIBLE);
            findViewById(R.id.today_mission_2).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.today_mission_2_title)).setText(todayMissionItems.get(1).getTitle());
            if (todayMissionItems.get(1).isSuccess()) {
                findViewById(R.id.today_mission_2_check).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.today_mission_2_check).setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_program_quit: {
                // Ending a program needs confirmation; the negative button passes no listener, so
                // it only closes the dialog.
                new AlexDialogBuilder(getMyActivity())
                        .setTitle(R.string.program_sure_to_quit_program)
                        .setMessage(R.string.program_all_data_will_be_deleted)
                        .setNegativeButton(R.string.confirm_no, null)
                        .setPositiveButton(R.string.confirm_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The dialog is closed before the request, so the user gets no
                                // confirmation view while it runs; the outcome appears in the
                                // status area or in a follow-up dialog.
                                dialog.dismiss();
                                DAO.getInstance().quitProgram(TAG, new DAO.AlexJsonListener() {
                                    @Override
                                    public void onResponse(JSONObject jo) {
                                        if (isResultOK()) {
                                            // On success the settings saved before the program are
                                            // sent back to the device, and the program code is
                                            // reset to -1, the same value onResume stores when no
                                            // program is running.
                                            App.sendDataToDevice(TAG, getMyActivity(), SharedPrefs.getSettingBeforeProgram());
                                            SharedPrefs.setProgramInProgress(-1);
                                            // These steps repeat the false branch of
                                            // refreshProgramInProgress without a new status
                                            // request.
                                            findViewById(R.id.program_status_container_error).setVisibility(View.VISIBLE);
                                            findViewById(R.id.program_status_container_normal).setVisibility(View.GONE);
                                            ((TextView) findViewById(R.id.status_error_message)).setText(R.string.program_no_coaching_program_in_progress);
                                        } else {
                                            new AlexDialogBuilder(getMyActivity())
                                                    .setMessage(R.string.program_unable_to_cancel_program)
                                                    .setPositiveButton(R.string.confirm_confirm, null)
                                                    .show();
                                        }
                                    }
                                }, new DAO.AlexErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        // Network failures get their own message so the user can
                                        // tell a connection problem from a refusal; other errors
                                        // share the text used for a non-OK reply.
                                        if (isNetworkError(error)) {
                                            new AlexDialogBuilder(getMyActivity())
                                                    .setMessage(R.string.program_unable_to_cancel_program_due_to_network_error)
                                                    .setPositiveButton(R.string.confirm_confirm, null)
                                                    .show();
                                        } else {
                                            new AlexDialogBuilder(getMyActivity())
                                                    .setMessage(R.string.program_unable_to_cancel_program)
                                                    .setPositiveButton(R.string.confirm_confirm, null)
                                                    .show();
                                        }
                                    }
                                });
                            }
                        })
                        .show();
                break;
            }
            case R.id.mission_result: {
                Intent intent = new Intent(getMyActivity(), ProgramMissionListActivity.class);
                // Reads the elapsed days stored as the tag by refreshProgramInProgress; the cast
                // to Integer relies on that tag having been set.
                intent.putExtra(ProgramMissionListActivity.EXTRA_ELAPSED_DAYS, ((Integer) findViewById(R.id.pg_days_passed).getTag()).intValue());
                startActivityWithAnimationSlideIn(intent);
                break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_CODE_PROGRAM_PREVIEW) {
            // Acts only when the preview finished with RESULT_OK and an intent whose action equals
            // "measure_neck" in any letter case; a cancelled preview or any other action does
            // nothing.
            if (resultCode == Activity.RESULT_OK && intent != null && !TextUtils.isEmpty(intent.getAction()) && intent.getAction().equalsIgnoreCase("measure_neck")) {
                // Switching the host to the dashboard tab first means that closing the measuring
                // screen lands on the dashboard rather than on this list.
                getMyActivity().performClickOnBottomNavBar(R.id.bottom_nav_dashboard);
                // With no stored records the neck inspection is opened to take a first
                // measurement; otherwise the angle report is opened.
                if (Sqlite.getInstance().getPcmRecordList().isEmpty()) {
                    getMyActivity().startActivity(new Intent(getMyActivity(), InspectNeckActivity.class));
                } else {
                    getMyActivity().startActivity(new Intent(getMyActivity(), NeckAngleReportActivity.class));
                }
                getMyActivity().overridePendingTransition(R.anim.slide_in_from_right, 0);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        L.v(TAG, "onResume()");

        // Runs on every resume, so the status area is refreshed after returning from the preview,
        // mission list or measuring screens.
        DAO.getInstance().getProgramStatus(TAG, new DAO.AlexJsonListener() {
            @Override
            public void onResponse(JSONObject jo) {
                if (isResultOK()) {
                    JSONObject grabMyProgramInfo = getJSONObject("userProgramInfo");
                    // All fields default to -1 or null; they are read only for the matching
                    // status, so other statuses pass these defaults on.
                    int statusResult = -1;
                    int daysPassed = -1;
                    int programCode = -1;
                    int totalDays = -1;
                    String programTitle = null;
                    try {
                        statusResult = grabMyProgramInfo.getInt("statusResult");
                        // Status 1 means a program is running and supplies days passed, code,
                        // total days and title. Status 5 with seenResult 0 opens the result popup
                        // once; any other status leaves the code at -1.
                        if (statusResult == 1) {
                            daysPassed = grabMyProgramInfo.getInt("intervalDaysFromProgram");
                            programCode = grabMyProgramInfo.getInt("program_code");
                            totalDays = grabMyProgramInfo.getInt("programDays");
                            programTitle = grabMyProgramInfo.getString("title");
                        } else if (statusResult == 5) {
                            if (grabMyProgramInfo.getInt("seenResult") == 0) {
                                // Show program result popup
                                totalDays = grabMyProgramInfo.getInt("programDays");
                                programTitle = grabMyProgramInfo.getString("title");
                                Program.DIFFICULTY difficulty = Program.DIFFICULTY.fromValue(grabMyProgramInfo.getInt("difficulty"));
                                showProgramResultPopUp(programTitle, totalDays, difficulty);
                            }
                        }
                        // Runs for every status read without error, so after a finished or absent
                        // program the stored code becomes -1.
                        SharedPrefs.setProgramInProgress(programCode);
                        // Only status 1 is treated as in progress; every other status shows the
                        // no-program message, and a JSONException above skips both this call and
                        // the SharedPrefs update.
                        refreshProgramInProgress(statusResult == 1, programCode, daysPassed, totalDays, programTitle);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // A non-OK reply and a request error both pass null, which shows the
                    // cannot-check-status message.
                    refreshProgramInProgress(null, -1, -1, -1, null);
                }
            }
        }, new DAO.AlexErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                refreshProgramInProgress(null, -1, -1, -1, null);
            }
        });
    }

    /**
     * Restores the device to its pre-program settings, then shows a popup that cannot be
     * cancelled, with title, duration and difficulty filled at once; the success rate and result
     * text appear only after the achievement request returns.
     */
    private void showProgramResultPopUp(String title, int totalDays, Program.DIFFICULTY difficulty) {
        App.sendDataToDevice(TAG, getMyActivity(), SharedPrefs.getSettingBeforeProgram());
        // Inflated with no parent because the view becomes the dialog's content through setView
        // below.
        final View popupView = ((LayoutInflater) getMyActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.program_result_popup, null);
        ((TextView) popupView.findViewById(R.id.tv_program_result_title)).setText(title);
        ((TextView) popupView.findViewById(R.id.tv_program_result_duration)).setText(String.format(getString(R.string.programpreview_days), totalDays));
        ((TextView) popupView.findViewById(R.id.tv_program_result_difficulty)).setText(difficulty.toString(getMyActivity()));
        // setCancelable(false) means back presses and outside taps do not close it; only the
        // close, measure or error-close buttons dismiss it.
        final AlertDialog dialog = new AlexDialogBuilder(getMyActivity())
                .setCancelable(false)
                .create();
        popupView.findViewById(R.id.btn_close_popup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Goes to the dashboard tab and opens either the neck inspection or the angle report,
        // choosing the same way onActivityResult does.
        popupView.findViewById(R.id.btn_go_to_measure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                getMyActivity().performClickOnBottomNavBar(R.id.bottom_nav_dashboard);
                if (Sqlite.getInstance().getPcmRecordList().isEmpty()) {
                    startActivity(new Intent(getMyActivity(), InspectNeckActivity.class));
                } else {
                    startActivity(new Intent(getMyActivity(), NeckAngleReportActivity.class));
                }
            }
        });
        dialog.setView(popupView);
        dialog.show();

        DAO.getInstance().getProgramAchievementRate(TAG, new DAO.AlexJsonListener() {
            @Override
            public void onResponse(JSONObject jo) {
                // The loading circle is hidden in every outcome, success or error, so it never
                // stays on screen.
                popupView.findViewById(R.id.program_result_loading_circle).setVisibility(View.GONE);
                if (isResultOK()) {
                    int programSuccessRate = getInt("mission_success_percent");
                    L.v(TAG, "program complete rate = " + programSuccessRate);
                    // Below the threshold the result turns into the failure state: failure title
                    // and text, no measure button, different close-button text and a red rate.
                    if (programSuccessRate < PROGRAM_SUCCESS_RATE) {
                        ((TextView) popupView.findViewById(R.id.program_result_result)).setText(R.string.program_resultpopup_failure_title);
                        ((TextView) popupView.findViewById(R.id.program_result_desc)).setText(R.string.program_resultpopup_failure_desc);
                        popupView.findViewById(R.id.btn_go_to_measure).setVisibility(View.GONE);
                        ((Button) popupView.findViewById(R.id.btn_close_popup)).setText(R.string.program_resultpopup_failure_close_popup);
                        ((TextView) popupView.findViewById(R.id.tv_program_result_rate)).setTextColor(getMyActivity().getResources().getColor(android.R.color.holo_red_dark));
                    }
                    ((TextView) popupView.findViewById(R.id.tv_program_result_rate)).setText(String.format(getMyActivity().getString(R.string.x_percent), programSuccessRate));
                    popupView.findViewById(R.id.program_result_content).setVisibility(View.VISIBLE);

                    // Mark the program result popup as processed
                    DAO.getInstance().setProgramResultPopupProcessed(TAG, new DAO.AlexJsonListener() {
                        @Override
                        public void onResponse(JSONObject jo) {
                            L.i(TAG, "Program result popup process result marking OK");
                        }
                    }, new DAO.AlexErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            L.e(TAG, "Unable to mark program result popup process result");
                        }
                    });
                } else {
                    // On a non-OK reply the error content is shown and its own close button is
                    // wired to dismiss the dialog.
                    popupView.findViewById(R.id.program_result_error_content).setVisibility(View.VISIBLE);
                    popupView.findViewById(R.id.btn_program_result_error_close).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                }
            }
        }, new DAO.AlexErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A request error leads to the same error content and close handling as a non-OK
                // reply.
                popupView.findViewById(R.id.program_result_loading_circle).setVisibility(View.GONE);
                popupView.findViewById(R.id.program_result_error_content).setVisibility(View.VISIBLE);
                popupView.findViewById(R.id.btn_program_result_error_close).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        L.v(TAG, "onStart()");
    }

    /**
     * Binds Program objects to horizontal cards; its list is replaced wholesale through
     * setItemList, and the caller must then call notifyDataSetChanged.
     */
    public class ProgramAdapter extends RecyclerView.Adapter<ProgramViewHolder> {
        private List<Program> itemList;

        ProgramAdapter(List<Program> itemList) {
            this.itemList = itemList;
        }

        public void setItemList(List<Program> itemList) {
            this.itemList = itemList;
        }

        @Override
        public ProgramViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View v = inflater.inflate(R.layout.row_program, parent, false);
            return new ProgramViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ProgramViewHolder holder, int position) {
            // The item is final so the click listener below sends the same Program that this row
            // shows.
            final Program item = itemList.get(position);
            holder.textViewTitle.setText(item.getTitle());
            holder.textViewDifficulty.setText(item.getDifficulty().toString(getMyActivity()));
            holder.textViewDays.setText(String.format(getString(R.string.program_item_days_short), item.getDays()));
            // -1 marks a difficulty with no color; the tint is then left as the layout sets it.
            // None of the three hex colors used here equals -1, which is opaque white, so the
            // marker cannot collide with them.
            int color = -1;
            switch (item.getDifficulty()) {
                case EASY:
                    color = Color.parseColor("#81d222");
                    break;
                case NORMAL:
                    color = Color.parseColor("#f6e80b");
                    break;
                case HARD:
                    color = Color.parseColor("#f22a2a");
                    break;
            }
            if (color != -1) {
                holder.difficultyImg.setColorFilter(color);
            }
            int resId = -1;
            // Program codes 200 to 203 map to their small card icons; other codes show none.
            switch (item.getCode()) {
                case 200:
                    resId = R.drawable.program_200_program_card_icon;
                    break;
                case 201:
                    resId = R.drawable.program_201_program_card_icon;
                    break;
                case 202:
                    resId = R.drawable.program_202_program_card_icon;
                    break;
                case 203:
                    resId = R.drawable.program_203_program_card_icon;
                    break;
            }
            // The drawable is taken from the outer fragment's resources; codes other than 200 to
            // 203 clear the icon, so a recycled row cannot keep the previous row's icon.
            holder.programIcon.setImageDrawable(resId == -1 ? null : ProgramFragment.this.getResources().getDrawable(resId));
            holder.programCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getMyActivity(), ProgramPreviewActivity.class);
                    intent.putExtra(ProgramPreviewActivity.EXTRA_PROGRAM, item);
                    // Started through the fragment rather than the activity, so the preview's
                    // result comes back to this fragment's onActivityResult under
                    // REQUEST_CODE_PROGRAM_PREVIEW.
                    startActivityForResult(intent, REQUEST_CODE_PROGRAM_PREVIEW);
                    getMyActivity().overridePendingTransition(R.anim.slide_in_from_right, 0);
                }
            });
        }

        @Override
        public int getItemCount() {
            return itemList.size();
        }
    }

    /**
     * Looks up each row's views once when the holder is created, so binding only sets their
     * contents.
     */
    public class ProgramViewHolder extends RecyclerView.ViewHolder {
        public final TextView textViewTitle;
        public final TextView textViewDifficulty;
        public final TextView textViewDays;
        public final View programCard;
        public final ImageView difficultyImg;
        public final ImageView programIcon;

        public ProgramViewHolder(View itemView) {
            super(itemView);
            textViewTitle = itemView.findViewById(R.id.program_item_title);
            textViewDifficulty = itemView.findViewById(R.id.program_item_difficulty);
            textViewDays = itemView.findViewById(R.id.program_item_days);
            programCard = itemView.findViewById(R.id.program_card);
            difficultyImg = itemView.findViewById(R.id.program_difficulty_img);
            programIcon = itemView.findViewById(R.id.program_item_icon);
        }
    }
}
