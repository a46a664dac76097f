package com.selrotra.client;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Oyun etkinligi. Oyun motoru (yerel kod) bu projenin parcasi degildir:
 * yerinde, duz bir zemin uzerinde uygulamanin adini gosteren yer tutucu
 * bir gorunum vardir. Oyun acik kaldikca KeepAliveService calisir.
 */
public class Sancak2Activity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TextView v = new TextView(this);
        v.setText(R.string.app_name);
        v.setTextColor(Color.WHITE);
        v.setBackgroundColor(0xFF1B5E20);
        v.setGravity(Gravity.CENTER);
        setContentView(v);

        KeepAliveService.start(this);
    }

    @Override
    protected void onDestroy() {
        // Yapilandirma degisikliginde servis surer; yalnizca oyundan cikista durur.
        if (isFinishing()) KeepAliveService.stop(this);
        super.onDestroy();
    }
}
