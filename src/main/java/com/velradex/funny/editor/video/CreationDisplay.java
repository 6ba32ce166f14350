/*
 * Shows the GIF and PNG files from one folder on external storage in a two-column grid. onCreate
 * lists the files and, if any exist, may show an interstitial ad held by HomeActivity. An
 * AsyncTask then sorts the files, decodes GIFs into GifDrawables and PNGs into downsampled
 * bitmaps, and fills the list the adapter was built with. onActivityResult drops the item for a
 * deleted file, and onDestroy recycles the bitmaps under the lock the loader also takes.
 */
package com.velradex.funny.editor.video;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;

import com.velradex.funny.editor.video.adapter.CreationAdapter;
import com.velradex.funny.editor.video.activity.HomeActivity;
import com.velradex.funny.editor.video.model.CreationItem;
import com.velradex.funny.editor.video.model.MyGridView;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import pl.droidsonroids.gif.GifDrawable;

public class CreationDisplay extends Activity {

    private MyGridView gridView;
    private CreationAdapter adapter;
    /**
     * Items for the grid: filled by the background task, trimmed by onActivityResult and emptied
     * in onDestroy. It also serves as the lock between the loader and onDestroy.
     */
    ArrayList<CreationItem> videos;
    /**
     * Matching files from the folder; the loader sets it to null once it has copied them.
     */
    private File[] files;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.creation_display);

        // The folder is created if absent, so the listing that follows can return an empty array.
        File dir = new File(Environment.getExternalStorageDirectory().toString() + "/Funny Photo Editor Video/");
        if (!dir.exists()) {
            dir.mkdirs();
        }

        files = dir.listFiles(new FilenameFilter() {

            @Override
            public boolean accept(File dir, String filename) {
                // Only lower-case extensions match, so a file ending in .PNG is left out.
                if (filename.endsWith(".gif")
                        || filename.endsWith(".png")) {
                    return true;
                }
                return false;
            }
        });

        // listFiles returns null when the folder cannot be read
        if (files != null && files.length > 0) {

            // The ad is shown before the timer has finished if none has been shown yet, or after
            // it has finished if at least one has, and only if it is loaded.
            if ((!HomeActivity.adTimerFinished && HomeActivity.adShownCount == 0) ||
                    (HomeActivity.adTimerFinished && HomeActivity.adShownCount > 0)) {
                if (HomeActivity.interstitialAd != null) {
                    if (HomeActivity.interstitialAd.isLoaded()) {
                        HomeActivity.interstitialAd.show();
                    }
                }
            }

            gridView = (MyGridView) findViewById(R.id.videos);
            videos = new ArrayList<>();
            // The adapter gets the same list the task fills, and it is attached to the grid only
            // after loading ends.
            adapter = new CreationAdapter(CreationDisplay.this, videos);

            new AsyncTask() {

                @Override
                protected Object doInBackground(Object[] params) {
                    // execute passes its String[] as the whole varargs array, so the cast holds;
                    // the values are not used.
                    return loadItems((String[]) params);
                }

                @Override
                protected void onPostExecute(Object result) {
                    showItems((ArrayList<CreationItem>) result);
                }

                protected ArrayList<CreationItem> loadItems(String... param) {
                    videos.clear();
                    ArrayList<File> sortedFiles = new ArrayList<>();
                    Collections.addAll(sortedFiles, files);

                    // File ordering compares path names, so the reversed sort lists files in
                    // descending name order, with b.png before a.png.
                    Collections.sort(sortedFiles);
                    Collections.reverse(sortedFiles);

                    // Only sortedFiles is needed from here on, so the array is released.
                    files = null;
                    System.gc();

                    for (File file : sortedFiles) {
                        // Files deleted since the listing are skipped.
                        if (file.exists()) {

                            try {

                                CreationItem item = new CreationItem(file.getAbsolutePath());
                                item.setName(file.getName());

                                if (file.getAbsolutePath().endsWith(".gif")) {

                                    GifDrawable gifDrawable
                                            = new GifDrawable(file.getAbsolutePath());

                                    // A loop count of 0 makes the GIF animate endlessly.
                                    gifDrawable.setLoopCount(0);

                                    item.setGif(true);
                                    item.setGifDrawable(gifDrawable);

                                } else {
                                    item.setGif(false);
                                    // This first pass reads only the image size without allocating
                                    // pixels, so the sample size can be chosen before the real
                                    // decode.
                                    BitmapFactory.Options options = new BitmapFactory.Options();
                                    options.inJustDecodeBounds = true;
                                    BitmapFactory.decodeFile(file.getAbsolutePath(), options);

                                    int img_width = options.outWidth;
                                    int img_height = options.outHeight;

                                    int scale = computeSampleSize(img_width, img_height);

                                    options.inJustDecodeBounds = false;
                                    options.inSampleSize = scale;

                                    // Decoded with the sample size, so an 800 by 1000 PNG comes
                                    // back at 200 by 250.
                                    Bitmap bmp = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                                    item.setBitmap(bmp);
                                }
                                // onDestroy recycles the list's bitmaps under the same lock, so
                                // an item decoded after it is recycled here instead of added.
                                synchronized (videos) {
                                    if (isDestroyed()) {
                                        if (item.getBitmap() != null) {
                                            item.getBitmap().recycle();
                                        }
                                        // Stops the loop once the activity is gone, leaving the
                                        // remaining files undecoded.
                                        break;
                                    }
                                    videos.add(item);
                                }

                            } catch (IOException e) {
                                // A GIF that fails to open is logged and left out of the list.
                                e.printStackTrace();
                            }
                        }
                    }

                    // Returns the shared list itself, which the adapter already holds.
                    return videos;
                }

                protected void showItems(ArrayList<CreationItem> param) {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Attaches the adapter and lays the grid out in two columns with 2 px
                            // horizontal spacing.
                            gridView.setAdapter(adapter);
                            gridView.setNumColumns(2);
                            gridView.setHorizontalSpacing(2);
                        }
                    });

                }

            }.execute(new String[0]);

        }
    }

    /**
     * Doubles per halving while the sides exceed 200 by 250. 800 by 1000 goes to 400 by 500, then
     * to 200 by 250, giving 4.
     */
    private int computeSampleSize(int img_width, int img_height) {
        int scale = 1;
        // Stops as soon as either side is within its limit, so 1000 by 200 keeps a scale of 1.
        while ((img_width > 200) && (img_height > 250)) {
            img_width /= 2;
            img_height /= 2;
            scale *= 2;
        }
        return scale;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back ends the screen with RESULT_OK, and the default key handling still runs afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(RESULT_OK);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a RESULT_OK for request code 54 is handled.
        if (requestCode == 54) {

            if (resultCode == RESULT_OK) {

                Bundle b = data.getExtras();
                if (b != null) {

                    try {

                        String deletedPath = b.getString("deleted_path");
                        // A missing path or one of a single character is ignored.
                        if ((deletedPath != null) && (deletedPath.length() > 1)) {
                            Iterator<CreationItem> iterator = videos.iterator();
                            while (iterator.hasNext()) {
                                CreationItem item = iterator.next();
                                // Only the first item with exactly that path is removed. Breaking
                                // right after the removal keeps the iterator from advancing over
                                // the changed list.
                                if (item.getPath().equals(deletedPath)) {
                                    videos.remove(item);
                                    adapter.notifyDataSetChanged();
                                    break;
                                }
                            }
                        }

                    } catch (Exception err) {
                        // Any failure, such as missing extras, is only logged.
                        err.printStackTrace();
                    }

                }

            }

        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // the list is only created when there were files to show
        if (videos != null) {
            synchronized (videos) {
                for (CreationItem item : videos) {
                    // The loader gives GIF items a GifDrawable rather than a bitmap, so only PNG
                    // items are recycled. A PNG whose decode returned null throws here and is
                    // logged.
                    if (!item.isGif()) {
                        try {
                            item.getBitmap().recycle();
                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                    }
                }

                // Emptying the list after recycling leaves no recycled bitmap reachable through
                // it.
                videos.clear();
            }
        }
        System.gc();
    }

}
