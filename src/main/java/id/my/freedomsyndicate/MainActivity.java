package id.my.freedomsyndicate;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/** Aplikasi: portal dalam WebView, dibuka di halaman dari extra "fs_url" atau di beranda. */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        WebView web = new WebView(this);
        setContentView(web);
        String url = getIntent().getStringExtra("fs_url");
        web.loadUrl(url != null ? url : FsWidgetProvider.BASE + "/");
    }
}
