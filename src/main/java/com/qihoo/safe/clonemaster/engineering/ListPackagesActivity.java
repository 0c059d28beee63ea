/*
 * Engineering screen listing each package that ContextHolder reports as installed, one row per
 * package with its version name and code, sorted as strings and shown in a plain ListView.
 */
package com.qihoo.safe.clonemaster.engineering;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.parallelspace.doubleaccount.clonemasterpro.R;
import com.qihoo.safe.clonemaster.core.runtime.ContextHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Engineering mode: lists the packages of the clones with their versions.
 */
public class ListPackagesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_packages);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        List<String> rows = new ArrayList<>();
        List<PackageInfo> packages = ContextHolder.getInstance().getInstalledPackages(0);
        // A null list is treated as empty, so the screen shows no rows instead of failing.
        if (packages != null) {
            for (PackageInfo info : packages) {
                rows.add(info.packageName + " (" + info.versionName + ", " + info.versionCode + ")");
            }
        }
        // Sorts on the whole row text, which begins with the package name, so rows end up in
        // package-name order.
        Collections.sort(rows);
        ((ListView) findViewById(R.id.list)).setAdapter(
                new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
    }
}
