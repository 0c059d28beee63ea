/*
 * Binds the section header holder's title as a TextView and its toggle as a SwitchCompat, after
 * the parent binding has set content. The title id is read from the imported ads library R class,
 * the toggle id from the app's own R class, and either view missing raises an exception.
 */
package com.qihoo.safe.clonemaster.launcher;

import android.support.annotation.UiThread;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.TextView;

import butterknife.internal.Utils;

import com.facebook.ads.R;

public class LauncherGridAdapter$LauncherGridSectionHolder_ViewBinding<T extends LauncherGridAdapter.LauncherGridSectionHolder> extends LauncherGridAdapter$LauncherGridViewHolder_ViewBinding<T> {
  @UiThread
  public LauncherGridAdapter$LauncherGridSectionHolder_ViewBinding(T target, View source) {
    super(target, source);

    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
    target.toggle = Utils.findRequiredViewAsType(source, com.parallelspace.doubleaccount.clonemasterpro.R.id.toggle,
        "field 'toggle'", SwitchCompat.class);
  }
}
