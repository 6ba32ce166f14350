/*
 * Fills a grid with GIF cells and turns a tap into either a returned selection or a download.
 * getView reuses each row view through a ViewHolder, loading the GIF from a drawable resource or
 * decoding it from a file path. Each cell's click listener captures that row's position and
 * GifItem. Tapping an item that needs downloading first checks the network and, when required,
 * storage permissions before opening the download screen. Every cast of the context assumes it is
 * the hosting ListActivity, so any other Context fails on the first tap or permission path.
 */
package com.velradex.funny.editor.video;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.velradex.funny.editor.video.activity.DownloadActivity;
import com.velradex.funny.editor.video.model.GifItem;

import java.io.IOException;
import java.util.ArrayList;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class GifAdapter extends BaseAdapter {
    /**
     * Holds the caller's list reference rather than a copy, so getCount and getGif read whatever
     * that list contains at call time.
     */
    private final ArrayList<GifItem> items;
    private Context context;
    private Dialog permissionDialog;
    /**
     * Asks for both storage permissions under request code 0 through the hosting ListActivity when
     * run.
     */
    Runnable permissionRequest = new Runnable() {
        @Override
        public void run() {
            ActivityCompat.requestPermissions((ListActivity) context, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        }
    };

    public GifAdapter(Context context, ArrayList<GifItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getGif(position);
    }

    public GifItem getGif(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every position reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;

        // A null view means a fresh row, which is inflated without attaching so the grid can place
        // it. A recycled row already carries its holder in the tag, which saves the findViewById
        // lookup.
        if (view == null) {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            view = layoutInflater.inflate(R.layout.grid_anim_view, viewGroup, false);
            holder = new ViewHolder();
            holder.gifView = (GifImageView) view.findViewById(R.id.gif_img);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        final GifItem gif = getGif(position);
        // Items not backed by a file are shown from their resource id and need no decoding.
        if (!gif.isFromFile()) {
            holder.gifView.setImageResource(gif.getResId());
        } else {
            // If the file can't be decoded, the IOException is logged and the cell is cleared.
            GifDrawable gifDrawable = null;
            try {
                gifDrawable = new GifDrawable(gif.getPath());
                // With the android-gif-drawable library, a loop count of 0 makes the animation
                // repeat without end.
                gifDrawable.setLoopCount(0);
                holder.gifView.setImageDrawable(gifDrawable);
            } catch (IOException e) {
                e.printStackTrace();
                // A recycled cell must not keep another item's GIF.
                holder.gifView.setImageDrawable(null);
            }

        }
        // The listener is replaced on every bind so a recycled cell reports the position and
        // GifItem it currently shows, not those of the row it first displayed.
        holder.gifView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap has three outcomes. An item that needs downloading requires a network
                // connection and, when BackgroundHolder.runtimePermissions is set, both
                // storage permissions before DownloadActivity opens. Its result comes back to
                // ListActivity under request code 453. Any other item is returned at once as the
                // selection.
                if (gif.isDownloadRequired()) {
                    if (NetworkUtils.isNetworkAvailable(context)) {
                        if (BackgroundHolder.runtimePermissions
                                && (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                                != PackageManager.PERMISSION_GRANTED
                                || ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                != PackageManager.PERMISSION_GRANTED)) {
                            // Stores tab index 1 in ListActivity's static field before the
                            // permission prompt appears.
                            ListActivity.currentTab = 1;
                            showPermissionDialog();
                        } else {
                            Intent saveIntent = new Intent(context, DownloadActivity.class);
                            ((ListActivity) context).startActivityForResult(saveIntent, 453);
                        }
                    } else {
                        Toast.makeText(context, "Check Your Internet Connection..", Toast.LENGTH_LONG).show();
                    }
                } else {
                    // Group position is always 0 for GIFs. The GifItem itself goes in as an extra,
                    // which requires it to be Parcelable or Serializable.
                    Intent result = new Intent();
                    result.putExtra("grp_pos", 0);
                    result.putExtra("sticker_pos", position);
                    result.putExtra("gif_obj", gif);
                    ((ListActivity) context).setResult(Activity.RESULT_OK, result);
                    ((ListActivity) context).finish();
                }
            }
        });

        return view;
    }

    /**
     * Shows a custom explanation when Android says a rationale is due for any of read storage,
     * write storage or camera. "Not now" only shows a toast and closes the dialog. "Continue"
     * closes it and asks for the two storage permissions.
     */
    private void showPermissionDialog() {
        boolean showReadRationale = (ActivityCompat.shouldShowRequestPermissionRationale((ListActivity) context, Manifest.permission.READ_EXTERNAL_STORAGE));
        boolean showWriteRationale = (ActivityCompat.shouldShowRequestPermissionRationale((ListActivity) context, Manifest.permission.WRITE_EXTERNAL_STORAGE));
        boolean showCameraRationale = (ActivityCompat.shouldShowRequestPermissionRationale((ListActivity) context, Manifest.permission.CAMERA));
        if (showReadRationale || showWriteRationale || showCameraRationale) {
            permissionDialog = new Dialog(context);
            permissionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            permissionDialog.setContentView(R.layout.permissions_dialog);
            TextView notNowText = (TextView) permissionDialog.findViewById(R.id.notnow);
            TextView permissionText = (TextView) permissionDialog.findViewById(R.id.dialogtext);
            permissionText.setText("To Save temporary images on your device, allow Funny Photo Editor Video to Access photos");
            TextView continueText = (TextView) permissionDialog.findViewById(R.id.continue1);
            notNowText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Toast.makeText(context, "Sorry.. Temparary Images cannot be stored, please allow storage permission in app settings, to see images", Toast.LENGTH_LONG).show();
                    permissionDialog.dismiss();
                }
            });
            continueText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The finally block makes the permission request run even if dismissing the
                    // dialog throws.
                    try {
                        permissionDialog.dismiss();
                    } finally {
                        ActivityCompat.requestPermissions((ListActivity) context, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                    }
                }
            });
            permissionDialog.show();

        } else {
            // The system reports no rationale both before the first request and after a permanent
            // denial. In either case the request goes out directly, and after a permanent denial
            // Android answers without showing a prompt.
            ActivityCompat.requestPermissions((ListActivity) context, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        }
    }

    /**
     * Caches the cell's GifImageView so recycled rows skip the view lookup.
     */
    static class ViewHolder {
        GifImageView gifView;
    }
}
