/*
 * Robolectric tests for the prayer-time home-screen widget. Each test places a widget through the
 * shadow AppWidgetManager and reads the texts it shows. The fs.api system property chooses where
 * the widget's background download goes. The month cache in the "fs_widget" preferences
 * (month_json plus its month_id marker) is either filled by the test beforehand or checked after
 * the download. The last test clicks each control and follows the started intent into
 * MainActivity's WebView.
 */
package id.my.freedomsyndicate;

import static java.util.Calendar.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.Set;

import myquran.MyQuranStub;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FsWidgetProviderTest {

    /**
     * PRAYERS, KEYS and TIMES are index-aligned: entry i gives the label, the JSON field and the
     * TextView of the same prayer. HomeScreen reuses PRAYERS and TIMES.
     */
    static final String[] PRAYERS = {"Imsak", "Subuh", "Dzuhur", "Ashar", "Maghrib", "Isya"};
    private static final String[] KEYS = {"imsak", "subuh", "dzuhur", "ashar", "maghrib", "isya"};
    static final int[] TIMES = {R.id.fs_w_t0, R.id.fs_w_t1, R.id.fs_w_t2, R.id.fs_w_t3, R.id.fs_w_t4, R.id.fs_w_t5};
    /**
     * The order matches the pages array in tapsOpenTheAppAtTheirPages, and HomeScreen reuses this
     * array.
     */
    static final int[] TAPS = {R.id.fs_w_root, R.id.fs_w_next_row, R.id.fs_w_btn_quran,
            R.id.fs_w_btn_musik, R.id.fs_w_btn_film, R.id.fs_w_btn_tools};

    /**
     * Used as tomorrow's schedule; index 0, "04:36", is the imsak that
     * afterIsyaShowsTomorrowsImsak expects.
     */
    private static final String[] SOME_DAY = {"04:36", "04:46", "12:00", "15:20", "18:05", "19:28"};
    private static MyQuranStub stub;
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager mgr = AppWidgetManager.getInstance(app);
    /**
     * The tests fill and inspect the widget's month cache through this preferences file.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("fs_widget", 0);

    @BeforeClass
    public static void startStub() throws Exception {
        stub = new MyQuranStub();
    }

    /**
     * Runs before every test, so a test that needs data must set fs.api again after this.
     */
    @Before
    public void closedApi() {
        // Tidak ada yang mendengar di port 1: unduhan gagal seketika.
        System.setProperty("fs.api", "http://127.0.0.1:1");
    }

    /** Places a widget as the launcher does and waits for its background fetch. */
    static View place(AppWidgetManager mgr) throws InterruptedException {
        // The thread set is taken before the widget is created, so only threads started by that
        // creation are joined. Daemon threads are skipped, and each join waits at most 10 seconds
        // before the view is read anyway.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        int id = shadowOf(mgr).createWidget(FsWidgetProvider.class, R.layout.fs_widget);
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(t) && !t.isDaemon()) t.join(10000);
        }
        return shadowOf(mgr).getViewFor(id);
    }

    static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    static WebView webView(Activity a) {
        // MainActivity's only content view is its WebView, so it is the first child of the content
        // frame.
        return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static String date(Calendar c) {
        // Calendar months count from zero, so the +1 turns index 2 into "03".
        return String.format(Locale.US, "%04d-%02d-%02d", c.get(YEAR), c.get(MONTH) + 1, c.get(DAY_OF_MONTH));
    }

    private static String monthId(Calendar c) {
        // The month number is not zero-padded, so March gives "-3";
        // fetchesCachesAndShowsTheMonthFromTheApi compares this against the stored month_id.
        return c.get(YEAR) + "-" + (c.get(MONTH) + 1);
    }

    private static String hm(int minutes) {
        // Negative minutes clamp to "00:00" near midnight; for example, 130 becomes "02:10".
        int m = Math.max(0, minutes);
        return String.format(Locale.US, "%02d:%02d", m / 60, m % 60);
    }

    private static JSONObject day(Calendar c, String... times) throws Exception {
        // The "Tgl " prefix makes the date line show that the widget displays the tanggal field,
        // not the date field.
        JSONObject d = new JSONObject().put("date", date(c)).put("tanggal", "Tgl " + date(c));
        for (int i = 0; i < 6; i++) d.put(KEYS[i], times[i]);
        return d;
    }

    /** Caches a month with its marker as fetchMonth does; returns the stored JSON. */
    private String cache(Calendar month, JSONObject... days) throws Exception {
        String json = new JSONObject().put("jadwal", new JSONArray(Arrays.asList(days))).toString();
        // commit() writes synchronously, so the cache exists before place() creates the widget.
        prefs.edit().putString("month_json", json)
                .putString("month_id", monthId(month)).commit();
        return json;
    }

    @Test
    public void showsTodayFromThisMonthsCacheWithNextPrayer() throws Exception {
        // The server is reachable here, so an unchanged cache at the end shows that a matching
        // month_id stops a new download.
        System.setProperty("fs.api", stub.baseUrl());
        Calendar now = Calendar.getInstance(), tomorrow = (Calendar) now.clone();
        tomorrow.add(DAY_OF_MONTH, 1);
        int m = now.get(HOUR_OF_DAY) * 60 + now.get(MINUTE);
        // The first three times have already passed, so Ashar at m+130 is the next prayer; 130
        // minutes reads as "2j 10m".
        String[] t = {hm(m - 3), hm(m - 2), hm(m - 1), hm(m + 130), hm(m + 200), hm(m + 300)};
        String json = cache(now, day(now, t), day(tomorrow, SOME_DAY));

        View w = place(mgr);
        assertEquals("Tgl " + date(now) + " • Batam", text(w, R.id.fs_w_date));
        for (int i = 0; i < 6; i++) assertEquals(PRAYERS[i] + " " + t[i], text(w, TIMES[i]));
        assertEquals("Berikutnya: Ashar " + t[3], text(w, R.id.fs_w_next));
        // 2j 9m bila menit berganti di tengah tes
        assertTrue(text(w, R.id.fs_w_count).matches("dalam 2j (10|9)m"));
        // Penanda bulan ini sudah ada: tidak diunduh ulang
        assertEquals(json, prefs.getString("month_json", null));
    }

    @Test
    public void afterIsyaShowsTomorrowsImsak() throws Exception {
        Calendar now = Calendar.getInstance(), tomorrow = (Calendar) now.clone();
        tomorrow.add(DAY_OF_MONTH, 1);
        String[] passed = new String[6];
        // With every time set to "00:00", all of today's prayers count as passed.
        Arrays.fill(passed, "00:00");
        cache(now, day(now, passed), day(tomorrow, SOME_DAY));

        View w = place(mgr);
        assertEquals("Berikutnya: Imsak besok 04:36", text(w, R.id.fs_w_next));
        assertEquals("", text(w, R.id.fs_w_count));

        // Hari terakhir bulan: besok belum ada di cache
        cache(now, day(now, passed));
        // Only today is cached now, so tomorrow's imsak shows as "--:--".
        assertEquals("Berikutnya: Imsak besok --:--", text(place(mgr), R.id.fs_w_next));
    }

    private static void assertFallback(View w) {
        assertEquals("Waktu Sholat • Batam", text(w, R.id.fs_w_date));
        assertEquals("Jadwal belum tersedia", text(w, R.id.fs_w_next));
        assertEquals("Ketuk untuk buka aplikasi", text(w, R.id.fs_w_count));
        for (int i = 0; i < 6; i++) assertEquals(PRAYERS[i] + " --:--", text(w, TIMES[i]));
    }

    @Test
    public void fallsBackWithoutTodaysEntryAndKeepsCacheOnNon200() throws Exception {
        // Nothing is cached and the download fails at once, so the fallback texts appear.
        assertFallback(place(mgr));

        Calendar last = Calendar.getInstance();
        // A marker from last month makes the cache stale, so a download is tried. The 404 must
        // leave both keys unchanged, and today has no entry in last month's data.
        last.add(MONTH, -1);
        String json = cache(last, day(last, SOME_DAY));
        System.setProperty("fs.api", stub.baseUrl() + "/tidak-ada"); // 404
        assertFallback(place(mgr));
        assertEquals(json, prefs.getString("month_json", null));
        assertEquals(monthId(last), prefs.getString("month_id", null));
    }

    @Test
    public void fetchesCachesAndShowsTheMonthFromTheApi() throws Exception {
        System.setProperty("fs.api", stub.baseUrl());
        View w = place(mgr);

        Calendar now = Calendar.getInstance();
        assertEquals(monthId(now), prefs.getString("month_id", null));
        // Day d sits at index d-1, which relies on the server listing the days in order from day
        // 1.
        JSONObject today = new JSONObject(prefs.getString("month_json", null))
                .getJSONArray("jadwal").getJSONObject(now.get(DAY_OF_MONTH) - 1);
        assertEquals(date(now), today.getString("date"));
        assertEquals(today.getString("tanggal") + " • Batam", text(w, R.id.fs_w_date));
        for (int i = 0; i < 6; i++) assertEquals(PRAYERS[i] + " " + today.getString(KEYS[i]), text(w, TIMES[i]));
    }

    @Test
    public void tapsOpenTheAppAtTheirPages() throws Exception {
        View w = place(mgr);
        // null means the root tap sends no fs_url extra, so MainActivity loads the base URL
        // followed by "/".
        String[] pages = {null, "/ibadah.html", "/ibadah.html", "/hiburan.html#musik",
                "/hiburan.html#movie", "/tools.html"};
        for (int i = 0; i < TAPS.length; i++) {
            w.findViewById(TAPS[i]).performClick();
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
            String url = pages[i] == null ? null : "https://portal.example" + pages[i];
            assertEquals(url, started.getStringExtra("fs_url"));

            // The activity is built from the started intent, so its extra decides what the WebView
            // loads.
            Activity a = Robolectric.buildActivity(MainActivity.class, started).create().get();
            assertEquals(url == null ? "https://portal.example/" : url, shadowOf(webView(a)).getLastLoadedUrl());
        }
    }
}
