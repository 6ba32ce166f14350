/*
 * Each tab builds a vertical root holding a three-column grid. The grid's adapter reads the list
 * the subclass passes in, a static list each subclass owns, so the images outlive the fragment's
 * view. load fetches an address on an AsyncTask's worker thread. Then, on the main thread, it
 * clears that list, fills it from the JSON array of addresses and notifies the adapter. A tab with
 * a list address loads it in onCreateView; one without waits for its subclass to call load. A tap
 * starts MainActivity with the tab's isfrom code and the tapped position.
 */
package com.velradex.funny.editor.video.search;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.velradex.funny.editor.video.MainActivity;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

/**
 * What the three image-search tabs share: a grid of the images whose addresses a JSON list from
 * the tab's source gives, shown through Universal Image Loader. A tap opens the editor with the
 * tapped position and the tab's "isfrom".
 */
public abstract class ImageGridFragment extends Fragment {

    private final List<String> imageUrls;
    private final int isFrom;
    private final int listAddress;
    protected LinearLayout root;
    /**
     * Set in onCreateView and used when a load finishes, so load must not run before the view is
     * created.
     */
    private BaseAdapter adapter;

    /**
     * listAddress is the string resource of the address that lists the tab's images as soon as
     * it opens, or 0 for a tab that loads on demand.
     */
    ImageGridFragment(List<String> imageUrls, int isFrom, int listAddress) {
        this.imageUrls = imageUrls;
        this.isFrom = isFrom;
        this.listAddress = listAddress;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        GridView grid = new GridView(getActivity());
        grid.setNumColumns(3);
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return imageUrls.size();
            }

            @Override
            public Object getItem(int position) {
                return imageUrls.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ImageView image = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(getActivity());
                // Every cell is 240 pixels tall whatever the screen; CENTER_CROP fills it without
                // distortion.
                image.setLayoutParams(new GridView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 240));
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // Loads asynchronously into the possibly recycled view; ImageLoader must have been
                // initialised before any cell is drawn, or it throws.
                ImageLoader.getInstance().displayImage(imageUrls.get(position), image);
                return image;
            }
        };
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), MainActivity.class);
                intent.putExtra("isfrom", isFrom);
                intent.putExtra("com.nostra13.example.universalimageloader.IMAGE_POSITION", position);
                startActivity(intent);
            }
        });
        // Height 0 with weight 1 lets the grid take all the space left after anything a subclass
        // adds to root.
        root.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        if (listAddress != 0) {
            load(getString(listAddress));
        }
        return root;
    }

    /**
     * Replaces the grid's images with the list the address answers.
     */
    protected void load(final String address) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // The whole body is read as UTF-8; any network or read failure returns null, which
                // onPostExecute treats as no connection.
                try (InputStream in = new URL(address).openStream()) {
                    return new String(IOUtils.toByteArray(in), "UTF-8");
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String json) {
                // Cleared first, so a failed or malformed answer leaves an empty grid instead of
                // stale images. With two loads in flight, the one that finishes last wins.
                imageUrls.clear();
                try {
                    // A null body parses as an empty array, so only a reply that is not a JSON
                    // array reaches the catch, and that case shows no toast.
                    JSONArray array = new JSONArray(json == null ? "[]" : json);
                    for (int i = 0; i < array.length(); i++) {
                        imageUrls.add(array.getString(i));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The fragment may be detached by the time the answer arrives, so the toast needs
                // a live activity.
                if (json == null && getActivity() != null) {
                    Toast.makeText(getActivity(), "Check Your Internet Connection..", Toast.LENGTH_LONG).show();
                }
                adapter.notifyDataSetChanged();
            }
        }.execute();
    }
}
