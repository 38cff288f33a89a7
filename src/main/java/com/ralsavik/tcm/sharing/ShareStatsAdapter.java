/*
 * Renders each StatsItem as a shareable picture in a RecyclerView. For every bound row it inflates
 * the item's own layout off-screen and writes the formatted date. It then fills the layout
 * according to its layout id, using a bitmap captured from a supplied view, posture counts from a
 * sleep segment, or a relaxation graph from a daily report, and captures the whole layout as a
 * bitmap into the row's image view. Tapping that image opens a SharingDialog built from a capture
 * of the image view, and its share action captures the dialog's share view under the item's label.
 */
package com.ralsavik.tcm.sharing;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralsavik.tcm.R;
import com.ralsavik.tcm.report.DailyReport;
import com.ralsavik.tcm.report.SleepSegment;
import com.ralsavik.tcm.util.UiUtils;
import com.ralsavik.tcm.views.IntPair;
import com.ralsavik.tcm.views.RelaxationGraph;
import com.ralsavik.tcm.views.StatsDetailSleepPosture;
import com.ralsavik.tcmmodule.managers.ViewLevelManager;
import com.ralsavik.tcmmodule.models.SharePreference;
import com.ralsavik.tcmmodule.util.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class ShareStatsAdapter extends RecyclerView.Adapter<ShareStatsAdapter.ViewHolder> {

    private Context context;
    private ArrayList<StatsItem> items;
    /**
     * Holds the dialog most recently opened from any row; it is replaced on every tap, and onShare
     * and onBack read this field when they run, not a local copy.
     */
    private SharingDialog shareDialog;

    public ShareStatsAdapter(Context context, ArrayList<StatsItem> items) {
        this.context = context;
        this.items = items;
    }

    /**
     * Inflated against the parent for its layout params but not attached, since RecyclerView
     * attaches the returned holder's view itself.
     */
    public ViewHolder createItemView(ViewGroup parent, int viewType){
        //create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.share_stats_item, parent, false);
        return new ViewHolder(v);
    }

    /**
     * The layout id decides which StatsItem payload must be present: the sleep stage, sleep
     * quality and body state layouts read getView(), the posture layout reads getSleepData(), and
     * the relaxation layout reads getStatsData(). Each StatsItem constructor fills only one of
     * these, so the other two are null.
     */
    public void bindItem(final ViewHolder holder, final int position){

        final int layoutId = items.get(position).getLayoutId();
        final long timeMillis = items.get(position).getTimeMillis();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMillis);
        final DailyReport data = items.get(position).getStatsData();
        final SleepSegment sleepData = items.get(position).getSleepData();
        final View v = items.get(position).getView();

        // Inflated with no parent, so it is never shown directly; it exists only to be rendered
        // into a bitmap once filled.
        View layout = LayoutInflater.from(context).inflate(layoutId, null);

        // time text
        TextView tvDate = (TextView)layout.findViewById(R.id.share_date);
        // Fill date text view
        String pattern;
        // Chinese date text view (e.g. 3月5日)
        if (Locale.getDefault().getCountry().equals("CN"))
            pattern = "MMMdd日";
        else
            pattern = "MMM dd";
        // The millisecond time is cut to whole seconds for the int argument, e.g.
        // 1,500,000,000,000 ms becomes 1,500,000,000 s.
        tvDate.setText(DateUtils.formatUnixTime((int)(timeMillis / 1000), pattern));

        switch(layoutId) {
            // Replace image view with captured view
            case R.layout.share_stats_sleep_stage:
                ImageView sleepStageView = (ImageView)layout.findViewById(R.id.share_sleep_stage_view);
                // The source view is tinted before capture so the bitmap carries the same light
                // grey-green that the row's image view gets two lines below.
                v.setBackgroundColor(context.getResources().getColor(R.color.light_grey_green));
                sleepStageView.setImageBitmap(UiUtils.captureView(v));
                holder.imageView.setBackgroundColor(context.getResources().getColor(R.color.light_grey_green));
                break;
            case R.layout.share_stats_sleep_quality:
                ImageView sleepQualityView = (ImageView)layout.findViewById(R.id.share_sleep_quality_view);
                v.setBackgroundColor(context.getResources().getColor(R.color.light_grey_green));
                sleepQualityView.setImageBitmap(UiUtils.captureView(v));
                holder.imageView.setBackgroundColor(context.getResources().getColor(R.color.light_grey_green));
                break;
            case R.layout.share_stats_body_state:
                ImageView bodyStateRiView = (ImageView)layout.findViewById(R.id.share_body_state_view);
                bodyStateRiView.setImageBitmap(UiUtils.captureView(v));
                break;
            case R.layout.share_stats_sleep_posture:
                StatsDetailSleepPosture posture1 = (StatsDetailSleepPosture)layout.findViewById(R.id.sleep_posture1);
                StatsDetailSleepPosture posture2 = (StatsDetailSleepPosture)layout.findViewById(R.id.sleep_posture2);
                StatsDetailSleepPosture posture3 = (StatsDetailSleepPosture)layout.findViewById(R.id.sleep_posture3);
                StatsDetailSleepPosture posture4 = (StatsDetailSleepPosture)layout.findViewById(R.id.sleep_posture4);
                // Counts go into .second at the index equal to the posture value, so the array
                // covers values 0 to 6; only indices 1 to 4 are ever incremented or read.
                IntPair[] postureCount = new IntPair[]{new IntPair(1,0),new IntPair(2,0),new IntPair(3,0),new IntPair(4,0),
                        new IntPair(0,0),new IntPair(5,0),new IntPair(6,0)};
                // count is the total of counted postures and is the shared denominator for every
                // setPosture call. For postures [1, 1, 2, 5, 0] it ends at 3, with index 1 at 2
                // and index 2 at 1; values outside 0 to 6 match no case and change nothing.
                int count = 0;
                // Only postures 1 to 4 are counted
                for(int p : sleepData.postures){
                    switch (p) {
                        case 6:
                        case 5:
                        case 0:
                            continue;
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                            count ++;
                            postureCount[p].second += 1;
                            break;
                    }
                }

                // The names array is indexed by posture value 1 to 4, so it needs at least five
                // entries.
                String[] postureNames = context.getResources().getStringArray(R.array.postureNames);

                // Draw posture icons and names
                posture1.setPosture(postureNames[1], 0xFF10897D, postureCount[1].second, count);
                posture2.setPosture(postureNames[2], 0xFF2F2F81, postureCount[2].second, count);
                posture3.setPosture(postureNames[3], 0XFFFFFFFF, postureCount[3].second, count);
                posture4.setPosture(postureNames[4], 0xFF15B5CA, postureCount[4].second, count);
                holder.imageView.setBackgroundColor(context.getResources().getColor(R.color.light_grey_green));
                break;
            case R.layout.share_stats_relaxation:
                RelaxationGraph rlxGraph = (RelaxationGraph)layout.findViewById(R.id.share_relaxation_graph);
                rlxGraph.setData(calendar, data, false);
                FrameLayout basicGraph = (FrameLayout)layout.findViewById(R.id.stats_detail_relaxation_info_basic_graph);
                RelativeLayout labelWrapper = (RelativeLayout)layout.findViewById(R.id.stats_detail_relaxation_info_labels);
                LinearLayout graphWrapper = (LinearLayout)layout.findViewById(R.id.stats_detail_relaxation_info_graph);
                // A lockState of 2 or more wins over the view level: the graph and labels show and
                // the basic graph is hidden. Below 2 the labels are invisible, and the graph with
                // its basic graph shows only when the sleep view level is above 0; otherwise the
                // graph wrapper is gone.
                int lockState = SharePreference.getRiViewUnlock(context);
                if (ViewLevelManager.getSleepViewLevel(context) > 0) {
                    graphWrapper.setVisibility(View.VISIBLE);
                    basicGraph.setVisibility(View.VISIBLE);
                } else if (lockState < 2) {
                    graphWrapper.setVisibility(View.GONE);
                }
                if (lockState < 2) {
                    labelWrapper.setVisibility(View.INVISIBLE);
                } else {
                    graphWrapper.setVisibility(View.VISIBLE);
                    labelWrapper.setVisibility(View.VISIBLE);
                    basicGraph.setVisibility(View.GONE);
                }
                break;

        }

        // set up item view and share button
        holder.imageView.setImageBitmap(UiUtils.captureView(layout));
        // The click captures the row's image view as it is on screen, background colour included,
        // to seed the dialog.
        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareDialog = new SharingDialog(context, UiUtils.captureView(holder.imageView));
                shareDialog.setMarkBackground(context.getResources().getColor(R.color.bright_green));
                shareDialog.setListener(new SharingDialog.ShareActionListener() {
                    @Override
                    public void onShare() {
                        // The label comes from the item at the position this row was bound with,
                        // and the captured view is the dialog's share view, not the row.
                        UiUtils.captureAndShareView(context, items.get(position).getLabel(), shareDialog.getShareView());
                    }

                    @Override
                    public void onBack() {
                        shareDialog.dismiss();
                    }
                });

                shareDialog.show();
            }
        });

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemView(parent, viewType);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        bindItem(holder, position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Only the image view is cached, because each row's visible content is a single bitmap set in
     * bindItem.
     */
    public class ViewHolder extends RecyclerView.ViewHolder{

        private ImageView imageView;

        public ViewHolder(View v){
            super(v);
            imageView = (ImageView)v.findViewById(R.id.share_stats_image_view);
        }
    }

}
