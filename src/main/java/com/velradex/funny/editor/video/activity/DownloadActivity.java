/*
 * Lists animated stickers from a remote JSON catalogue, lets the user tick some in a grid, and
 * saves each ticked sticker's frames as PNG files in its own folder on external storage. onCreate
 * first scans that storage folder to record which sets already hold frames. A background task then
 * fetches the catalogue, and parseGifList skips those sets, fetches each remaining preview GIF,
 * and posts GifItems to the UI thread, where GifAdapter shows them. The download button starts a
 * second task that walks the selected items, reports frame progress and finishes the activity with
 * RESULT_OK once every set is complete. The static cancelled flag, set by cancelling the dialog or
 * pressing back, stops parsing and closes the screen after loading.
 */
package com.velradex.funny.editor.video.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.velradex.funny.editor.video.CircleProgressBar;
import com.velradex.funny.editor.video.NetworkUtils;
import com.velradex.funny.editor.video.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class DownloadActivity  extends AppCompatActivity {

    /**
     * Static, so it outlives any one instance; onCreate resets it to false before any work starts,
     * and the catalogue parse checks it between entries.
     */
    private static boolean cancelled = false;
    public ProgressDialog progressDialog;

    private GifAdapter adapter;
    /**
     * Ids of sticker folders that already hold more than one file; catalogue entries with these
     * ids are left out of the grid.
     */
    private ArrayList<String> downloadedIds;
    /**
     * Backing list shared with GifAdapter; entries are only appended on the UI thread through
     * runOnUiThread, so the adapter's count matches its data when notified.
     */
    ArrayList<GifItem> gifItems;
    RelativeLayout loadingLayout;

    CircleProgressBar progressBar;



    /**
     * Dismisses the blocking dialog so it is not left attached to a window the activity no longer
     * shows.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download);
        cancelled = false;

        downloadedIds = new ArrayList<>();
        gifItems = new ArrayList<>();
        GridView gridView = (GridView) findViewById(R.id.grid);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("please Wait..");
        progressDialog.setCancelable(true);
        // Cancelling the dialog with back or an outside touch marks the run cancelled and closes
        // the screen; the parse loop sees the flag and stops adding items.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancelled = true;
                DownloadActivity.this.finish();
            }
        });

        File parentDir = new File(Environment.getExternalStorageDirectory() + "/Funny Photo Editor Video/.gifs");
        // Makes sure the base folder exists so the listing below and the later per-set folders
        // have a parent; the false return when it already exists is ignored.
        parentDir.mkdirs();

        loadingLayout = (RelativeLayout) findViewById(R.id.loading_lay);

        progressBar = (CircleProgressBar) findViewById(R.id.video_complition_seek);

        if (progressBar != null) {

            progressBar.setRadius(7.0f);

        }

        // The listing is null when the folder can't be read, and a plain file in it is no set.
        String[] ids = parentDir.list();
        for (String id : ids != null ? ids : new String[0]) {
            File gifDir = new File(parentDir, id);
            if (gifDir.isDirectory()) {
                String[] frames = gifDir.list();
                // The preview GIF alone is one file in the set's folder, so more than one entry
                // means at least one frame is present. For example, a folder holding only abc.gif
                // has length 1 and stays on offer.
                if (frames.length > 1) {
                    downloadedIds.add(id);
                }
            }
        }

        ImageButton downloadButton = (ImageButton) findViewById(R.id.download);

        if (downloadButton != null) {
            downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Connectivity is checked before anything is collected or started.
                    if (!NetworkUtils.isNetworkAvailable(DownloadActivity.this)) {
                        Toast.makeText(DownloadActivity.this, "Internet Not Avaialable", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    final ArrayList<GifItem> list = new ArrayList<GifItem>();

                    // Selection lives on each GifItem, toggled by the grid's checkboxes, so the
                    // chosen sets are read from the items rather than from the views.
                    for (GifItem gifItem : gifItems) {
                        if (gifItem.isSelected()) {
                            list.add(gifItem);
                        }
                    }
                    if(list.size() > 0) {
                        new AsyncTask() {

                            @Override
                            protected void onPreExecute() {
                                super.onPreExecute();

                                // The bar's maximum is the frame count across all selected sets;
                                // for example, sets with 12 and 8 frame URLs give a maximum of 20,
                                // and each saved frame moves the bar by one.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        loadingLayout.setVisibility(View.VISIBLE);

                                        for (GifItem gifItem : list) {
                                            String[] urls = gifItem.getFrameUrls();
                                            if (urls != null)
                                                totalFrames += urls.length;
                                        }

                                        progressBar.setMax(totalFrames);
                                        progressBar.setProgress(0);

                                    }
                                });
                            }

                            // Field of the anonymous task, zero when the task is built and summed
                            // in onPreExecute before the background work begins.
                            int totalFrames = 0;

                            @Override
                            protected Object doInBackground(Object[] params) {

                                // The params are the empty String array passed to execute; the
                                // work comes from the captured list instead.
                                return downloadFrames((String[]) params);
                            }

                            @Override
                            protected void onPostExecute(Object o) {
                                showCompletion((String) o);
                            }

                            // For each selected set, fetches every frame URL, decodes it to a
                            // bitmap and writes it as a PNG named gifId_index.png in the set's
                            // folder. A failed fetch or an image that won't decode leaves that
                            // frame unsaved, and the loop moves on to the next frame. The result
                            // stays null unless some set ends up incomplete.
                            protected String downloadFrames(String... args) {
                                int totalDownloaded = 0;
                                String result = null;

                                for (GifItem gifItem : list) {
                                    String[] frameUrls = gifItem.getFrameUrls();
                                    int saved = 0;
                                    if (frameUrls != null && frameUrls.length > 0) {
                                        for (int ii = 0; ii < frameUrls.length; ii++) {
                                            String frameUrl = frameUrls[ii];
                                            try {
                                                URL url = new URL(frameUrl);
                                                Bitmap frameBitmap;
                                                try (InputStream in = url.openConnection().getInputStream()) {
                                                    frameBitmap = BitmapFactory.decodeStream(in);
                                                }
                                                if (frameBitmap != null) {
                                                    File frameFile = new File(gifItem.getDirectory() + "/" + gifItem.getGifId() + "_" + ii + ".png");

                                                    // An old file at this index is removed first, so a
                                                    // failed write cannot leave stale content under the
                                                    // name.
                                                    if (frameFile.exists()) {
                                                        frameFile.delete();
                                                    }

                                                    try (FileOutputStream out = new FileOutputStream(frameFile)) {
                                                        frameBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                                                        totalDownloaded++;
                                                        saved++;
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }

                                                // Progress counts only frames saved across all sets,
                                                // so any failed frame leaves the bar short of its
                                                // maximum.
                                                final int progress = totalDownloaded;
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        progressBar.setProgress(progress);
                                                    }
                                                });

                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        // A set with a missing frame loses the frames it got, so
                                        // that it counts as not downloaded and is offered again.
                                        if (saved < frameUrls.length) {
                                            for (int ii = 0; ii < frameUrls.length; ii++) {
                                                new File(gifItem.getDirectory() + "/" + gifItem.getGifId() + "_" + ii + ".png").delete();
                                            }
                                            result = "Download Failed, Try Again.";
                                        }
                                    }
                                }

                                return result;
                            }

                            /**
                             * A failure is shown and the screen stays open for another try.
                             */
                            protected void showCompletion(final String result) {
                                // Success hands RESULT_OK to the caller and closes the screen; the
                                // failure path only shows the message.
                                super.onPostExecute(result);

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        loadingLayout.setVisibility(View.INVISIBLE);
                                        if (result != null) {
                                            Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT).show();
                                            return;
                                        }
                                        setResult(Activity.RESULT_OK);
                                        finish();
                                    }
                                });
                            }
                        }.execute(new String[0]);
                    }else {
                        // Nothing ticked, so no task is started.
                        Toast.makeText(getApplicationContext(),"Please Select Atleast One.",Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        // The adapter wraps the same gifItems list, so items added later by parseGifList appear
        // once notifyDataSetChanged runs.
        adapter = new GifAdapter(DownloadActivity.this, gifItems);
        if (gridView != null) {
            gridView.setAdapter(adapter);
        }

        // Catalogue task: shows the blocking dialog, reads and parses the JSON in the background,
        // then dismisses the dialog on the UI thread.
        new AsyncTask() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog.show();

            }

            @Override
            protected Object doInBackground(Object[] params) {
                return fetchJson((String[]) params);
            }

            @Override
            protected void onPostExecute(Object o) {
                onJsonLoaded((String) o);
            }

            // Reads the whole response line by line into one string, dropping the line breaks,
            // which JSON parsing does not need. An IOException returns a message string for
            // onJsonLoaded to show; on success the text is parsed on this background thread and
            // null is returned.
            protected String fetchJson(String... args) {
                InputStream in = null;
                StringBuilder builder = new StringBuilder();
                try {
                    URL url = new URL("http://www.gif-host.example/sticker/fpev/gifs.json");

                    URLConnection connection = url.openConnection();
                    connection.connect();
                    in = connection.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    String line = null;

                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                    }
                    reader.close();

                } catch (IOException e) {
                    e.printStackTrace();
                    return "Could Not Load The GIFs.";
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Parsing stays off the UI thread because each new entry may download its preview
                // GIF.
                parseGifList(builder.toString());
                return null;
            }

            protected void onJsonLoaded(String json) {
                super.onPostExecute(json);
                progressDialog.dismiss();

                // A cancel during loading closes the screen instead of showing the grid.
                if (cancelled) {
                    finish();
                    return;
                }
                if (json != null) {
                    Toast.makeText(getApplicationContext(), json, Toast.LENGTH_SHORT).show();
                }

                // Each item was already announced as it was added; this is one final notify once
                // loading ends.
                refreshAdapter();
            }

        }.execute(new String[0]);

    }

    /**
     * The super call finishes the activity, and the flag stops any parse still running; the caller
     * gets RESULT_OK whether or not anything was downloaded.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        cancelled = true;

        setResult(Activity.RESULT_OK);

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * For each catalogue entry, reads the id and skips it if it does not name a direct subfolder
     * of the gifs folder or is already downloaded. It then loads the preview GIF and copies the
     * frames array into a URL array. A malformed entry is skipped by the inner catch, while a
     * malformed document ends parsing with nothing added. Entries whose preview cannot be loaded
     * never appear.
     */
    private void parseGifList(String json) {
        try {
            JSONArray jArray = new JSONArray(json);

            if (!jArray.equals(JSONObject.NULL)) {
                int size = jArray.length();
                for (int ii = 0; ii < size; ii++) {

                    // Checked once per entry, so a cancel takes effect before the next preview
                    // download.
                    if (cancelled) {
                        return;
                    }

                    try {
                        JSONObject object = jArray.getJSONObject(ii);
                        String id = object.getString("id");

                        if (!isInsideGifsDir(id)) {
                            continue;
                        }

                        boolean downloaded = false;
                        for (String gid : downloadedIds) {
                            if (gid.equals(id)) {
                                downloaded = true;
                            }
                        }

                        if (downloaded) {
                            continue;
                        }

                        String gif = object.getString("gif");
                        GifDrawable drawable = loadGifDrawable(id, gif);
                        if (drawable != null) {
                            JSONArray frames = object.getJSONArray("frames");
                            int frameCount = frames.length();
                            String frameUrls[] = new String[frameCount];
                            for (int frame = 0; frame < frameCount; frame++) {
                                frameUrls[frame] = frames.getString(frame);
                            }
                            final GifItem gifItem = new GifItem(id, drawable, frameUrls);
                            // Frames land beside the preview GIF in the same per-id folder, which
                            // is what the scan in onCreate counts on a later visit.
                            gifItem.setDirectory(Environment.getExternalStorageDirectory() + "/Funny Photo Editor Video/.gifs/" + id + "/");
                            // Items go into the shared list on the UI thread because the adapter
                            // reads it there.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    gifItems.add(gifItem);
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Resolves the base folder and base/id to canonical paths and accepts the id only when the
     * result's parent is the base itself. For example, "abc" gives base/abc and passes, while
     * "../abc" resolves outside and "a/b" lands one level deeper, so both are rejected; any
     * IOException also rejects.
     */
    private static boolean isInsideGifsDir(String id) {
        try {
            File base = new File(Environment.getExternalStorageDirectory() + "/Funny Photo Editor Video/.gifs").getCanonicalFile();
            File dir = new File(base, id).getCanonicalFile();
            return base.equals(dir.getParentFile());
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Downloads the preview into id/id.gif only when that file is missing, so later visits reuse
     * the stored copy. A failed download removes the file and returns null. An existing file is
     * opened as a GifDrawable with loop count 0, which the GIF library treats as looping forever.
     */
    private GifDrawable loadGifDrawable(String id, String url) {
        File file = new File(Environment.getExternalStorageDirectory() + "/Funny Photo Editor Video/.gifs/" + id + "/" + id + ".gif");
        try {
            if (!file.exists()) {
                try {
                    URL u = new URL(url);
                    HttpURLConnection c = (HttpURLConnection) u.openConnection();
                    try (InputStream is = c.getInputStream()) {

                        // The per-set folder may not exist yet, so it is created before the output
                        // stream opens.
                        file.getParentFile().mkdirs();

                        try (FileOutputStream out = new FileOutputStream(file)) {
                            // The whole body is read into memory and then written in one call.
                            out.write(IOUtils.toByteArray(new BufferedInputStream(is)));
                        }
                    } finally {
                        c.disconnect();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // A partly written file would pass for a downloaded one on later runs.
                    file.delete();
                }
            }

            if (file.exists()) {
                GifDrawable drawable = new GifDrawable(file);
                drawable.setLoopCount(0);
                return drawable;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private void refreshAdapter() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Holds a row's views in its tag so that recycled rows skip findViewById.
     */
    static class ViewHolder {
        GifImageView gifView;
        CheckBox checkBox;
    }

    /**
     * One catalogue entry. Only the selection flag and the folder can change: the grid's checkbox
     * toggles the flag, and the download button reads it.
     */
    class GifItem {
        private final GifDrawable gifDrawable;
        private final String frameUrls[];
        private final String gifId;
        private boolean selected;
        private String directory;

        public GifItem(String id, GifDrawable drawable, String[] frameUrls) {
            gifId = id;
            gifDrawable = drawable;
            this.frameUrls = frameUrls;
        }

        public GifDrawable getGifDrawable() {
            return gifDrawable;
        }

        public String getGifId() {
            return gifId;
        }

        public String[] getFrameUrls() {
            return frameUrls;
        }

        boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        public void setDirectory(String d) {
            directory = d;
        }

        public String getDirectory() {
            return directory;
        }
    }

    /**
     * Shows one row per GifItem from the shared list, reusing inflated rows through ViewHolder.
     */
    class GifAdapter extends BaseAdapter {
        private Context context;
        private final ArrayList<GifItem> items;

        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        public GifAdapter(Context context, ArrayList<GifItem> items) {
            this.context = context;
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        public GifItem getItemAt(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            ViewHolder holder;
            if (row == null) {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater
                        .inflate(R.layout.download_gif, parent, false);
                holder = new DownloadActivity.ViewHolder();
                holder.gifView = (GifImageView) row.findViewById(R.id.gif_img);
                holder.checkBox = (CheckBox) row.findViewById(R.id.check);
                row.setTag(holder);
            } else {
                holder = (DownloadActivity.ViewHolder) row.getTag();
            }

            final GifItem item = getItemAt(position);

            holder.gifView.setImageDrawable(item.getGifDrawable());
            // A recycled row shows this item's choice, set before the listener joins it.
            holder.checkBox.setOnCheckedChangeListener(null);
            holder.checkBox.setChecked(item.isSelected());
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    item.setSelected(b);
                }
            });

            final DownloadActivity.ViewHolder finalHolder = holder;
            // Tapping the image flips the checkbox, which fires the listener above and so updates
            // the item's selection too.
            holder.gifView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finalHolder.checkBox.setChecked(!finalHolder.checkBox.isChecked());
                }
            });

            return row;
        }
    }

    /**
     * Clears both lists so they no longer hold the items and their drawables.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        gifItems.clear();
        downloadedIds.clear();
        System.gc();
    }
}
