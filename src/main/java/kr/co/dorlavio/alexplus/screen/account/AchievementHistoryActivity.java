/*
 * Shows the user's program history as a list, reloading it every time the screen resumes. The DAO
 * singleton fetches the history, and each JSON entry becomes an item holding a fixed drawable, the
 * program title and a two-line status text. A BaseAdapter binds those items to the list view. If
 * no entry could be read, or the request fails or returns a non-OK result, a description text view
 * shows an empty or failed message instead of a new adapter.
 */
package kr.co.dorlavio.alexplus.screen.account;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;

import kr.co.dorlavio.alexplus.R;
import kr.co.dorlavio.alexplus.common.DAO;
import kr.co.dorlavio.alexplus.screen.BaseToolbarActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AchievementHistoryActivity extends BaseToolbarActivity {
	
	private static final String TAG = AchievementHistoryActivity.class.getSimpleName();
	
	/**
	 * Holds the data for one row. The status is stored already formatted, so the adapter only
	 * copies strings into views.
	 */
	class AchievementItem {
		
		@DrawableRes
		int drawableResId;
		String title;
		String achievementStatus;
		
		public AchievementItem(@DrawableRes int drawableResId, String title, String achievementStatus) {
			this.drawableResId = drawableResId;
			this.title =title;
			this.achievementStatus =achievementStatus;
		}
		
		public int getDrawableResId() {
			return drawableResId;
		}
		
		public void setDrawableResId(int drawableResId) {
			this.drawableResId = drawableResId;
		}
		
		public String getTitle() {
			return title;
		}
		
		public void setTitle(String title) {
			this.title = title;
		}
		
		public String getAchievementStatus() {
			return achievementStatus;
		}
		
		public void setAchievementStatus(String achievementStatus) {
			this.achievementStatus = achievementStatus;
		}
	}
	
	/**
	 * Wraps a list built once per response. A new response replaces the whole adapter rather than
	 * changing this list.
	 */
	class AchievementAdapter extends BaseAdapter {
		
		private final List<AchievementItem> list;
		
		AchievementAdapter(List<AchievementItem> list) {
			this.list = list;
		}
		
		@Override
		public int getCount() {
			return list.size();
		}
		
		@Override
		public AchievementItem getItem(int position) {
			return list.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			AchievementItem item = getItem(position);
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = convertView;
			// A recycled row is reused and only rebound. A new row is inflated only when the list
			// has none to give back.
			if (v == null) {
				v = inflater.inflate(R.layout.row_achivement_history, null);
			}

			ImageView achievementImg = v.findViewById(R.id.achievement_img);
			// Every row built by onResume uses the same drawable, but the adapter still sets it
			// per row so a recycled view never keeps an old image.
			achievementImg.setImageDrawable(getResources().getDrawable(item.getDrawableResId()));
			TextView achievementTitle = v.findViewById(R.id.achievement_title);
			achievementTitle.setText(item.getTitle());
			TextView achievementStatus = v.findViewById(R.id.achievement_status);
			achievementStatus.setText(item.getAchievementStatus());
			
			return v;
		}
	}
	
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		setTag(TAG);
		setExitAnimation(ANIMATION_TYPE.SLIDE_TO_RIGHT);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_achievement);
		
		setToolbar(R.string.programachievementhistory_title, R.color.home_toolbar);
		showBackButton();
	}
	
	@Override
	protected  void onResume() {
		super.onResume();
		// The request runs again on each resume, so coming back to the screen refreshes the list.
		final ListView listView = findViewById(R.id.achievement_listview);

		DAO.getInstance().getProgramHistory(TAG, new DAO.AlexJsonListener() {
			@Override
			public void onResponse(JSONObject response) {
				// isResultOK and getItems are called on the listener itself, not on the response
				// argument.
				if (isResultOK()) {
					JSONArray items = getItems();
					
					List<AchievementItem> list = new ArrayList<>();
					for (int i = 0; i < items.length(); i++) {
						// The try sits inside the loop, so a malformed entry is skipped and the
						// remaining entries are still shown.
						try {
							JSONObject item = items.getJSONObject(i);

							String startDate = item.getString("programStartDate");
							String endDay = item.getString("programEndDay");

							int missionCount = item.getInt("missionCount");
							int missionSuccessCount = item.getInt("missionSuccessCount");
							// With dates A and B, 3 successes and 5 missions, the status reads
							// "A~B", then a line break, then the mission label followed by ": 3 /
							// 5".
							list.add(new AchievementItem(R.drawable.program_clock_desk_sitting, item.getString("programTitle"),
									startDate + "~" + endDay + "\n" +
															getResources().getString(R.string.programachievementhistory_mission_count) + ": " + missionSuccessCount + " / " + missionCount));

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					
					// An empty list covers both an empty array and one where every entry failed to
					// parse. The description then shows the empty text and no adapter is set.
					if (list.isEmpty()) {
						findViewById(R.id.program_achievement_desc).setVisibility(View.VISIBLE);
						((TextView) findViewById(R.id.program_achievement_desc)).setText(R.string.programachievementhistory_no_history);
					} else {
						findViewById(R.id.program_achievement_desc).setVisibility(View.GONE);
						listView.setAdapter(new AchievementAdapter(list));
					}
				} else {
					// A non-OK result shows the failure text but leaves any adapter from an
					// earlier resume in place.
					findViewById(R.id.program_achievement_desc).setVisibility(View.VISIBLE);
					((TextView) findViewById(R.id.program_achievement_desc)).setText(R.string.programachievementhistory_failed_to_load);
				}
			}
		}, new DAO.AlexErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// A network error is shown the same way as a non-OK result.
				findViewById(R.id.program_achievement_desc).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.program_achievement_desc)).setText(R.string.programachievementhistory_failed_to_load);
			}
		});
	}
	
}
