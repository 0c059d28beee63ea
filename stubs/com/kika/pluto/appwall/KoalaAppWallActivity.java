// Stand-in for the ad service's app-wall screen com.kika.pluto.appwall.KoalaAppWallActivity (ad service, not rebuilt): a plain screen with a close button.
package com.kika.pluto.appwall;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class KoalaAppWallActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Button close = new Button(this);
        close.setText("Close");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        setContentView(close);
    }
}
