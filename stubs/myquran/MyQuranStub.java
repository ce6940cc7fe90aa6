/*
 * Stand-in for the myQuran API, not the real service: a small HTTP server on loopback that
 * serves only what FsWidgetProvider.fetchMonth calls, GET /v2/sholat/jadwal/{cityId}/{year}/{month}.
 * The month's times are computed with the adhan library (Singapore method, Fajr 20°, Isha 18°,
 * as used in Indonesia) and given in Asia/Jakarta time; imsak is subuh less 10 minutes.
 * Any other city or path answers 404.
 */
package myquran;

import com.batoulapps.adhan.CalculationMethod;
import com.batoulapps.adhan.CalculationParameters;
import com.batoulapps.adhan.Coordinates;
import com.batoulapps.adhan.PrayerTimes;
import com.batoulapps.adhan.data.DateComponents;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MyQuranStub {

    // Kota yang dikenal: id myQuran → koordinat
    private static final Map<String, Coordinates> CITIES = Map.of("0506", new Coordinates(1.13, 104.05));
    private static final Pattern PATH = Pattern.compile("/v2/sholat/jadwal/(\\d+)/(\\d{4})/(1[0-2]|[1-9])");
    private static final CalculationParameters PARAMS = CalculationMethod.SINGAPORE.getParameters();
    private static final DateTimeFormatter HM =
            DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.of("Asia/Jakarta"));
    private static final DateTimeFormatter TANGGAL =
            DateTimeFormatter.ofPattern("EEEE, dd/MM/yyyy", new Locale("id"));

    private final HttpServer server;

    /** Starts on a free loopback port. */
    public MyQuranStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The value for the fs.api setting. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange ex) throws IOException {
        Matcher m = PATH.matcher(ex.getRequestURI().getPath());
        byte[] body = {};
        if ("GET".equals(ex.getRequestMethod()) && m.matches() && CITIES.containsKey(m.group(1))) {
            body = month(CITIES.get(m.group(1)), YearMonth.of(Integer.parseInt(m.group(2)),
                    Integer.parseInt(m.group(3)))).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
        }
        ex.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private static String month(Coordinates city, YearMonth ym) {
        StringBuilder sb = new StringBuilder("{\"status\":true,\"data\":{\"jadwal\":[");
        for (int d = 1; d <= ym.lengthOfMonth(); d++) {
            LocalDate day = ym.atDay(d);
            PrayerTimes pt = new PrayerTimes(city,
                    new DateComponents(day.getYear(), day.getMonthValue(), d), PARAMS);
            sb.append(d > 1 ? "," : "").append(String.format(
                    "{\"date\":\"%s\",\"tanggal\":\"%s\",\"imsak\":\"%s\",\"subuh\":\"%s\","
                    + "\"dzuhur\":\"%s\",\"ashar\":\"%s\",\"maghrib\":\"%s\",\"isya\":\"%s\"}",
                    day, TANGGAL.format(day), hm(pt.fajr, -10), hm(pt.fajr, 0), hm(pt.dhuhr, 0),
                    hm(pt.asr, 0), hm(pt.maghrib, 0), hm(pt.isha, 0)));
        }
        return sb.append("]}}").toString();
    }

    private static String hm(Date t, int plusMinutes) {
        return HM.format(t.toInstant().plusSeconds(60L * plusMinutes));
    }
}
