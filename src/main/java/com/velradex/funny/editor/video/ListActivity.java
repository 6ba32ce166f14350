/*
 * Presents the app's drawable icons in an expandable list with one group per category, and the
 * animated GIFs group opens expanded. initData builds the group names and a map from each name to
 * a one-element list holding that category's drawable array, and IconListAdapter receives both.
 * The activity also relays results. A successful return from a started activity completes the
 * adapter's pending download. The storage permission answer either opens DownloadActivity or,
 * after a denial, shows a message or hands off to BackgroundHolder's settings helper, depending on
 * currentTab.
 */
package com.velradex.funny.editor.video;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.velradex.funny.editor.video.activity.DownloadActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ListActivity extends Activity {

    /**
     * Drawable ids per category, placed whole into that group's child list in this order.
     */
    public static final Integer[] headIcons =
    {R.drawable.head_1, R.drawable.head_2, R.drawable.head_3};
    public static final Integer[] eyeIcons = {R.drawable.eye_1, R.drawable.eye_2,
            R.drawable.eye_3, R.drawable.eye_4,
            R.drawable.eye_5};
    public static final Integer[] hairIcons = {R.drawable.hair_1, R.drawable.hair_2,
            R.drawable.hair_3, R.drawable.hair_4,
            R.drawable.hair_5, R.drawable.hair_6,
            R.drawable.hair_7};
    public static final Integer[] lipIcons = {R.drawable.lips_1, R.drawable.lips_2,
            R.drawable.lips_3, R.drawable.lips_4,
            R.drawable.lips_5, R.drawable.lips_6};
    public static final Integer[] earIcons = {R.drawable.ear_1, R.drawable.ear_2,
            R.drawable.ear_3, R.drawable.ear_4,
            R.drawable.ear_5};
    public static final Integer[] maskIcons = {R.drawable.mask_1, R.drawable.mask_2,
            R.drawable.mask_3, R.drawable.mask_4};
    public static final Integer[] specsIcons = {R.drawable.specs_1, R.drawable.specs_2,
            R.drawable.specs_3, R.drawable.specs_4,
            R.drawable.specs_5, R.drawable.specs_6};
    public static final Integer[] capIcons = {R.drawable.caps_1, R.drawable.caps_2,
            R.drawable.caps_3, R.drawable.caps_4,
            R.drawable.caps_5};
    public static final Integer[] noseIcons =
    {R.drawable.nose_1, R.drawable.nose_2, R.drawable.nose_3,
            R.drawable.nose_4};
    /**
     * Static, so it is shared by all instances. onCreate resets it to 0, and the permission
     * handler reads it to choose which settings request code to pass on.
     */
    public static int currentTab = 0;
    private List<String> groupNames;
    private HashMap<String, List<Integer[]>> childMap;
    private IconListAdapter adapter;
    /**
     * The only category array that is private and per-instance; it makes up the first group.
     */
    private Integer[] gifIcons = {R.drawable.gif_1, R.drawable.gif_2,
            R.drawable.gif_3, R.drawable.gif_4,
            R.drawable.gif_5, R.drawable.gif_6,
            R.drawable.gif_7, R.drawable.gif_8,
            R.drawable.gif_9, R.drawable.gif_10,
            R.drawable.gif_11, R.drawable.gif_12,
            R.drawable.gif_13, R.drawable.gif_14,
            R.drawable.gif_15, R.drawable.gif_16,
            R.drawable.gif_17, R.drawable.gif_18
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        // Reset on each creation, so a value left by an earlier instance does not carry over.
        ListActivity.currentTab = 0;
        ExpandableListView expandableListView = (ExpandableListView) findViewById(R.id.expandablelistview);
        initData();
        adapter = new IconListAdapter(this, groupNames, childMap);
        expandableListView.setAdapter(adapter);
        expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            public boolean onGroupClick(ExpandableListView parent, View v,
                                        int groupPosition, long id) {
                // Returning false leaves the list's default handling in place, so tapping a header
                // still expands or collapses it.
                return false;
            }
        });
        expandableListView.expandGroup(0);
    }


    /**
     * The order of groupNames is the display order. childMap keys come from groupNames by index,
     * so the i-th put must match the i-th name, and two equal names would let the later put
     * replace the earlier list.
     */
    private void initData() {
        groupNames = new ArrayList<String>();
        childMap = new HashMap<String, List<Integer[]>>();
        groupNames.add("Animated GIFs");
        groupNames.add("Heads");
        groupNames.add("Eyes");
        groupNames.add("Hair");
        groupNames.add("Lips");
        groupNames.add("Ears");
        groupNames.add("Masks");
        groupNames.add("Spects");
        groupNames.add("Caps");
        groupNames.add("Noses");
        // Each group's child list holds a single element, the whole icon array, rather than one
        // entry per icon.
        List<Integer[]> childList = new ArrayList<Integer[]>();
        childList.add(gifIcons);
        List<Integer[]> children2 = new ArrayList<Integer[]>();
        children2.add(headIcons);
        List<Integer[]> children3 = new ArrayList<Integer[]>();
        children3.add(eyeIcons);
        List<Integer[]> children4 = new ArrayList<Integer[]>();
        children4.add(hairIcons);
        List<Integer[]> children5 = new ArrayList<Integer[]>();
        children5.add(lipIcons);
        List<Integer[]> children6 = new ArrayList<Integer[]>();
        children6.add(earIcons);
        List<Integer[]> children7 = new ArrayList<Integer[]>();
        children7.add(maskIcons);
        List<Integer[]> children8 = new ArrayList<Integer[]>();
        children8.add(specsIcons);
        List<Integer[]> children9 = new ArrayList<Integer[]>();
        children9.add(capIcons);
        List<Integer[]> children10 = new ArrayList<Integer[]>();
        children10.add(noseIcons);

        childMap.put(groupNames.get(0), childList);
        childMap.put(groupNames.get(1), children2);
        childMap.put(groupNames.get(2), children3);
        childMap.put(groupNames.get(3), children4);
        childMap.put(groupNames.get(4), children5);
        childMap.put(groupNames.get(5), children6);
        childMap.put(groupNames.get(6), children7);
        childMap.put(groupNames.get(7), children8);
        childMap.put(groupNames.get(8), children9);
        childMap.put(groupNames.get(9), children10);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        System.gc();
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any RESULT_OK, whatever its request code, completes the adapter's pending item if there
        // is one.
        if (resultCode == RESULT_OK) {
            if (adapter.pendingItem != null) {
                adapter.onDownloadComplete();
            }
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        // Only request code 0 is handled here; any other goes to the default handling.
        if (requestCode == 0) {

            // Both storage permissions must be granted to open the download screen, whose result
            // returns with code 453. One granted and one denied matches neither branch, so nothing
            // happens.
            if (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && grantResults[1] == PackageManager.PERMISSION_GRANTED) {

                startActivityForResult(new Intent(this,
                        DownloadActivity.class), 453);

            } else if (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_DENIED
                    && grantResults[1] == PackageManager.PERMISSION_DENIED) {

                // A rationale is offered while the system may still ask again, and in that case
                // the user is only told to allow storage access. Otherwise the request was refused
                // for good, and only the settings screen can grant it.
                boolean showRationale = false;

                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    showRationale = true;
                } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    showRationale = true;
                }

                if (showRationale) {

                    Toast.makeText(this, "Sorry.. Temparary Images cannot be stored, " +
                            "please allow storage permission in app settings, to see images", Toast.LENGTH_LONG).show();

                } else {

                    // Tabs other than 0 and 1 open nothing.
                    if (currentTab == 1) {

                        BackgroundHolder.openPermissionSettings(this, BackgroundHolder.secondTabRequest);

                    } else if (currentTab == 0) {

                        BackgroundHolder.openPermissionSettings(this, BackgroundHolder.firstTabRequest);

                    }
                }

            }

        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }
}
