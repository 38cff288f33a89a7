// Part of the server stand-in for the app's backend, which can't be had: the mission schedule, prizes, news and the newest app and firmware it serves.
package stub.server;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * What the server offers to everyone: the mission schedule, the prize list, the news, the newest
 * app and firmware with their files, and the extra-task requirements. It is seeded at start.
 */
final class Catalogue {
    /** Number of dates in mission_date: period 0 is before the start, 1..18 are missions. */
    static final int PERIOD_COUNT = 20;
    static final int LAST_MISSION = PERIOD_COUNT - 2;
    static final int DAY = 24 * 60 * 60;

    // ---- mission schedule (end date of each period, at local midnight, as the app reads it)
    LocalDate firstDate;
    int periodDays = 7;
    final ZoneId zone = ZoneId.systemDefault();

    // ---- extra task after the last period (ECG hours, band hours, questionnaires; the app reads hours)
    final int extraEcgReq = 8;
    final int extraBandReq = 24;
    final int extraQuestReq = 1;

    static final class Prize {
        final String iconId;
        final String name;
        final boolean physical;
        final int weight;
        final int iconVer;
        final byte[] icon;
        int stock;

        Prize(String iconId, String name, boolean physical, int weight, int stock, int iconVer, Color color) {
            this.iconId = iconId;
            this.name = name;
            this.physical = physical;
            this.weight = weight;
            this.stock = stock;
            this.iconVer = iconVer;
            this.icon = png(color, name.substring(0, 1));
        }
    }

    final List<Prize> prizes = new ArrayList<Prize>();
    /** Weight of drawing nothing, against the prize weights. */
    final int blankWeight = 40;
    Random lotteryRandom = new Random(42);

    static final class NewsItem {
        final int id;
        final String date;
        final String title, content, titleCn, contentCn;
        final String authorId, authorName, authorTitle, authorBio;
        final byte[] thumbnail, picture, authorIcon;

        NewsItem(int id, String date, String title, String content, String titleCn, String contentCn,
                 String authorId, String authorName, String authorTitle, String authorBio) {
            this.id = id;
            this.date = date;
            this.title = title;
            this.content = content;
            this.titleCn = titleCn;
            this.contentCn = contentCn;
            this.authorId = authorId;
            this.authorName = authorName;
            this.authorTitle = authorTitle;
            this.authorBio = authorBio;
            this.thumbnail = png(new Color(0x4a90d9), "N");
            this.picture = png(new Color(0x7ed321), "P");
            this.authorIcon = png(new Color(0xf5a623), authorName.substring(0, 1));
        }
    }

    final List<NewsItem> news = new ArrayList<NewsItem>();

    // ---- newest app and firmware, with the files served under /files/
    int appVersion;
    String appName;
    String appDesc;
    int firmwareVersion;
    final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();

    Catalogue(long now) {
        LocalDate today = Instant.ofEpochSecond(now).atZone(zone).toLocalDate();
        // The programme started 8 days ago: mission 1 has ended, mission 2 is running, and the
        // prize draw for mission 1 is open (it opens one day after a mission ends).
        firstDate = today.minusDays(8);

        prizes.add(new Prize("red_envelope_01", "Red envelope 5 CNY", false, 30, 1000, 1, new Color(0xd0021b)));
        prizes.add(new Prize("red_envelope_02", "Red envelope 10 CNY", false, 15, 500, 1, new Color(0xbd10e0)));
        prizes.add(new Prize("gift_strap", "Spare band strap", true, 10, 50, 1, new Color(0x50e3c2)));
        prizes.add(new Prize("gift_bottle", "Water bottle", true, 5, 20, 2, new Color(0x9013fe)));

        DateTimeFormatter f = DateTimeFormatter.ISO_LOCAL_DATE;
        addNews(today.minusDays(10).format(f), "Welcome to the study",
                "Thank you for joining. Wear the patch at night and the band by day.",
                "欢迎加入研究", "感谢您的参与。晚上佩戴贴片，白天佩戴手环。");
        addNews(today.minusDays(5).format(f), "How the relax index works",
                "Your heart rhythm over five-minute windows tells how rested you are.",
                "放松指数如何计算", "以五分钟为单位的心律反映您的放松程度。");
        addNews(today.minusDays(1).format(f), "Mission 1 results are in",
                "See the lab page for how everyone did in the first mission.",
                "任务一结果出炉", "在实验室页面查看大家在第一个任务中的表现。");

        setApp(1, "Tcm", "First release.");
        setFirmware(1);
    }

    // ---- schedule -------------------------------------------------------------------------

    String[] missionDates() {
        String[] out = new String[PERIOD_COUNT];
        for (int i = 0; i < PERIOD_COUNT; i++) {
            out[i] = firstDate.plusDays((long) i * periodDays).format(DateTimeFormatter.ISO_LOCAL_DATE);
        }
        return out;
    }

    /** End of period i (epoch seconds, local midnight). */
    long boundary(int i) {
        return firstDate.plusDays((long) i * periodDays).atStartOfDay(zone).toEpochSecond();
    }

    /** The period the time falls in, as the app computes it: PERIOD_COUNT after the end. */
    int periodAt(long time) {
        for (int i = 0; i < PERIOD_COUNT; i++) {
            if (boundary(i) > time) return i;
        }
        return PERIOD_COUNT;
    }

    /** The draw window of mission p: from one day after it ends to the end of the next one. */
    long[] window(int p) {
        if (p < 1 || p > LAST_MISSION) return new long[]{Long.MAX_VALUE, 0};
        return new long[]{boundary(p) + DAY, boundary(p + 1)};
    }

    // ---- prizes ---------------------------------------------------------------------------

    int iconVersion() {
        int v = 0;
        for (Prize p : prizes) v = Math.max(v, p.iconVer);
        return v;
    }

    /** One draw: a prize index, or -1 for nothing. Prizes out of stock cannot come up. */
    int drawOne() {
        int total = blankWeight;
        for (Prize p : prizes) if (p.stock > 0) total += p.weight;
        int r = lotteryRandom.nextInt(total);
        for (int i = 0; i < prizes.size(); i++) {
            Prize p = prizes.get(i);
            if (p.stock <= 0) continue;
            if (r < p.weight) {
                p.stock--;
                return i;
            }
            r -= p.weight;
        }
        return -1;
    }

    // ---- news -----------------------------------------------------------------------------

    NewsItem addNews(String date, String title, String content, String titleCn, String contentCn) {
        int id = news.size() + 1;
        NewsItem n = new NewsItem(id, date, title, content, titleCn, contentCn,
                "author_" + (id % 2 + 1), id % 2 == 0 ? "Dr. Lin" : "Dr. Wang",
                "Research lead", "Sleep and stress researcher.");
        news.add(n);
        return n;
    }

    NewsItem newsById(int id) {
        for (NewsItem n : news) if (n.id == id) return n;
        return null;
    }

    // ---- app and firmware -----------------------------------------------------------------

    void setApp(int version, String name, String desc) {
        appVersion = version;
        appName = name;
        appDesc = desc;
        files.put(appFile(), zip("version.txt", ("app " + name + " " + version + "\n").getBytes(StandardCharsets.UTF_8)));
    }

    String appFile() {
        return appName + "-" + appVersion + ".apk";
    }

    void setFirmware(int version) {
        firmwareVersion = version;
        byte[] image = new byte[1024];
        for (int i = 0; i < image.length; i++) image[i] = (byte) (i * 31 + version);
        files.put(firmwareFile(), zip("manifest.json",
                ("{\"manifest\":{\"application\":{\"bin_file\":\"app.bin\",\"dat_file\":\"app.dat\"}},\"version\":"
                        + version + "}").getBytes(StandardCharsets.UTF_8),
                "app.bin", image,
                "app.dat", initPacket(image, version)));
    }

    /** The init packet the band's bootloader checks the image against: size, CRC-32, version (LE). */
    private static byte[] initPacket(byte[] image, int version) {
        CRC32 crc = new CRC32();
        crc.update(image);
        return ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(image.length).putInt((int) crc.getValue()).putInt(version).array();
    }

    String firmwareFile() {
        return "fw-" + firmwareVersion + ".zip";
    }

    // ---- byte helpers ---------------------------------------------------------------------

    /** A zip of (name, bytes) pairs. */
    static byte[] zip(Object... entries) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ZipOutputStream z = new ZipOutputStream(out);
            for (int i = 0; i < entries.length; i += 2) {
                z.putNextEntry(new ZipEntry((String) entries[i]));
                z.write((byte[]) entries[i + 1]);
                z.closeEntry();
            }
            z.close();
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A 32×32 PNG: a coloured square with a white dot whose size depends on the letter. */
    static byte[] png(Color color, String letter) {
        try {
            BufferedImage img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            g.setColor(color);
            g.fillRect(0, 0, 32, 32);
            g.setColor(Color.WHITE);
            int d = 6 + Math.abs(letter.hashCode()) % 16;
            g.fillOval(16 - d / 2, 16 - d / 2, d, d);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
