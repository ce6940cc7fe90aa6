/*
 * Shows a home-screen widget with today's six prayer times for one city, the next upcoming prayer
 * with a countdown, and buttons that open the app at a chosen page. onUpdate calls updateOne for
 * each widget. updateOne renders at once from the month JSON cached in SharedPreferences, then
 * starts a thread that calls fetchMonth and renders again when that returns data. loadCached and
 * fetchMonth share two preference keys, the month JSON and its year-month marker, and fetchMonth
 * writes both only after a valid response. render finds today's entry by its date string, so a
 * missing or stale cache falls back to placeholder text.
 */
package id.my.freedomsyndicate;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Widget layar utama: jadwal sholat harian Batam.
 *
 *  - Data jadwal diambil dari myQuran (api.myquran.com) — 1 panggilan
 *    per bulan per kota, di-cache di SharedPreferences.
 *  - Widget langsung dirender dari cache lokal, lalu data diperbarui di
 *    background thread dengan HttpURLConnection murni.
 *  - Render pakai RemoteViews (cuma TextView + klik).
 */
public class FsWidgetProvider extends AppWidgetProvider {

    // === Kota (defaultnya Batam) ===
    private static final String CITY_ID   = "0506";
    /**
     * CITY_NAME only appears in the widget title, while CITY_ID is inserted into the request path.
     */
    private static final String CITY_NAME = "Batam";
    /**
     * Prefix for the page paths that openApp puts into the fs_url extra.
     */
    static final String BASE      = "https://portal.example";

    // Cache sederhana: jadwal satu bulan + penanda bulannya.
    private static final String PREFS       = "fs_widget";
    /**
     * The month in this marker is not zero-padded, so March 2025 is stored as "2025-3". It only
     * ever matches a marker built the same way in fetchMonth.
     */
    private static final String KEY_MONTH_ID = "month_id"; // "YYYY-M"
    private static final String KEY_MONTH    = "month_json";

    /**
     * PRAYERS and KEYS are parallel and must stay in chronological order, because render takes the
     * first time later than now as the next prayer.
     */
    private static final String[] PRAYERS = {"Imsak","Subuh","Dzuhur","Ashar","Maghrib","Isya"};
    private static final String[] KEYS    = {"imsak","subuh","dzuhur","ashar","maghrib","isya"};

    @Override
    public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        // Each widget id gets its own render and its own background thread.
        for (int id : ids) updateOne(ctx, mgr, id);
    }

    private void updateOne(Context ctx, AppWidgetManager mgr, int widgetId) {
        // 1) Tampilkan cepat dari cache (kalau ada)
        JSONObject cached = loadCached(ctx);
        // A null cache still renders, giving fallback text and working click handlers.
        render(ctx, mgr, widgetId, cached);

        // 2) Update data di background (fetchMonth skip unduh kalau bulannya sama)
        new Thread(() -> {
            // The network call runs off the main thread. When the marker matches the current
            // month, fetchMonth returns the cache without downloading, so this second render
            // repeats the first.
            JSONObject fresh = fetchMonth(ctx);
            if (fresh != null) render(ctx, mgr, widgetId, fresh);
        }).start();
    }

    /**
     * Returns the cached month whatever its marker says, or null if it is absent or not valid
     * JSON.
     */
    private JSONObject loadCached(Context ctx) {
        try {
            SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String s = sp.getString(KEY_MONTH, null);
            return s == null ? null : new JSONObject(s);
        } catch (Exception e) { return null; }
    }

    /** Ambil jadwal satu bulan penuh dari myQuran; cache-kan, kalau sama bulannya skip unduh. */
    private JSONObject fetchMonth(Context ctx) {
        Calendar now = Calendar.getInstance();
        int year  = now.get(Calendar.YEAR);
        int month = now.get(Calendar.MONTH) + 1;
        String monthId = year + "-" + month;

        SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        try {
            // If the marker matches but the stored JSON fails to parse, the exception is swallowed
            // and a fresh download follows.
            if (monthId.equals(sp.getString(KEY_MONTH_ID, ""))) {
                String s = sp.getString(KEY_MONTH, null);
                if (s != null) return new JSONObject(s);
            }
        } catch (Exception ignored) {}

        HttpURLConnection conn = null;
        try {
            URL url = new URL(System.getProperty("fs.api", "https://api.myquran.com") + "/v2/sholat/jadwal/" + CITY_ID + "/" + year + "/" + month);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            conn.setRequestProperty("Accept", "application/json");
            // Any status other than 200 returns null and leaves the cache untouched.
            if (conn.getResponseCode() != 200) return null;

            BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            StringBuilder sb = new StringBuilder(); String ln;
            while ((ln = br.readLine()) != null) sb.append(ln);
            br.close();

            JSONObject root = new JSONObject(sb.toString());
            // Data is cached only if the top-level status is true and a data object with a jadwal
            // array exists.
            if (!root.optBoolean("status", false)) return null;
            JSONObject data = root.optJSONObject("data");
            if (data == null || !data.has("jadwal")) return null;

            // Both keys go through one editor, so the JSON and its marker change together. apply
            // persists them asynchronously.
            sp.edit()
              .putString(KEY_MONTH, data.toString())
              .putString(KEY_MONTH_ID, monthId)
              .apply();
            return data;
        } catch (Exception e) {
            // On any failure the caller skips the second render, and the widget keeps its
            // cache-based view.
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /* ===== Render RemoteViews =====================================================
       Klik diarahkan ke MainActivity lewat PendingIntent + extra URL.
       =============================================================================== */
    private void render(Context ctx, AppWidgetManager mgr, int widgetId, JSONObject data) {
        RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.fs_widget);

        String tanggal = "";
        // Null slots are shown as "--:--" further down.
        String[] times = new String[PRAYERS.length];
        String nextName = null, nextTime = null, nextMins = null;

        if (data != null) {
            try {
                JSONArray jadwal = data.getJSONArray("jadwal");
                Calendar now = Calendar.getInstance();
                // Zero-padded to match each entry's date field exactly, so 5 March 2025 becomes
                // "2025-03-05".
                String today = String.format(Locale.US, "%04d-%02d-%02d",
                        now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH));

                int idx = -1;
                for (int i = 0; i < jadwal.length(); i++) {
                    if (today.equals(jadwal.getJSONObject(i).optString("date"))) { idx = i; break; }
                }
                // With no entry for today, for example a cache from last month, everything stays
                // in its fallback state.
                if (idx >= 0) {
                    JSONObject t = jadwal.getJSONObject(idx);
                    tanggal = t.optString("tanggal", "");
                    for (int i = 0; i < PRAYERS.length; i++) times[i] = t.optString(KEYS[i], "--:--");

                    // Cari slot sholat berikutnya dari sekarang
                    int hourMin = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
                    // Example: at 13:10, hourMin is 790. With Dzuhur at 12:00 (720) and Ashar at
                    // 15:20 (920), Ashar is chosen with a difference of 130. The comparison is
                    // strict, so at the exact minute the following slot wins. Unparsable times
                    // give -1 and are never picked.
                    int foundIdx = -1;
                    for (int i = 0; i < PRAYERS.length; i++) {
                        int m = toMinutes(times[i]);
                        if (m > hourMin) { foundIdx = i; break; }
                    }
                    if (foundIdx >= 0) {
                        nextName = PRAYERS[foundIdx];
                        nextTime = times[foundIdx];
                        nextMins = fmtDiff(toMinutes(times[foundIdx]) - hourMin);
                    }

                    // Kalau semua jadwal hari ini sudah lewat → imsak besok
                    // Di hari terakhir bulan, jam imsak besok belum ada di cache bulan ini.
                    if (nextName == null) {
                        nextName = "Imsak besok";
                        nextTime = idx + 1 < jadwal.length() ? jadwal.getJSONObject(idx + 1).optString("imsak", "--:--") : "--:--";
                        nextMins = null;
                    }
                }
            } catch (Exception ignored) {}
        }

        v.setTextViewText(R.id.fs_w_date, tanggal.isEmpty()
                ? "Waktu Sholat • " + CITY_NAME
                : tanggal + " • " + CITY_NAME);

        if (nextName != null) {
            v.setTextViewText(R.id.fs_w_next, "Berikutnya: " + nextName + " " + nextTime);
            v.setTextViewText(R.id.fs_w_count, nextMins != null ? "dalam " + nextMins : "");
        } else {
            v.setTextViewText(R.id.fs_w_next, "Jadwal belum tersedia");
            v.setTextViewText(R.id.fs_w_count, "Ketuk untuk buka aplikasi");
        }

        // Same index order as PRAYERS and times.
        int[] pids = {R.id.fs_w_t0, R.id.fs_w_t1, R.id.fs_w_t2, R.id.fs_w_t3, R.id.fs_w_t4, R.id.fs_w_t5};
        for (int i = 0; i < PRAYERS.length; i++) {
            String jam = times[i] == null ? "--:--" : times[i];
            v.setTextViewText(pids[i], PRAYERS[i] + " " + jam);
        }

        // Klik root = buka beranda. Klik baris "berikutnya" = buka ibadah (jadwal penuh).
        // Tombol aksi cepat (quran/musik/film/tools) masing-masing deep-link ke sub-halaman.
        v.setOnClickPendingIntent(R.id.fs_w_root, openApp(ctx, null));
        // The next-prayer row and the Quran button share one URL, so they get the same request
        // code and the same PendingIntent.
        v.setOnClickPendingIntent(R.id.fs_w_next_row, openApp(ctx, BASE + "/ibadah.html"));
        v.setOnClickPendingIntent(R.id.fs_w_btn_quran, openApp(ctx, BASE + "/ibadah.html"));
        v.setOnClickPendingIntent(R.id.fs_w_btn_musik, openApp(ctx, BASE + "/hiburan.html#musik"));
        v.setOnClickPendingIntent(R.id.fs_w_btn_film, openApp(ctx, BASE + "/hiburan.html#movie"));
        v.setOnClickPendingIntent(R.id.fs_w_btn_tools, openApp(ctx, BASE + "/tools.html"));

        try { mgr.updateAppWidget(widgetId, v); } catch (Exception ignored) {}
    }

    private PendingIntent openApp(Context ctx, String url) {
        Intent i = new Intent(ctx, MainActivity.class);
        i.setAction(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_LAUNCHER);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (url != null) i.putExtra("fs_url", url);
        // Intents that differ only in extras count as the same PendingIntent. Distinct request
        // codes keep each button's fs_url from being replaced through FLAG_UPDATE_CURRENT. The
        // root, which has no URL, uses 1.
        int reqCode = (url == null) ? 1 : url.hashCode();
        // Android 12 and later require a mutability flag on PendingIntents.
        return PendingIntent.getActivity(ctx, reqCode, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private int toMinutes(String hm) {
        // Parses "HH:mm", so "04:35" gives 275. A missing colon or non-numeric part gives -1.
        try { String[] p = hm.split(":"); return Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1]); }
        catch (Exception e) { return -1; }
    }

    private String fmtDiff(int m) {
        // Example: 130 gives "2j 10m" and 45 gives "45 mnt". Minutes are not zero-padded, so 61
        // gives "1j 1m".
        if (m >= 60) return (m / 60) + "j " + (m % 60) + "m";
        return m + " mnt";
    }
}
