/*
 * Represents one news item read from a cursor row, whose article and author columns hold JSON that
 * Gson turns into the nested NewsArticle and NewsAuthor objects. Images arrive as base64 strings
 * (thumbnail_raw, pic_raw, icon_raw). Each save method decodes one into a png named after an id
 * and writes only when that file has no content yet; the matching getter reads it back as a
 * Bitmap. getArticleJson and getAuthorJson serialize copies whose raw image field is null, so the
 * stored JSON leaves out the base64 data.
 */
package com.ralsavik.tcmmodule.models.localstore;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;

import com.google.gson.Gson;
import com.ralsavik.tcmmodule.provider.news.NewsCursor;
import com.ralsavik.tcmmodule.util.FileUtils;

import java.util.ArrayList;
import java.util.List;

public class News {

    public static final String FILEEXTENTION = ".png";

    public final String news_id;
    public final String date;
    /**
     * Holds 0 for read and 1 for unread as set by setRead. Values from the cursor are kept as they
     * are, and isRead treats any nonzero value as unread.
     */
    private int unread;
    public final String news_link;

    public NewsArticle article;
    public NewsAuthor author;

    public String thumbnail_raw;

    public News(NewsCursor cursor) {
        news_id = cursor.getNewsId();
        date = cursor.getDate();
        unread = cursor.getUnread();
        news_link = cursor.getNewsLink();
        // Both parses share one try block, so a malformed article leaves author null even when the
        // author JSON is valid.
        try {
            if (cursor.getArticle() != null) {
                article = new Gson().fromJson(cursor.getArticle(), NewsArticle.class);
            }
            if (cursor.getAuthor() != null) {
                author = new Gson().fromJson(cursor.getAuthor(), NewsAuthor.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setRead(boolean isRead) {
        if (isRead) {
            unread = 0;
        } else {
            unread = 1;
        }
    }

    public void saveThumbnailRawToFile(Context context) {
        // The file is named after news_id, so "n7" gives "n7.png". If that file already has
        // content, thumbnail_raw is kept and nothing is written.
        String fileName = news_id + FILEEXTENTION;
        if (!FileUtils.hasFileContent(context, fileName)) {
            if (thumbnail_raw != null) {
                FileUtils.writeBytes(context, Base64.decode(thumbnail_raw, Base64.DEFAULT), fileName);
                thumbnail_raw = null;
            }
        }
    }

    public Bitmap getThumbnailBitmap(Context context) {
        return FileUtils.readBitmap(context, news_id + FILEEXTENTION);
    }

    /**
     * The static form lets callers load a thumbnail by id without building a News.
     */
    public static Bitmap getThumbnailBitmap(Context context, String news_id) {
        return FileUtils.readBitmap(context, news_id + FILEEXTENTION);
    }

    public String getTitle(boolean isChineseVersion) {
        if (article != null) {
            // Falls back to the English title only when title_cn is null, so an empty title_cn is
            // still returned. A null article gives "".
            if (isChineseVersion && article.title_cn != null) {
                return article.title_cn;
            } else {
                return article.title;
            }
        }
        return "";
    }

    /**
     * Uses the same fallback rule as getTitle, with content_cn.
     */
    public String getContent(boolean isChineseVersion) {
        if (article != null) {
            if (isChineseVersion && article.content_cn != null) {
                return article.content_cn;
            } else {
                return article.content;
            }
        }

        return "";
    }

    public int getUnread() {
        return unread;
    }

    public boolean isRead() {
        return (unread == 0);
    }

    /**
     * Returns "" when no article was parsed.
     */
    public String getArticleJson() {
        if (article != null) {
            return article.toJsonStr();
        } else {
            return "";
        }
    }

    public String getAuthorJson() {
        if (author != null) {
            return author.toJsonStr();
        } else {
            return "";
        }
    }

    public class NewsArticle {
        public String title;
        public String content;
        public String title_cn;
        public String content_cn;

        private String pic_raw;

        private String pic_id;

        /**
         * Copies every text field and pic_id but drops pic_raw; toJsonStr relies on this to keep
         * base64 image data out of the JSON.
         */
        public NewsArticle(NewsArticle article) {
            title = article.title;
            content = article.content;
            title_cn = article.title_cn;
            content_cn = article.content_cn;
            pic_id = article.pic_id;
            pic_raw = null;
        }

        public String toJsonStr() {
            return new Gson().toJson(new NewsArticle(this));
        }

        public void savePicRawToFile(Context context) {
            // Named after pic_id rather than news_id; a null pic_id yields "null.png".
            String fileName = pic_id + FILEEXTENTION;
            if (!FileUtils.hasFileContent(context, fileName)) {
                if (pic_raw != null) {
                    FileUtils.writeBytes(context, Base64.decode(pic_raw, Base64.DEFAULT), fileName);
                    pic_raw = null;
                }
            }
        }

        public Bitmap getPicBitmap(Context context) {
            return FileUtils.readBitmap(context, pic_id + FILEEXTENTION);
        }

        @Override
        public String toString() {
            return "\ntitle:" + this.title
                    + "\ncontent:" + this.content
                    + "\ntitle_cn:" + this.title_cn
                    + "\ncontent_cn:" + this.content_cn;
        }

    }

    public class NewsAuthor {
        public String id;
        public String name;
        public String title;
        public String bio;
        public String name_cn;
        public String title_cn;
        public String bio_cn;

        private String icon_raw;

        /**
         * Like NewsArticle's copy constructor, this drops icon_raw, so toJsonStr emits no image
         * data.
         */
        public NewsAuthor(NewsAuthor author) {
            id = author.id;
            name = author.name;
            title = author.title;
            bio = author.bio;
            name_cn = author.name_cn;
            title_cn = author.title_cn;
            bio_cn = author.bio_cn;
            icon_raw = null;
        }

        public String toJsonStr() {
            return new Gson().toJson(new NewsAuthor(this));
        }

        /**
         * Writes id plus ".png" only once; an existing non-empty file leaves icon_raw untouched.
         */
        public void saveAuthorIconRawToFile(Context context) {
            if (!FileUtils.hasFileContent(context, id + FILEEXTENTION)) {
                if (icon_raw != null) {
                    FileUtils.writeBytes(context, Base64.decode(icon_raw, Base64.DEFAULT), id + FILEEXTENTION);
                    icon_raw = null;
                }
            }
        }

        public Bitmap getAuthorIconBitmap(Context context) {
            return FileUtils.readBitmap(context, id + FILEEXTENTION);
        }

        /**
         * Always returns three entries, in the order name, title, bio. In the Chinese version each
         * _cn value is used unless it is null or empty, so a name_cn of "" yields name.
         */
        public List<String> getInfos(boolean isChineseVersion) {
            List<String> result = new ArrayList<>();
            if (isChineseVersion) {
                if (name_cn == null || name_cn.length() <= 0) {
                    result.add(name);
                } else {
                    result.add(name_cn);
                }
                if (title_cn == null || title_cn.length() <= 0) {
                    result.add(title);
                } else {
                    result.add(title_cn);
                }
                if (bio_cn == null || bio_cn.length() <= 0) {
                    result.add(bio);
                } else {
                    result.add(bio_cn);
                }
            } else {
                result.add(name);
                result.add(title);
                result.add(bio);
            }
            return result;
        }

        @Override
        public String toString() {
            return "\nname:" + this.name + ", title:" + this.title
                    + "\nbio:" + this.bio
                    + "\nname_cn:" + this.name_cn + ", title_cn:" + this.title_cn
                    + "\nbio_cn:" + this.bio_cn;
        }

    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null)
            return false;
        else if (!(obj instanceof News))
            return false;
        else
            return this.news_id.equals(((News) obj).news_id);
    }

    @Override
    public String toString() {
        return "id:" + this.news_id
                + "\narticle:" + this.article.toString()
                + "\nauthor:" + this.author.toString()
                + "\nnews_link:" + this.news_link;
    }
}
