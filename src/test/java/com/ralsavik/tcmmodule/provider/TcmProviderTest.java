package com.ralsavik.tcmmodule.provider;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.Context;

import com.ralsavik.tcmmodule.managers.ContentDbHelper;
import com.ralsavik.tcmmodule.managers.ProviderQueries;
import com.ralsavik.tcmmodule.provider.news.NewsContentValues;
import com.ralsavik.tcmmodule.provider.news.NewsCursor;
import com.ralsavik.tcmmodule.provider.news.NewsSelection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rows inserted, queried and updated through a ContentResolver on the manifest's TcmProvider. */
@RunWith(RobolectricTestRunner.class)
public class TcmProviderTest {

    private static void insertNews(ContentResolver resolver, String id, int unread) {
        new NewsContentValues().setNewsId(id).setDate("2026-12-0" + id).setUnread(unread)
                .setArticle("{}").setAuthor("{}").setNewsLink("").insert(resolver);
    }

    @Test
    public void newsRowsAreStoredQueriedAndMarkedRead() {
        Context context = RuntimeEnvironment.getApplication();
        ContentResolver resolver = context.getContentResolver();
        insertNews(resolver, "1", 1);
        insertNews(resolver, "2", 1);
        insertNews(resolver, "3", 0);

        assertEquals(2, ProviderQueries.getNewsCount(context));
        NewsCursor cursor = new NewsSelection().whereNewsIdIn("2").query(resolver, null);
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("2026-12-02", cursor.getDate());
        cursor.close();

        assertEquals(2, ContentDbHelper.updateNewsState(context));
        assertEquals(0, ProviderQueries.getNewsCount(context));
        NewsCursor all = new NewsSelection().query(resolver, null);
        assertEquals(3, all.getCount());
        all.close();
    }
}
