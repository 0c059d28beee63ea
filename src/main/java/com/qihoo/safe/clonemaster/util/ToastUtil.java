/*
 * Shows a toast with a custom layout, puts the message in the layout's text view and places the
 * toast at the top of the screen.
 */
package com.qihoo.safe.clonemaster.util;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.parallelspace.doubleaccount.clonemasterpro.R;

public class ToastUtil {
    public static void showToast(Context context, String message) {

        // Using the application context means the toast holds no Activity, so it can outlive the
        // caller's screen.
        View layout = View.inflate(context.getApplicationContext(), R.layout.layout_toast, null);
        TextView text = (TextView) layout.findViewById(com.facebook.ads.R.id.text);
        text.setText(message);

        // No duration is set, so the toast keeps its default.
        Toast toast = new Toast(context.getApplicationContext());
        toast.setView(layout);
        toast.setGravity(Gravity.TOP, 0, 0);
        toast.show();
    }
}
