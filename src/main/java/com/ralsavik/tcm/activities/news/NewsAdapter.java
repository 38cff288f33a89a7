/*
 * Binds News objects to list rows that show a thumbnail, a title, a reformatted date and an unread
 * marker. Row taps go to the OnNewsClickListener supplied by the owner. The list is the one passed
 * to the constructor, so addNews appends to the caller's list and then rebinds every row. The
 * choice of Chinese or other titles is fixed once, when the adapter is built, from the resources'
 * locale.
 */
package com.ralsavik.tcm.activities.news;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsavik.tcm.R;
import com.ralsavik.tcmmodule.models.localstore.News;
import com.ralsavik.tcmmodule.util.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class NewsAdapter extends RecyclerView.Adapter<NewsAdapter.NewsViewHolder> {
    private Context context;
    private List<News> newsList;
    private boolean isChinese;
    private OnNewsClickListener listener;

    public NewsAdapter(Context context, List<News> news, OnNewsClickListener clickListener) {
        this.context = context;
        this.newsList = news;
        this.listener = clickListener;

        // This is the country code, not the language code. Only "CN" selects the Chinese title,
        // and the choice never changes for this adapter.
        String languageCode = context.getResources().getConfiguration().locale.getCountry();
        if (languageCode.equals("CN"))
            isChinese = true;
        else
            isChinese = false;
    }

    @Override
    public NewsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.news_list_item, parent, false);

        return new NewsViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final NewsViewHolder holder, int position) {
        final News news = newsList.get(position);

        // The logo fallback is needed because holders are recycled. Without it, a row whose item
        // has no thumbnail would keep the previous item's image.
        Bitmap thumbnail = news.getThumbnailBitmap(context);
        if (thumbnail != null)
            holder.image.setImageBitmap(thumbnail);
        else
            holder.image.setImageResource(R.drawable.ic_tcm_logo);

        holder.title.setText(news.getTitle(isChinese));

        String date = news.date;
        // The raw string is shown first, so a date that fails to parse still appears as stored.
        holder.date.setText(date);
        try {
            // Parsing uses English so that day and month names such as "Tue" and "Mar" are
            // recognised. For example, "Tue, 05 Mar 2019 10:00:00 GMT" becomes epoch seconds,
            // which the non-CN pattern formats as "Tue, 5 Mar 2019". This pattern is chosen by the
            // default locale, not by the resources' locale used for the title.
            SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH);
            Date utcTime = sdf.parse(news.date);
            String pattern;
            if (Locale.getDefault().getCountry().equals("CN"))
                pattern = "yyyy\u5e74MMMd\u65e5, EEE";
            else
                pattern = "EEE, d MMM yyyy";
            date = DateUtils.formatUnixTime((int) (utcTime.getTime() / 1000L), pattern);
            holder.date.setText(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Both branches set visibility, so a recycled row does not keep the marker state of its
        // previous item.
        if (news.isRead())
            holder.unread.setVisibility(View.GONE);
        else
            holder.unread.setVisibility(View.VISIBLE);

        //important
        ViewCompat.setTransitionName(holder.image, news.getTitle(isChinese));
        // The position is read when the click happens, not when the row is bound, so it follows
        // any later moves in the list. The image passed on carries the title-based transition name
        // set just above.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onNewsClick(holder.getAdapterPosition(), news, holder.image);
            }
        });
    }

    @Override
    public int getItemCount() {
        return newsList.size();
    }

    public static class NewsViewHolder extends RecyclerView.ViewHolder {
        /**
         * These initializers run after super(v) has stored itemView, so the lookups find the views
         * of the inflated row.
         */
        ImageView image = (ImageView) itemView.findViewById(R.id.news_image);
        TextView title = (TextView) itemView.findViewById(R.id.news_title);
        TextView date = (TextView) itemView.findViewById(R.id.news_date);
        TextView unread = (TextView) itemView.findViewById(R.id.news_unread);

        public NewsViewHolder(View v) {
            super(v);
        }
    }

    public interface OnNewsClickListener {
        void onNewsClick(int pos, News news, ImageView im);
    }

    /**
     * Appends to the list shared with the caller and rebinds every row, with no per-item change
     * notices.
     */
    public void addNews(List<News> newsList) {
        this.newsList.addAll(newsList);
        notifyDataSetChanged();
    }
}
