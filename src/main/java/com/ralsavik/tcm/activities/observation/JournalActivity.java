/*
 * Shows a journal screen as a two-page pager, with a symptom page and a questionnaire page, and
 * two tab buttons that mirror the pager position. onCreate builds both pages, wires a first-run
 * startup panel, then starts two background loads whose results fill each page. The same loads
 * rerun whenever a questionnaire or symptom entry returns RESULT_OK, and the activity then reports
 * RESULT_OK itself. Symptom records are listed and also tallied by code, so that up to five of the
 * most frequent appear as quick options. Questionnaires are split into completed ones and
 * incomplete required or extra ones.
 */
package com.ralsavik.tcm.activities.observation;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.WordsLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralsavik.tcm.MainActivity;
import com.ralsavik.tcm.QuestionnaireActivity;
import com.ralsavik.tcm.R;
import com.ralsavik.tcm.activities.BaseActivity;
import com.ralsavik.tcm.activities.about.AboutJournalActivity;
import com.ralsavik.tcm.activities.observation.views.QuestionnaireItemView;
import com.ralsavik.tcm.activities.observation.views.SymptomItemsView;
import com.ralsavik.tcm.util.CustomSymptomStore;
import com.ralsavik.tcm.util.DeviceUtils;
import com.ralsavik.tcm.util.UiUtils;
import com.ralsavik.tcm.device.DeviceSettingActivity;
import com.ralsavik.tcm.views.ShowcaseLayout;
import com.ralsavik.tcmmodule.managers.AccountHelper;
import com.ralsavik.tcmmodule.managers.DataSyncTask;
import com.ralsavik.tcmmodule.managers.ProviderQueries;
import com.ralsavik.tcmmodule.managers.TaskProgress;
import com.ralsavik.tcmmodule.models.SharePreference;
import com.ralsavik.tcmmodule.models.localstore.SymptomDataSet;
import com.ralsavik.tcmmodule.models.symptom.SymptomData;
import com.ralsavik.tcmmodule.models.task.QuestionnaireData;
import com.ralsavik.tcmmodule.models.task.QuestionnaireRecord;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class JournalActivity extends BaseActivity implements ViewPager.OnPageChangeListener {
	private Button symptomTab = null;
	private Button questionnaireTab = null;
	
	/**
	 * Startup panel that covers the pages until the user starts the journal; it is hidden by
	 * setupStartup or by its fade-out animation.
	 */
	private View startupView = null;
	
	/**
	 * Set in initSymptomPage; the symptom loader toggles these two layouts depending on whether
	 * any symptom set exists, so they must be assigned before that loader finishes.
	 */
	private LinearLayout symptomInitialLayout = null;
	private LinearLayout symptomDataLayout = null;
	private RecyclerView quickOptionsView = null;
	private SymptomItemsView symptomItemsView = null;
	private ImageView arrowImage = null;
	
	/**
	 * Set in initQuestionnairePage and cleared and refilled on every questionnaire load.
	 */
	private LinearLayout completedLayout = null;
	private LinearLayout incompleteLayout = null;
	private TextView noIncompleteText = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// 0 is RESULT_CANCELED, so callers see a cancel unless onActivityResult later upgrades it
		// to RESULT_OK after an entry is saved.
		setResult(0);
		UiUtils.slideInTransition(JournalActivity.this);
		
		setContentView(R.layout.activity_journal);
		
		TextView tempText = (TextView)findViewById(R.id.journal_about);

		tempText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(JournalActivity.this, AboutJournalActivity.class));
			}
		});
		
		// Runs before the tab buttons are looked up; it may open the body selection screen or
		// start the tutorial right away.
		setupStartup();
		
		final ViewPager viewPager = (ViewPager)findViewById(R.id.journal_viewpager);
		
		symptomTab = (Button)findViewById(R.id.journal_tab_symptom);
		symptomTab.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				viewPager.setCurrentItem(0, true);
			}
		});
		questionnaireTab = (Button)findViewById(R.id.journal_tab_questionnaire);
		questionnaireTab.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				viewPager.setCurrentItem(1, true);
			}
		});
		
		LayoutInflater inflater = LayoutInflater.from(this);
		View page1 = inflater.inflate(R.layout.journal_symptom, null);
		View page2 = inflater.inflate(R.layout.journal_questionnaire, null);
		
		List<View> pagesList = new ArrayList<>();
		pagesList.add(page1);
		pagesList.add(page2);
		
		
		PagesAdapter adapter = new PagesAdapter(pagesList);
		
		viewPager.addOnPageChangeListener(this);
		viewPager.setAdapter(adapter);
		
		// The caller picks the start page through the "page_position" extra, default 0; any value
		// other than 0 or 1 leaves both tabs deactivated in onPageSelected.
		int pos = getIntent().getIntExtra("page_position", 0);
		viewPager.setCurrentItem(pos);
		// Called directly because the pager does not report a selection when the requested item
		// equals the current one (for example 0), so the tab highlighting would otherwise stay
		// unset.
		onPageSelected(pos);
		
		// The pages must be initialised before the loads below start, because both load tasks
		// write into the views found here when they complete.
		initSymptomPage(page1);
		initQuestionnairePage(page2);
		
		loadSymptomData();
		loadQuestionnaires();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		UiUtils.slideOutTransition(JournalActivity.this);
	}

	@Override
	public void finish() {
		super.finish();
		UiUtils.slideOutTransition(JournalActivity.this);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// 16170: a questionnaire was filled in, 16171: symptoms were recorded
		if (requestCode == 16170) {
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK);
				loadQuestionnaires();
			}
		}
		else if (requestCode == 16171) {
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK);
				loadSymptomData();
			}
		}
	}

	/**
	 * Feeds a list of option strings to the quick-options RecyclerView, one inflated text row per
	 * string; the constructor copies the given list, so later changes to the caller's list are not
	 * seen.
	 */
	private class SymptomOptionAdapter extends RecyclerView.Adapter {
		private ArrayList<String> options = new ArrayList<>();
		
		private SymptomOptionAdapter(ArrayList<String> options) {
			this.options.addAll(options);
		}
		
		class OptionHolder extends RecyclerView.ViewHolder {
			private OptionHolder(View rowView) {
				super(rowView);
			}
		}
		
		public OptionHolder createOption(ViewGroup parent, int viewType) {
			Context context = parent.getContext();
			
			LayoutInflater inflater = LayoutInflater.from(context);
			View rowView = inflater.inflate(R.layout.journal_symptom_feel_option, parent, false);
			
			return new OptionHolder(rowView);
		}

		@Override
		public int getItemViewType(int position) {
			// Defers to the default, so every row shares one view type and one layout.
			return super.getItemViewType(position);
		}

		public void bindOption(OptionHolder holder, int position) {
			String option = options.get(position);
			TextView textView = (TextView)(holder.itemView.findViewById(R.id.journal_feel_option));
			textView.setText(option);
		}
		
		@Override
		public int getItemCount() {
			return options.size();
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			// The cast holds because onCreateViewHolder only ever creates OptionHolder instances.
			OptionHolder optionHolder = (OptionHolder)holder;
			bindOption(optionHolder, position);
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return createOption(parent, viewType);
		}
		
	}
	
	/**
	 * Serves the two pre-inflated page views directly: each page object is the view itself, so
	 * instantiateItem adds the stored view, destroyItem removes it again, and isViewFromObject is
	 * a plain identity check.
	 */
	private class PagesAdapter extends PagerAdapter {
		private List<View> pages = null;
		
		private PagesAdapter(List<View> pages) {
			this.pages = pages;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View pageView = pages.get(position);
			container.addView(pageView);
			return pageView;
		}

		@Override
		public int getCount() {
			return pages.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object obj) {
			return view == obj;
		}
	}
	
	@Override
	public void onPageSelected(int pos) {
		// Keeps exactly one tab activated for pages 0 and 1, and neither for any other position.
		switch (pos) {
		case 0:
			symptomTab.setActivated(true);
			questionnaireTab.setActivated(false);
			break;
			
		case 1:
			symptomTab.setActivated(false);
			questionnaireTab.setActivated(true);
			break;
			
		default:
			symptomTab.setActivated(false);
			questionnaireTab.setActivated(false);
			break;
		}
	}

	@Override
	public void onPageScrollStateChanged(int position) {
	}

	@Override
	public void onPageScrolled(int index, float offset, int offsetPixels) {
	}

	private void setupStartup() {
		startupView = findViewById(R.id.journal_startup);

		// Three outcomes: if task progress has not started, the start button is hidden; if the
		// journal was already started, the panel is hidden and body selection opens at once;
		// otherwise the button waits for the first tap.
		boolean bJournalStartup = SharePreference.getJournalStartup(this);
		if (TaskProgress.isStarted(this)) {
			// Pairing state is read once here and captured by the click listener, so it reflects
			// the moment the activity was created, not the moment of the tap.
			final boolean needsDeviceSetup = !DeviceUtils.isDevicePaired(this);
			
			if (bJournalStartup == true) {
				startupView.setVisibility(View.GONE);
				openBodySelect();

				if(MainActivity.tutorialPending == true) {
					showTutorial();
				}
			}
			else {
				Button startupButton = (Button)findViewById(R.id.journal_startup_go);
				startupButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Both flags are stored before branching, so the journal counts as started
						// even when device setup is launched instead.
						SharePreference.setJournalStartup(JournalActivity.this, true);
						AccountHelper.setTutorialStateChanged(JournalActivity.this, true);

						if (needsDeviceSetup) {
							Intent intent = new Intent(JournalActivity.this, DeviceSettingActivity.class);
							startActivityForResult(intent, 16168);
							// Returning here skips the fade-out and the tutorial, leaving the
							// startup panel visible while device setup runs.
							return;
						}
						else {
							// The login sync runs on a plain background thread, so the fade-out
							// and tutorial below start without waiting for it.
							Thread dataSyncThread = new Thread(new Runnable() {
								@Override
								public void run() {
									DataSyncTask.startLoginSync(JournalActivity.this);
								}});
							dataSyncThread.start();
						}

						Animation animation = AnimationUtils.loadAnimation(JournalActivity.this, R.anim.fade_out);
						animation.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationEnd(Animation animation) {
								// The panel is hidden and body selection opened only after the
								// fade ends, so the animation is seen before the next screen
								// appears.
								startupView.setVisibility(View.GONE);
								openBodySelect();
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
							}

							@Override
							public void onAnimationStart(Animation animation) {
							}
						});
						startupView.startAnimation(animation);

						showTutorial();
					}
				});
			}
		}
		else {
			Button startupButton = (Button)findViewById(R.id.journal_startup_go);
			startupButton.setVisibility(View.GONE);
		}
	}

	private void showTutorial() {
		showcaseLayout = (ShowcaseLayout)findViewById(R.id.showcase_layout);

		// Three steps that share one layout: the symptom tab, the questionnaire tab and the about
		// link, each with its title and message at the same index.
		int[] layoutArray = {R.layout.main_showcase_task_center, R.layout.main_showcase_task_center, R.layout.main_showcase_task_center};
		int[] targetArray = {R.id.journal_tab_symptom, R.id.journal_tab_questionnaire, R.id.journal_about};
		String[] titleArray = {getString(R.string.tutorial_journal_symptom_title), getString(R.string.tutorial_journal_questionnaire_title), getString(R.string.tutorial_general_title)};
		String[] messageArray = {getString(R.string.tutorial_journal_symptom_message), getString(R.string.tutorial_journal_questionnaire_message), getString(R.string.tutorial_general_message)};

		showShowcase(layoutArray, targetArray, titleArray, messageArray, "JOURNAL_TUTORIAL");

		// Clearing the shared flag keeps the tutorial from being shown again while this process
		// lives.
		MainActivity.tutorialPending = false;
	}

	private void initSymptomPage(View symptomPageView) {
		FloatingActionButton button = (FloatingActionButton)symptomPageView.findViewById(R.id.journal_symptom_add);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openBodySelect();
			}
		});
		
		symptomInitialLayout = (LinearLayout)symptomPageView.findViewById(R.id.journal_symptom_initial);
		symptomDataLayout = (LinearLayout)symptomPageView.findViewById(R.id.journal_symptom_data);

		quickOptionsView = (RecyclerView)symptomPageView.findViewById(R.id.journal_symptom_quick_options);
		ArrayList<String> options = new ArrayList<>();
		// Starts with an empty adapter; the symptom loader replaces it once counts are known.
		quickOptionsView.setAdapter(new SymptomOptionAdapter(options));
		WordsLayoutManager layoutManager = new WordsLayoutManager(this);
		quickOptionsView.setLayoutManager(layoutManager);
		
		symptomItemsView = (SymptomItemsView)symptomPageView.findViewById(R.id.journal_symptoms);

		arrowImage = (ImageView)symptomPageView.findViewById(R.id.journal_symptom_arrow_imageview);
	}

	private void openBodySelect() {
		// Opens body selection for the current time; the other arguments are fixed values passed
		// straight through.
		BodySelectActivity.start(JournalActivity.this, 0, Calendar.getInstance(), false, null, false);
	}
	
	private void initQuestionnairePage(View questionnairePageView) {
		completedLayout = (LinearLayout)questionnairePageView.findViewById(R.id.journal_questionnaire_completed);
		incompleteLayout = (LinearLayout)questionnairePageView.findViewById(R.id.journal_questionnaire_incomplete);
		noIncompleteText = (TextView)questionnairePageView.findViewById(R.id.journal_questionnaire_no_incomplete);
	}

	// Task names following the required ones, without the last entry
	private String[] getRemainingQuestionnaireIds() {
		// Takes the task names after the first requiredTaskCount + 1 entries and drops the last
		// one. Example: 8 names and 2 required give an array of 8 - 2 - 2 = 4, filled from indices
		// 3 to 6. It returns null when that length is 0.
		int requiredTaskCount = countRequiredQuestionnaires();
		String questIds[] = TaskProgress.getTaskNames();

		String questIds2[] = new String[questIds.length - requiredTaskCount - 2];
		if (questIds2.length > 0) {
			int start = requiredTaskCount+1;
			int index = 0;
			while (start < questIds.length - 1) {
				String qid = questIds[start];
				questIds2[index] = qid;
				start++;
				index++;
			}

			return questIds2;
		}
		else {
			return null;
		}
	}

	/**
	 * Counts provider records whose required_type is 1; a null record list counts as 0.
	 */
	private int countRequiredQuestionnaires() {
		List<QuestionnaireRecord> questionnaireRecords = ProviderQueries.getQuestionnaireRecords(this);
		int requiredQuestCount = 0;
		if (questionnaireRecords != null) {
			for (QuestionnaireRecord qr : questionnaireRecords) {
				if (qr.attribute.required_type == 1) {
					requiredQuestCount += 1;
				}
			}
		}

		return requiredQuestCount;
	}

	/**
	 * Loading runs on a background thread and returns three slots (completed data, required ids,
	 * remaining extra ids); applyResult then runs on the UI thread and is the only step that
	 * touches views.
	 */
	private class QuestionnaireLoadTask extends AsyncTask<Void, Integer, Object[]> {
		@Override
		protected Object[] doInBackground(Void... params) {
			return loadInBackground(params);
		}

		@Override
		protected void onPostExecute(Object[] result) {
			applyResult(result);
		}

		protected Object[] loadInBackground(Void... params) {
			Object result[] = new Object[3];

			List<String> taskList = new ArrayList<>();
			// Copies the extra task names so that completed ones can be removed without changing
			// the shared array.
			for (String qid : TaskProgress.extraTaskNames) {
				taskList.add(qid);
			}

			QuestionnaireData[] completedQuestionnaires = ProviderQueries.getQuestionnaireDataArray(JournalActivity.this, 0);
			if (completedQuestionnaires != null) {
				for (QuestionnaireData questionnaire : completedQuestionnaires) {
					if (taskList.contains(questionnaire.quest_id)) {
						// remove drops only the first match, so a name listed twice in the extra
						// tasks would still appear once.
						taskList.remove(questionnaire.quest_id);
					}
				}
			}

			int finishState = SharePreference.getTaskFinishState(JournalActivity.this);
			String requiredQuestIds[] = null;
			// Before the finish state reaches 1, only the single questionnaire resolved by
			// QuestionnaireActivity is required, or none if it resolves to null; after that, the
			// remaining ids from getRemainingQuestionnaireIds are used.
			if (finishState < 1) {
				String requiredQuestId = QuestionnaireActivity.resolveQuestionnaireId(JournalActivity.this);
				if (requiredQuestId != null) {
					requiredQuestIds = new String[] {requiredQuestId};
				}
			}
			else {
				requiredQuestIds = getRemainingQuestionnaireIds();
			}

			result[0] = completedQuestionnaires;
			result[1] = requiredQuestIds;
			result[2] = taskList;
			return result;
		}

		protected void applyResult(Object[] result) {
			// Both lists are cleared first, so a reload after onActivityResult replaces the items
			// instead of appending duplicates.
			completedLayout.removeAllViews();
			incompleteLayout.removeAllViews();

			QuestionnaireData[] completedQuestionnaires = (QuestionnaireData[])result[0];
			String requiredQuestIds[] = (String[])result[1];
			List<String> extraQuestIds = (ArrayList<String>)result[2];

			if (completedQuestionnaires != null) {
				for (QuestionnaireData data : completedQuestionnaires) {
					long timestamp = data.timestamp;
					// The stored timestamp is multiplied by 1000 before it reaches the item view,
					// and completed entries are never marked required.
					addQuestionnaireItem(completedLayout, data.quest_id, timestamp * 1000, false);
				}
			}

			if (requiredQuestIds != null) {
				for (String questId : requiredQuestIds) {
					addQuestionnaireItem(incompleteLayout, questId, 0, true);
				}
			}

			for (String questId : extraQuestIds) {
				addQuestionnaireItem(incompleteLayout, questId, 0, false);
			}

			// A non-null required array always holds at least one id, so the "no incomplete" text
			// shows only when no incomplete item was added at all.
			if (extraQuestIds.size() != 0 || requiredQuestIds != null) {
				noIncompleteText.setVisibility(View.GONE);
			}
			else {
				noIncompleteText.setVisibility(View.VISIBLE);
			}
		}
	}

	private void loadQuestionnaires() {
		new QuestionnaireLoadTask().execute();
	}
	
	private void addQuestionnaireItem(LinearLayout parentLayout, String questionnaireId, long timestamp, boolean required) {
		QuestionnaireItemView view = new QuestionnaireItemView(this, questionnaireId, timestamp, required);
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		parentLayout.addView(view, params);
	}
	
	/**
	 * Raw AsyncTask: the query runs in the background and showSymptoms runs on the UI thread, so
	 * the casts in both overrides depend on loadSymptomData passing a Void array.
	 */
	private class SymptomSetLoadTask extends AsyncTask {
		@Override
		protected Object doInBackground(Object[] params) {
			return querySymptomSets((Void[])params);
		}

		@Override
		protected void onPostExecute(Object param) {
			showSymptoms((List<SymptomDataSet>)param);
		}

		protected List<SymptomDataSet> querySymptomSets(Void... params) {
			return ProviderQueries.getSymptomDataSets(JournalActivity.this);
		}

		protected void showSymptoms(List<SymptomDataSet> symptomDataSets) {
			// Entries are cleared before refilling, so each reload rebuilds the list from scratch.
			symptomItemsView.clearEntries();

			Map<String, SymptomCount> counts = new HashMap<>();
			List<SymptomCount> sortedCounts = new LinkedList<>();

			// A null result leaves both layouts as they were, and the quick options are then
			// replaced with an empty list.
			if (symptomDataSets != null) {
				if (symptomDataSets.size() == 0) {
					symptomInitialLayout.setVisibility(View.VISIBLE);
					symptomDataLayout.setVisibility(View.GONE);
					arrowImage.setVisibility(View.VISIBLE);
				}
				else {
					symptomInitialLayout.setVisibility(View.GONE);
					symptomDataLayout.setVisibility(View.VISIBLE);
					arrowImage.setVisibility(View.GONE);
				}

				for (SymptomDataSet symptomDataSet : symptomDataSets) {
					symptomItemsView.addSymptomRecord(symptomDataSet);

					Log.d("JournalActivity", "--");
					for (SymptomData symptomData : symptomDataSet.getSymptomData()) {
						String code = symptomData.getSymptomCode();
						// Codes containing "00" are still listed but left out of the frequency
						// tally.
						if (!code.contains("00")) {
							SymptomCount symptomCount;
							// Each distinct code gets one counter, kept both in the map for lookup
							// and in the list for sorting. Example: codes A, B, A give A=2 and
							// B=1.
							if (counts.containsKey(code)) {
								symptomCount = counts.get(code);
							}
							else {
								symptomCount = new SymptomCount(code, 0);
								counts.put(code, symptomCount);
								sortedCounts.add(symptomCount);
							}

							symptomCount.count += 1;
						}

						Log.d("JournalActivity", "SymptomData=" + symptomData.getSymptomCode());
					}
				}
			}

			// Sorting with SymptomCount's ordering puts the highest counts first, so the loop
			// below takes the leading entries.
			Collections.sort(sortedCounts);

			// Show at most the five most frequent symptoms as quick options
			ArrayList<String> options = new ArrayList<>();
			for (int i = 0; i < sortedCounts.size(); ++i) {
				SymptomCount symptomCount = sortedCounts.get(i);

				if (i < 5) {
					String symptomName = CustomSymptomStore.getSymptomName(JournalActivity.this, symptomCount.symptomCode);
					options.add(symptomName);
				}
				else {
					break;
				}
			}

			// A new adapter replaces the old one, because SymptomOptionAdapter copies its list at
			// construction and cannot be updated in place.
			SymptomOptionAdapter adapter = new SymptomOptionAdapter(options);
			quickOptionsView.setAdapter(adapter);
		}
	}

	/**
	 * Tally for one symptom code; count starts at 0 and is raised once per occurrence across all
	 * symptom sets.
	 */
	private class SymptomCount implements Comparable {
		private String symptomCode = null;
		private int count = 0;

		@Override
		public int compareTo(@NonNull Object another) {
			return compareWith((SymptomCount)another);
		}

		private SymptomCount(String symptomCode, int count) {
			this.symptomCode = symptomCode;
			this.count = count;
		}

		// Higher counts first, ties ordered by symptom code
		public int compareWith(@NonNull SymptomCount another) {
			// Subtracting in this order sorts descending. Example: this=5 and another=3 gives -2,
			// so this comes first; equal counts fall back to ascending code order.
			int countDiff = another.count - this.count;
			if (countDiff == 0) {
				return symptomCode.compareTo(another.symptomCode);
			}
			else {
				return countDiff;
			}
		}
	}

	private void loadSymptomData() {
		// An explicit Void array is passed because the raw task's doInBackground casts its
		// parameters to Void[]; with no arguments the varargs array would be an Object array and
		// that cast would fail.
		new SymptomSetLoadTask().execute(new Void[0]);
	}

}
