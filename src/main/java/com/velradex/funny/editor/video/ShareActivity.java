/*
 * Displays a PNG or GIF file named by the launching intent and offers actions on it: saving a copy
 * to external storage, deleting it, copying it for a live wallpaper, or sending it straight to an
 * installed app. onCreate reads the extras "share_path", "isPng" and "isCreation". It then builds
 * the share grid by passing the activities from getShareTargets through the supportedPackages
 * check, which applies only to GIFs, and binds them through ShareAdapter. The save and wallpaper
 * actions both go through copyFile. When the activity is destroyed, a path containing "temp" is
 * deleted.
 */
package com.velradex.funny.editor.video;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.velradex.funny.editor.video.model.MyGridView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class ShareActivity extends AppCompatActivity {
    /**
     * Static, so it outlives this instance; each onCreate resets it to false, and only a
     * successful delete click sets it to true.
     */
    public static boolean fileDeleted = false;
    /**
     * Set once from the "share_path" extra. The delete, save, wallpaper and grid handlers all read
     * it, and so does onDestroy.
     */
    String sharePath = null;
    /**
     * Filled once in onCreate and handed by reference to ShareAdapter, so a grid position is also
     * an index into this list, which the item click handler relies on.
     */
    ArrayList<ToolItem> shareTargets = new ArrayList();
    /**
     * Set from copyFile's result. Once true, further save clicks only show a toast, so an activity
     * instance stores at most one successful copy.
     */
    private boolean imageSaved = false;
    /**
     * Chooses the MIME type (image/png or image/gif), the file extension of saved copies, and
     * whether the preview is decoded as a bitmap or as an animated GIF.
     */
    private boolean isPng;
    /**
     * A second filter, applied only when sharing a GIF, on top of the allowlist in
     * getShareTargets; a target must pass both to appear.
     */
    String[] supportedPackages = new String[]{"com.android.bluetooth", "com.google.android.gm", "com.google.android.talk", "com.google.android.apps.plus", "com.instagram.android", "com.whatsapp", "org.telegram.messenger", "com.yahoo.mobile.client.android.im", "com.android.email", "jp.naver.line.android", "com.tencent.mm", "com.lenovo.anyshare.gps", "com.tumblr", "com.viber.voip"};

    /**
     * Caches a grid cell's two child views and is stored as that view's tag, so recycled cells
     * skip findViewById.
     */
    private class ViewHolder {
        CustomText nameView;
        ImageView iconView;

        private ViewHolder() {
        }
    }

    /**
     * Binds ToolItem entries to share_app cells, showing each entry's label and icon.
     */
    public class ShareAdapter extends BaseAdapter {
        protected List<ToolItem> items;
        LayoutInflater inflater;
        Context context;
        Resources resources;

        public ShareAdapter(Context context, List<ToolItem> items, Resources resources) {
            this.items = items;
            this.inflater = LayoutInflater.from(context);
            this.context = context;
            this.resources = resources;
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        public ToolItem getItemAt(int position) {
            return this.items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; the click handler uses the position instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A null convertView means no recycled cell exists. The layout is inflated with the
            // parent only for layout params (attach false), because the grid adds the view itself.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = this.inflater.inflate(R.layout.share_app, parent, false);
                holder.nameView = (CustomText) convertView.findViewById(R.id.tv_app_name);
                holder.iconView = (ImageView) convertView.findViewById(R.id.iv_logo);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            ToolItem item = this.items.get(position);
            // Set on every bind, not just on inflate, so a recycled cell always shows black text.
            holder.nameView.setTextColor(Color.BLACK);
            holder.nameView.setText(item.getTitle());
            holder.iconView.setImageDrawable(item.getIcon());
            return convertView;
        }

        @Override
        public Object getItem(int i) {
            return getItemAt(i);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        fileDeleted = false;
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // These calls require the intent to carry extras. isCreation decides which of the delete
        // and save buttons is visible; exactly one is shown.
        boolean iscreation = getIntent().getExtras().getBoolean("isCreation", false);
        this.sharePath = getIntent().getExtras().getString("share_path");
        this.isPng = getIntent().getExtras().getBoolean("isPng", false);
        final GifImageView iv_share_img = (GifImageView) findViewById(R.id.gif);
        Button btn_share = (Button) findViewById(R.id.sh_save);
        Button btn_delete = (Button) findViewById(R.id.sh_delete);
        if (iscreation) {
            btn_delete.setVisibility(View.VISIBLE);
            btn_share.setVisibility(View.GONE);
        } else {
            btn_share.setVisibility(View.VISIBLE);
            btn_delete.setVisibility(View.GONE);
        }
        btn_delete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // If the file is already gone, the click does nothing and the activity stays open.
                if (new File(ShareActivity.this.sharePath).exists()) {
                    FileUtils.deleteFile(ShareActivity.this.sharePath);
                    // The launching intent is reused as the result data, so the caller gets back
                    // its own extras plus deleted_path.
                    Intent refreshIntent = ShareActivity.this.getIntent();
                    refreshIntent.putExtra("deleted_path", ShareActivity.this.sharePath);
                    // deleted_path names the removed file for the caller.
                    ShareActivity.this.setResult(RESULT_OK, refreshIntent);
                    ShareActivity.fileDeleted = true;
                    ShareActivity.this.finish();
                }
            }
        });
        btn_share.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                File file = new File(ShareActivity.this.sharePath);
                if (file.exists()) {
                    if (ShareActivity.this.imageSaved) {
                        Toast.makeText(ShareActivity.this.getApplicationContext(), "Already Image saved", Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The name comes from the current time in milliseconds; a time of 1234 gives
                    // funny_1234.gif, or funny_1234.png for a PNG, so repeated saves do not
                    // collide.
                    String fileName = ShareActivity.this.isPng ? System.currentTimeMillis() + ".png" : System.currentTimeMillis() + ".gif";
                    File imageFile = new File(Environment.getExternalStorageDirectory() + "/Funny Photo Editor Video/funny_" + fileName);
                    // The folder chain must exist before createNewFile, which otherwise throws
                    // IOException and lands in the catch below.
                    imageFile.getParentFile().mkdirs();
                    try {
                        if (!imageFile.exists()) {
                            imageFile.createNewFile();
                        }
                        // copyFile returns false when opening or transferring fails, but creating
                        // the file or closing a channel can still throw IOException, which shows
                        // the same failure toast.
                        ShareActivity.this.imageSaved = ShareActivity.copyFile(ShareActivity.this.getApplicationContext(), file, imageFile);
                        ShareActivity.this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + imageFile.toString())));
                        if (ShareActivity.this.imageSaved) {
                            Toast.makeText(ShareActivity.this.getApplicationContext(), "Image saved successfully", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(ShareActivity.this.getApplicationContext(), "Image not saved", Toast.LENGTH_LONG).show();
                        }
                        // An empty deleted_path in the result, unlike the delete branch, which
                        // stores the real path.
                        Intent refreshIntent = ShareActivity.this.getIntent();
                        refreshIntent.putExtra("deleted_path", "");
                        ShareActivity.this.setResult(RESULT_OK, refreshIntent);
                    } catch (IOException e) {
                        e.printStackTrace();
                        Toast.makeText(ShareActivity.this.getApplicationContext(), "Image not saved", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
        Button btn_set_wall = (Button) findViewById(R.id.sh_setwall);
        // findViewById returns null when the layout has no such view, in which case the wallpaper
        // action is skipped.
        if (btn_set_wall != null) {
            btn_set_wall.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {
                    File file = new File(ShareActivity.this.sharePath);
                    if (file.exists()) {
                        // Uses a fixed name inside a dot-prefixed folder, so each use overwrites
                        // the previous wallpaper copy of the same type.
                        String name = ShareActivity.this.isPng ? "wallpaper.png" : "wallpaper.gif";
                        File wallFile = new File(Environment.getExternalStorageDirectory() + "/Funny Photo Editor Video/.wallpaper/" + name);
                        wallFile.getParentFile().mkdirs();
                        try {
                            if (!wallFile.exists()) {
                                wallFile.createNewFile();
                            }
                            // The preference and wallpaper intent are only touched after a
                            // successful copy.
                            if (ShareActivity.copyFile(ShareActivity.this.getApplicationContext(), file, wallFile) && ShareActivity.this.sharePath != null) {
                                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ShareActivity.this).edit();
                                // Stores the copy's absolute path under bgImagePref and nulls both
                                // static BackgroundHolder fields, so any bitmap or movie held
                                // there is dropped.
                                editor.putString("bgImagePref", wallFile.getAbsolutePath());
                                editor.apply();
                                BackgroundHolder.bitmap = null;
                                BackgroundHolder.movie = null;
                                Intent intent = new Intent();
                                // Above API 15 the intent names SunsetClock directly as the live
                                // wallpaper to preview. Older versions open the generic live
                                // wallpaper chooser and show the custom my_toast layout centered
                                // on screen.
                                if (Build.VERSION.SDK_INT > 15) {
                                    intent.setAction(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
                                    intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, new ComponentName(SunsetClock.class.getPackage().getName(), SunsetClock.class.getCanonicalName()));
                                } else {
                                    intent.setAction(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
                                    LayoutInflater inflater = ShareActivity.this.getLayoutInflater();
                                    View layout = inflater.inflate(R.layout.my_toast, (ViewGroup) ShareActivity.this.findViewById(R.id.custom_toast_layout));
                                    Toast toast = new Toast(ShareActivity.this.getApplicationContext());
                                    toast.setDuration(Toast.LENGTH_SHORT);
                                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                                    toast.setView(layout);
                                    toast.show();
                                }
                                ShareActivity.this.startActivityForResult(intent, 0);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
        PackageManager pm = getPackageManager();
        // The loop runs over the allowlisted send targets. A PNG accepts every one of them, while
        // a GIF keeps only packages also listed in supportedPackages; a package in the allowlist
        // but missing from that array is dropped for GIFs only.
        for (ResolveInfo app : getShareTargets()) {
            System.out.println("app " + app.activityInfo.packageName);
            boolean isExist = false;
            if (!this.isPng) {
                for (String supportedPackage : this.supportedPackages) {
                    if (app.activityInfo.packageName.equals(supportedPackage)) {
                        isExist = true;
                        break;
                    }
                }
            } else {
                isExist = true;
            }
            if (isExist) {
                // The third argument is the activity class name and the fourth its package. The
                // click handler passes getPath() then getName() into ComponentName, which takes
                // the package first and the class second.
                ToolItem item = new ToolItem(app.loadIcon(pm), String.valueOf(app.loadLabel(pm)), app.activityInfo.name, app.activityInfo.packageName);
                this.shareTargets.add(item);
            }
        }
        ShareAdapter adapter = new ShareAdapter(this, this.shareTargets, getResources());
        final MyGridView gridView = (MyGridView) findViewById(R.id.share_grid);
        if (gridView != null) {
            gridView.setAdapter(adapter);
            // A one-shot listener that removes itself first so it runs only once, then moves focus
            // to the preview after the grid's first layout pass.
            gridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {
                    gridView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    if (iv_share_img != null) {
                        iv_share_img.requestFocus();
                    }
                }
            });
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                    String filePath = ShareActivity.this.sharePath;
                    try {
                        if (filePath != null) {
                            File file = new File(ShareActivity.this.sharePath);
                            file.setReadable(true);
                            Uri uri = Uri.fromFile(file);
                            Intent share = new Intent();
                            share.setAction(Intent.ACTION_SEND);
                            if (ShareActivity.this.isPng) {
                                share.setType("image/png");
                            } else {
                                share.setType("image/gif");
                            }
                            // The position maps straight to shareTargets because the adapter wraps
                            // that same list.
                            ToolItem item = ShareActivity.this.shareTargets.get(position);
                            if (item != null) {
                                // The explicit component sends the intent straight to the chosen
                                // activity with no system chooser.
                                share.setComponent(new ComponentName(item.getPath(), item.getName()));
                            }
                            share.putExtra(Intent.EXTRA_STREAM, uri);
                            ShareActivity.this.startActivity(share);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        // A missing file or a missing preview view shows a toast and closes the screen. Nothing
        // else in onCreate runs after this check.
        if (!new File(this.sharePath).exists() || iv_share_img == null) {
            Toast.makeText(getApplicationContext(), "File not created successfully.Please try to create agian.", Toast.LENGTH_LONG).show();
            finish();
        } else {
            try {
                iv_share_img.requestFocus();
                if (this.isPng) {
                    // decodeFile returns null for an undecodable file, leaving the preview empty
                    // without an exception.
                    iv_share_img.setImageBitmap(BitmapFactory.decodeFile(this.sharePath));
                } else {
                    GifDrawable gifDrawable = new GifDrawable(this.sharePath);
                    // In this GIF library a loop count of 0 means the animation repeats
                    // indefinitely.
                    gifDrawable.setLoopCount(0);
                    iv_share_img.setImageDrawable(gifDrawable);
                    iv_share_img.invalidate();
                }
            } catch (IOException e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * Creates the target if it does not exist, then copies the whole source into it through file
     * channels. Opening the output stream truncates any existing content first. It returns true
     * after the transfer and false if opening or transferring throws; the context argument is not
     * read.
     */
    @SuppressWarnings("resource")
    public static boolean copyFile(Context context, File sourceLocation, File targetLocation) throws IOException {
        if (targetLocation != null && !targetLocation.exists()) {
            targetLocation.createNewFile();
        }
        FileChannel inChannel = null;
        FileChannel outChannel = null;
        try {
            inChannel = new FileInputStream(sourceLocation).getChannel();
            outChannel = new FileOutputStream(targetLocation).getChannel();
            outChannel.transferFrom(inChannel, 0, inChannel.size());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // Both channels are closed in the finally block, so a failed close throws IOException
            // out of the method even after a return value has been chosen.
            if (inChannel != null) {
                inChannel.close();
            }
            if (outChannel != null) {
                outChannel.close();
            }
        }
    }

    /**
     * Returns the activities that accept ACTION_SEND for the current MIME type, in PackageManager
     * order, keeping only packages in the hard-coded list below. An empty result leaves the share
     * grid empty.
     */
    private List<ResolveInfo> getShareTargets() {
        List<ResolveInfo> targets = new ArrayList();
        Intent sendIntent = new Intent(Intent.ACTION_SEND, null);
        if (this.isPng) {
            sendIntent.setType("image/png");
        } else {
            sendIntent.setType("image/gif");
        }
        PackageManager pManager = getPackageManager();
        // Flags of 0 apply no extra match restriction, such as MATCH_DEFAULT_ONLY.
        for (ResolveInfo info : pManager.queryIntentActivities(sendIntent, 0)) {
            String packageName = info.activityInfo.packageName;
            // Only known messaging and social apps are offered as share targets
            if (!(packageName.equals("com.facebook.katana") || packageName.equals("com.android.bluetooth") || packageName.equals("com.google.android.apps.plus") || packageName.equals("com.android.email") || packageName.equals("com.google.android.gm") || packageName.equals("com.whatsapp") || packageName.equals("com.instagram.android") || packageName.equals("org.telegram.messenger") || packageName.equals("jp.naver.line.android") || packageName.equals("com.facebook.orca") || packageName.equals("com.google.android.apps.messaging") || packageName.equals("com.bsb.hike") || packageName.equals("com.yahoo.mobile.client.android.im") || packageName.equals("com.tencent.mm") || packageName.equals("com.facebook.lite") || packageName.equals("kik.android") || packageName.equals("com.nimbuzz") || packageName.equals("com.imo.android.imoimbeta") || packageName.equals("com.imo.android.imoim") || packageName.equals("com.bbm") || packageName.equals("com.google.android.talk") || packageName.equals("com.groupme.android") || packageName.equals("com.skype.raider") || packageName.equals("com.twitter.android") || packageName.equals("com.sgiggle.production") || packageName.equals("com.path") || packageName.equals("com.sec.chaton") || packageName.equals("com.futurebits.instamessage.free") || packageName.equals("com.vkontakte.android") || packageName.equals("com.groupme.android") || packageName.equals("com.viber.voip") || packageName.equals("com.lenovo.anyshare.gps") || packageName.equals("com.kakao.talk") || packageName.equals("com.facebook.groups") || packageName.equals("com.snapchat.android") || packageName.equals("com.tumblr") || packageName.equals("com.google.android.apps.blogger") || packageName.equals("com.oovoo") || packageName.equals("com.nimbuzz") || packageName.equals("net.lovoo.android") || packageName.equals("com.jnj.mocospace.android") || packageName.equals("com.myyearbook.m"))) {
                continue;
            }
            targets.add(info);
        }
        return targets;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The substring can match anywhere in the path, so ".../temp/x.gif" is removed here.
        // Copies made by the save or wallpaper buttons live in other folders and are kept.
        if (this.sharePath.contains("temp")) {
            FileUtils.deleteFile(this.sharePath);
        }
    }
}
