/*
 * Feeds ProfileTerm entries to a PinnedSectionListView, keeping each term next to a localized
 * title found by resource name. Titles and display values are resolved through ResourceUtils:
 * titles when terms are added, values on every getView. Positions in sectionPositions render as
 * section headers; all others render as title/value rows that reuse views through a tag holder.
 * The Sex and Marriage codes are shown as localized text, and every other value is shown as
 * stored.
 */
package com.ralsavik.tcm.activities.profile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralsavik.tcm.R;
import com.ralsavik.tcmmodule.models.userprofile.ProfileTerm;
import com.ralsavik.tcmmodule.util.ResourceUtils;

import de.halfbit.pinnedsection.PinnedSectionListView;

import java.util.ArrayList;
import java.util.TreeSet;

public class ProfileTermAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter {
    private Context context;
    private LayoutInflater inflater;
    private ArrayList<ProfileTerm> terms = new ArrayList<ProfileTerm>();
    /**
     * Parallel to terms: index i holds the title of the term at index i, and both lists are always
     * appended together.
     */
    private ArrayList<String> termTitles = new ArrayList<>();
    private TreeSet<Integer> sectionPositions = new TreeSet<Integer>();

    public ProfileTermAdapter(Context context, ArrayList<ProfileTerm> terms) {
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        populateTerms(terms);
    }

    private void populateTerms(ArrayList<ProfileTerm> terms) {
        for (ProfileTerm term : terms) {
            this.terms.add(term);
            // The resource name comes from the enum constant, so a Sex title looks up
            // profile_term_Sex.
            termTitles.add(ResourceUtils.getStringByName(context, "profile_term_" + term.getTitle().name()));
        }
    }

    /**
     * Returns the count before appending, which is the position of the first new term; for
     * example, 5 existing terms plus 3 new ones returns 5.
     */
    public int appendTerms(ArrayList<ProfileTerm> terms) {
        int origCount = this.getCount();
        for (ProfileTerm term : terms) {
            this.terms.add(term);
            termTitles.add(ResourceUtils.getStringByName(context, "profile_term_" + term.getTitle().name()));
        }
        return origCount;
    }

    public int getItemViewType(int position) {
        return sectionPositions.contains(position) ? 1 : 0;
    }

    public int getCount() {
        return terms.size();
    }

    @Override
    public Object getItem(int position) {
        return terms.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Two view types match the 0 and 1 from getItemViewType, so ListView only passes a recycled
     * type-0 row back to a type-0 position, and that row carries a ProfileTermHolder tag.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        int type = getItemViewType(position);
        String title = termTitles.get(position);
        String value = getDisplayValue(terms.get(position));

        if (type == 0) {
            final ProfileTermHolder holder;
            if (convertView == null) {
                holder = new ProfileTermHolder();
                vi = inflater.inflate(R.layout.profileterm_item, null);
                holder.titleView = (TextView) vi.findViewById(R.id.textView_title);
                holder.valueView = (TextView) vi.findViewById(R.id.textView_value);

                vi.setTag(holder);
            } else {
                holder = (ProfileTermHolder) vi.getTag();
            }
            holder.titleView.setText(title);
            holder.valueView.setText(value);
        } else {
            // Header rows are inflated fresh on every call and made non-clickable so they act only
            // as labels.
            vi = inflater.inflate(R.layout.symptomrecord_section, parent, false);
            vi.setClickable(false);
            vi.setOnClickListener(null);
            TextView txtvTitle = (TextView) vi.findViewById(R.id.textview_bodypart);
            txtvTitle.setText(title);
        }

        return vi;
    }

    /**
     * Sex F maps to female and any other Sex value to male; Marriage M maps to married, S to
     * unmarried and anything else to other. For other titles value stays null and the raw value is
     * returned.
     */
    private String getDisplayValue(ProfileTerm term) {
        String value;
        ProfileTerm.Title t = term.getTitle();
        switch (t) {
            case Sex:
                if (term.getValue().equals("F"))
                    value = "profile_text_female";
                else
                    value = "profile_text_male";
                break;
            case Marriage: {
                if (term.getValue().equals("M")) {
                    value = "profile_text_married";
                } else if (term.getValue().equals("S")) {
                    value = "profile_text_unmarried";
                } else {
                    value = "profile_text_other";
                }
                break;
            }
            default:
                value = null;
        }
        if (value != null) {
            return ResourceUtils.getStringByName(context, value);
        } else {
            return term.getValue();
        }
    }

    /**
     * The pinned-section library passes a view type here, so this pins rows of type 1, the section
     * headers.
     */
    @Override
    public boolean isItemViewTypePinned(int position) {
        return position == 1;
    }

    /**
     * Stored as the row's tag so recycled rows skip findViewById.
     */
    static class ProfileTermHolder {
        public TextView titleView;
        public TextView valueView;
    }
}
