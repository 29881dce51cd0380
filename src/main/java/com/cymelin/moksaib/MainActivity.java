/*
 * Builds a launcher list at runtime. onCreate reads every activity the package declares, skips
 * itself, and fills two parallel lists: class names in screens and labels in the adapter. A tapped
 * row's position therefore picks the class name to start.
 */
package com.cymelin.moksaib;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/** The start: lists the screens that the manifest declares, by label, and opens the one tapped. */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    private final List<String> screens = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<String> titles = new ArrayList<>();
        try {
            ActivityInfo[] activities = getPackageManager()
                    .getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).activities;
            for (ActivityInfo activity : activities) {
                // Skipping this class keeps the list from offering to reopen itself.
                if (!activity.name.equals(getClass().getName())) {
                    screens.add(activity.name);
                    titles.add(activity.loadLabel(getPackageManager()).toString());
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A failed lookup of the app's own package is rethrown unchecked.
            throw new IllegalStateException(e);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // ActivityInfo gives a fully qualified name, which setClassName pairs with this app's
        // package.
        startActivity(new Intent().setClassName(this, screens.get(position)));
    }
}
