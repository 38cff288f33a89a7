// Part of the server stand-in for the app's backend, which can't be had: the HTML pages the app's web screens show (terms, privacy, support, news) and the files it keeps.
package stub.server;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;

/**
 * The plain web pages the app opens in its WebViews (support, about, terms, privacy, research,
 * news), and the files the server keeps (app and firmware) under /files/. Each page carries the
 * <meta name="update-time"> tag that the app's UpdateTimeTask looks for.
 */
final class WebPages {
    private final StubServer s;
    private final LocalDate updated;

    WebPages(StubServer s) {
        this.s = s;
        this.updated = Instant.ofEpochSecond(s.now()).atZone(s.catalogue.zone).toLocalDate();
        s.page("/privacy.html", r -> html("Privacy policy",
                "<p>Your measurements are used for this study only and are kept on the study server.</p>"
                        + "<p>You can ask for your data to be deleted at any time.</p>"));
        s.page("/support.html", r -> html("Support",
                "<p>Problems with the patch, the band or the app? Write to the study team.</p>"
                        + "<p>Registered participants: " + s.accounts.byId.size() + "</p>"));
        s.page("/tcm.html", r -> html("About the study",
                "<p>The study follows sleep, stress and heart rhythm over " + Catalogue.LAST_MISSION
                        + " missions of " + s.catalogue.periodDays + " days.</p>"));
        s.page("/terms.html", r -> html("Terms of use",
                "<p>By using the app you agree to take part in the study as set out in the consent form.</p>"));
        s.page("/xresearch.html", r -> html("Research",
                "<p>Mission " + Math.min(s.catalogue.periodAt(s.now()), Catalogue.LAST_MISSION) + " of "
                        + Catalogue.LAST_MISSION + " is running.</p>"));
        s.page("/news.html", this::news);
        s.page("/files/", this::file);
    }

    private Object news(Req r) {
        String id = r.queryParam("id");
        if (id != null) {
            Catalogue.NewsItem n;
            try {
                n = s.catalogue.newsById(Integer.parseInt(id));
            } catch (NumberFormatException e) {
                n = null;
            }
            if (n == null) return StubServer.Reply.text(404, "no such news");
            return html(n.title, "<p><i>" + esc(n.date) + " — " + esc(n.authorName) + "</i></p><p>" + esc(n.content) + "</p>");
        }
        StringBuilder list = new StringBuilder("<ul>");
        for (Catalogue.NewsItem n : s.catalogue.news) {
            list.append("<li><a href=\"/news.html?id=").append(n.id).append("\">").append(esc(n.title))
                    .append("</a> (").append(esc(n.date)).append(")</li>");
        }
        return html("News", list.append("</ul>").toString());
    }

    private Object file(Req r) {
        String name = r.path.substring("/files/".length());
        byte[] bytes = s.catalogue.files.get(name);
        if (bytes == null) return StubServer.Reply.text(404, "no such file");
        String type = name.endsWith(".apk") ? "application/vnd.android.package-archive"
                : name.endsWith(".zip") ? "application/zip" : "application/octet-stream";
        return new StubServer.Reply(200, type, bytes);
    }

    private StubServer.Reply html(String title, String body) {
        String page = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
                + "<meta name=\"update-time\" content=\"" + updated + "\">"
                + "<title>" + esc(title) + "</title></head>\n<body><h1>" + esc(title) + "</h1>\n" + body
                + "\n</body></html>\n";
        return new StubServer.Reply(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private static String esc(String t) {
        return t.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
