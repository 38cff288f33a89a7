/*
 * Shows a list of achievements as rows that never expand. The constructor keeps one half of the
 * given achievement list, chosen by isCn. Row text is the Chinese or the default title and
 * content, depending on the country of the resource locale. Tapping a row opens a ConfirmDialog
 * with that achievement's text and bitmap. Confirming recolours the dialog panel, captures it as
 * an image and opens a SharingDialog over it, and that dialog's back action restores the panel's
 * colours.
 */
package com.ralsavik.tcm.activities.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralsavik.tcm.R;
import com.ralsavik.tcm.sharing.SharingDialog;
import com.ralsavik.tcm.util.ConfirmDialog;
import com.ralsavik.tcm.util.UiUtils;
import com.ralsavik.tcmmodule.models.localstore.Achievements;
import com.ralsavik.tcmmodule.models.localstore.Achievements.Achievement;

import java.util.List;
import java.util.Locale;

public class AchievementAdapter extends BaseExpandableListAdapter {

	private Context context;
	private List<Achievement> achievements;
	private List<Bitmap> bitmaps;
	private ConfirmDialog shareDialog;
	private SharingDialog sharePanel;
	/**
	 * Set from the country of the resource configuration's locale, not from the isCn argument, so
	 * the two can disagree.
	 */
	private boolean isChinese;

	public AchievementAdapter(Context context, Achievements achievements, List<Bitmap> bitmaps, boolean isCn) {
		this.context = context;
		Locale locale = context.getResources().getConfiguration().locale;
		String country = locale.getCountry();
		if (country.equals("CN")) {
			isChinese = true;
		} else {
			isChinese = false;
		}
		// Splits the list so the first half gets the odd item. With a count of 7 the offset is 1:
		// isCn keeps indices 0..3 (subList 0 to 4) and the other case keeps 4..6. With a count of
		// 6 the split is 0..2 and 3..5.
		int offset = (achievements.getCount() % 2 == 1) ? 1 : 0;
		if (isCn) {
			this.achievements = achievements.achievementList.subList(0, achievements.getCount() / 2 + offset);
			// Here bitmaps are kept whole; because this half starts at index 0,
			// bitmaps.get(groupPosition) still lines up with the achievement at that position.
			this.bitmaps = bitmaps;
		} else {
			this.achievements = achievements.achievementList.subList(achievements.getCount() / 2 + offset, achievements.getCount());
			// Bitmaps are cut to the same range as the achievements so that group positions index
			// both lists alike; this needs at least getCount() bitmaps.
			this.bitmaps = bitmaps.subList(achievements.getCount() / 2 + offset, achievements.getCount());
		}
	}

	@Override
	public Object getChild(int arg0, int arg1) {
		// Ignores the child index and returns the group's achievement.
		return achievements.get(arg0);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// No group has children, so rows never expand and getChildView, which returns null, has
		// nothing to supply.
		return 0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return achievements.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return achievements.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		return null;
	}

	@Override
	public View getGroupView(final int groupPosition, boolean arg1, View convertView, ViewGroup arg3) {
		AchievementHolder holder;
		final Achievement achievement = (Achievement) getGroup(groupPosition);
		// Inflates and caches the views only for a new row; a recycled row reuses the holder
		// stored in its tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.achievement, null);
			holder = new AchievementHolder();
			holder.layout = (LinearLayout) convertView.findViewById(R.id.achievement_listview_layout);
			holder.icon = (ImageView) convertView.findViewById(R.id.achievement_icon);
			holder.title = (TextView) convertView.findViewById(R.id.achievement_title);
			holder.content = (TextView) convertView.findViewById(R.id.achievement_content);
			convertView.setTag(holder);
		} else {
			holder = (AchievementHolder) convertView.getTag();
		}
		String title = achievement.title;
		String content = achievement.content;
		if(isChinese){
			title = achievement.title_cn;
			content = achievement.content_cn;
		}else{
			title = achievement.title;
			content = achievement.content;
		}
		// A new listener is set on every bind, so a recycled row captures the current achievement
		// and groupPosition rather than those of its earlier item.
		holder.layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String title = achievement.title;
				String content = achievement.content;
				if(isChinese){
					title = achievement.title_cn;
					content = achievement.content_cn;
				}else{
					title = achievement.title;
					content = achievement.content;
				}
				// Each click builds a fresh ConfirmDialog and stores it in the field, replacing
				// any earlier one; the nested listeners below read that field.
				shareDialog = new ConfirmDialog(context, title, content);
				shareDialog.initView(context);
				shareDialog.setImage(bitmaps.get(groupPosition));
				shareDialog.setConfirmText(context.getString(R.string.great_share));
				shareDialog.setCancelText("下次吧");
				shareDialog.show();
				shareDialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
					@Override
					public void onConfirm() {
						// Recolours the panel to the share colours before capturing it, so the
						// image passed to SharingDialog shows the blue panel, white header and
						// white text.
						shareDialog.setPanelColor(context.getResources().getColor(R.color.light_cornflower_blue));
						shareDialog.setHeader(
								context.getString(R.string.tcm_character_achievement_title),
								context.getResources().getColor(R.color.white)
						);
						shareDialog.setTextColor(context.getResources().getColor(R.color.white));
						// The capture must follow the recolouring above; taking it first would
						// snapshot the panel in its normal colours.
						sharePanel = new SharingDialog(context, UiUtils.captureView(shareDialog.getPanelView()));
						sharePanel.setListener(new SharingDialog.ShareActionListener() {
							@Override
							public void onShare() {
								String title = achievement.title;
								if(isChinese){
									title = achievement.title_cn;
								}
								// Reads the title again at share time, using the same locale rule
								// as the row, and hands it with the share dialog's view to
								// UiUtils.shareView.
								UiUtils.shareView(context, title, sharePanel.getShareView());
							}

							@Override
							public void onBack() {
								// Reverses onConfirm's recolouring to the white panel and dark
								// grey text, then closes only the share panel, which leaves the
								// confirm dialog open.
								shareDialog.setPanelColor(context.getResources().getColor(R.color.white));
								shareDialog.setHeader(
										context.getString(R.string.tcm_character_achievement_title),
										context.getResources().getColor(R.color.dark_grey_text_color)
								);
								shareDialog.setTextColor(context.getResources().getColor(R.color.dark_grey_text_color));
								sharePanel.dismiss();
							}
						});
						sharePanel.show();
					}

					@Override
					public void onCancel() {
						shareDialog.dismiss();
					}
				});
			}
		});
		holder.title.setText(title);
		holder.content.setText(content);
		// A null bitmap leaves the icon view unchanged.
		if(bitmaps.get(groupPosition) != null){
			holder.icon.setImageBitmap(bitmaps.get(groupPosition));
		}
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int arg0, int arg1) {
		return false;
	}

	/**
	 * Caches a row's child views so that a recycled row skips the findViewById lookups.
	 */
	class AchievementHolder {
		private LinearLayout layout;
		private ImageView icon;
		private TextView title;
		private TextView content;
	}

}
