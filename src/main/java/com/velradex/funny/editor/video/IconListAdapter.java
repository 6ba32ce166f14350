/*
 * Backs an ExpandableListView in which every group has exactly one child, a four-column MyGridView
 * built afresh on each request. Group 0's grid shows gifItems through GifAdapter. Every other
 * group's grid shows the first array of resource ids that childMap holds under the group's name.
 * gifItems is filled by loadGifItems in the constructor and again after a download, and
 * notifyDataSetChanged then makes the list rebuild the grid. childMap must hold a non-empty list
 * for every group name, since both loading and drawing read from it.
 */
package com.velradex.funny.editor.video;

import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.velradex.funny.editor.video.model.GifItem;
import com.velradex.funny.editor.video.model.MyGridView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * The sticker picker's groups, each opening onto one grid of its icons. Group 0 holds the bundled
 * GIFs, the sets downloaded into .gifs/ and, last, the tile that opens the download screen; the
 * other groups are StickerAdapters that report their own group position.
 */
public class IconListAdapter extends BaseExpandableListAdapter {

    private final ListActivity activity;
    private final List<String> groupNames;
    private final HashMap<String, List<Integer[]>> childMap;
    /**
     * Rebuilt in place, so the same list object is kept across reloads.
     */
    private final ArrayList<GifItem> gifItems = new ArrayList<>();
    /**
     * The download tile, completed by onDownloadComplete when the download screen returns OK.
     */
    public GifItem pendingItem;

    public IconListAdapter(ListActivity activity, List<String> groupNames, HashMap<String, List<Integer[]>> childMap) {
        this.activity = activity;
        this.groupNames = groupNames;
        this.childMap = childMap;
        // One tile object for the adapter's life; every reload appends this same instance last.
        pendingItem = GifItem.downloadTile(android.R.drawable.stat_sys_download);
        loadGifItems();
    }

    /**
     * Reads the .gifs folder again so that newly downloaded sets appear in group 0.
     */
    public void onDownloadComplete() {
        loadGifItems();
        notifyDataSetChanged();
    }

    private void loadGifItems() {
        gifItems.clear();
        // Group 0's first id array lists the bundled GIF resources, which always come first.
        for (Integer resId : childMap.get(groupNames.get(0)).get(0)) {
            gifItems.add(GifItem.bundled(resId));
        }
        // A missing or unreadable folder makes listFiles return null, leaving only the bundled
        // GIFs and the download tile.
        File[] sets = new File(Environment.getExternalStorageDirectory() + "/Funny Photo Editor Video/.gifs").listFiles();
        if (sets != null) {
            // Sorting by path gives a stable order, since listFiles promises none.
            Arrays.sort(sets);
            for (File set : sets) {
                String[] files = set.list();
                // The download screen's own rule: a set counts once its folder holds more than one
                // file.
                if (files != null && files.length > 1) {
                    String id = set.getName();
                    ArrayList<String> frames = new ArrayList<>();
                    // Frames are counted up from id_0.png and the count stops at the first gap:
                    // with id_0, id_1 and id_3 present, only two are listed. A set with none gets
                    // an empty list, not null.
                    for (int n = 0; new File(set, id + "_" + n + ".png").exists(); n++) {
                        frames.add(new File(set, id + "_" + n + ".png").getAbsolutePath());
                    }
                    gifItems.add(GifItem.downloaded(new File(set, id + ".gif").getAbsolutePath(), frames));
                }
            }
        }
        gifItems.add(pendingItem);
    }

    @Override
    public int getGroupCount() {
        return groupNames.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Always one grid per group, whatever childMap holds for it.
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groupNames.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return childMap.get(groupNames.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        TextView title = convertView instanceof TextView ? (TextView) convertView : new TextView(activity);
        title.setText(groupNames.get(groupPosition));
        title.setTextSize(18);
        title.setPadding(64, 24, 24, 24);
        return title;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // convertView is ignored, so each call builds a new grid and adapter over the current
        // items.
        MyGridView grid = new MyGridView(activity);
        grid.setNumColumns(4);
        if (groupPosition == 0) {
            grid.setAdapter(new GifAdapter(activity, gifItems));
        } else {
            grid.setAdapter(new StickerAdapter(activity, childMap.get(groupNames.get(groupPosition)).get(childPosition), groupPosition));
        }
        return grid;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // The row holding the grid is not selectable, so taps are left to the grid's own cells.
        return false;
    }
}
