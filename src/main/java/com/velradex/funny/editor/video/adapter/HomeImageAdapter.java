/*
 * Supplies HomeActivity's picker grid of ImageItem cells, where a cell's position decides both
 * what it shows and what a tap does. Position 0 draws the item's bitmap as a centred icon and
 * opens the camera. Positions 1 to 6 show a cropped thumbnail and open MainActivity with the image
 * path. Position 7 and on show a dimmed copy of the previous thumbnail with a "More" label and
 * open the system gallery. Each tap starts its activity for result with request code 1, 54 or 345.
 * Every bind forces the cell to a thumbSize square.
 */
package com.velradex.funny.editor.video.adapter;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout.LayoutParams;
import android.widget.Toast;

import com.velradex.funny.editor.video.BackgroundHolder;
import com.velradex.funny.editor.video.MainActivity;
import com.velradex.funny.editor.video.R;
import com.velradex.funny.editor.video.activity.HomeActivity;
import com.velradex.funny.editor.video.model.ImageItem;

import java.io.File;
import java.util.ArrayList;

public class HomeImageAdapter extends BaseAdapter {

    private final HomeActivity activity;
    private final ArrayList<ImageItem> images;

    @Override
    public Object getItem(int position) {
        return getImage(position);
    }

    public HomeImageAdapter(HomeActivity mainActivity, ArrayList<ImageItem> imagePaths) {
        this.activity = mainActivity;
        this.images = imagePaths;
    }

    @Override
    public int getCount() {
        return images.size();
    }

    /**
     * Returns null for any index at or past the end instead of throwing; a negative index still
     * reaches ArrayList.get and throws. getView leaves the cell unbound when this is null.
     */
    public ImageItem getImage(int position) {
        if (position < images.size()) {
            return images.get(position);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();

            // Inflated with a null parent, so root layout params from the XML are not applied; the
            // square params set below supply the size.
            convertView = LayoutInflater.from(activity).inflate(
                    R.layout.image_item, null);
            holder.imageView = (ImageView) convertView.findViewById(R.id.img);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Recycled cells may come back with other params, so every bind forces a square of
        // BackgroundHolder.thumbSize.
        LayoutParams params = new LayoutParams(BackgroundHolder.thumbSize, BackgroundHolder.thumbSize);
        params.gravity = Gravity.CENTER;
        holder.imageView.setLayoutParams(params);


        final ImageItem item = getImage(position);
        if (item != null) {
            if (position == 0) { //if position == 0 then it is for camera....

                // The camera cell draws the item's bitmap into the middle 2/5 of a blank square:
                // at thumbSize 480 the box spans 144..336 both ways. CENTER scaling shows the
                // bitmap unscaled, since it already matches the cell.
                final Bitmap bitmap = Bitmap.createBitmap(BackgroundHolder.thumbSize, BackgroundHolder.thumbSize, Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(bitmap);
                Bitmap icon = item.getBitmap();
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setAntiAlias(true);
                if (icon != null) {
                    c.drawBitmap(icon, new Rect(0, 0, icon.getWidth(), icon.getHeight()), new Rect(c.getWidth() / 2 - BackgroundHolder.thumbSize / 5, c.getHeight() / 2 - BackgroundHolder.thumbSize / 5, c.getWidth() / 2 + BackgroundHolder.thumbSize / 5, c.getHeight() / 2 + BackgroundHolder.thumbSize / 5), paint);
                }

                holder.imageView.setImageBitmap(bitmap);
                holder.imageView.setScaleType(ScaleType.CENTER);

                holder.imageView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Devices without a camera feature get a toast instead of the capture
                        // intent.
                        if (activity.getPackageManager().hasSystemFeature(
                                PackageManager.FEATURE_CAMERA)) {
                            Intent intent = new Intent(
                                    MediaStore.ACTION_IMAGE_CAPTURE);
                            // Asks the camera app to write to temp_funny_face.jpg in the app
                            // folder on external storage. If building that path throws, the
                            // exception is only logged and the intent is still sent without
                            // EXTRA_OUTPUT.
                            try {
                                File appFolder = new File(Environment.getExternalStorageDirectory().toString() + "/Funny Photo Editor Video/source file");
                                appFolder.mkdirs();
                                File image = new File(appFolder, "temp_funny_face.jpg");
                                Uri mImageUri = Uri.fromFile(image);
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            activity.startActivityForResult(intent, 1);
                        } else {
                            Toast.makeText(activity, "camera has been used by some other applications please close them ".toString(), Toast.LENGTH_LONG).show();

                        }
                    }
                });
            } else if (position < 7) {
                // Positions 1 to 6 show the item's own thumbnail, cropped to fill the square.
                holder.imageView.setScaleType(ScaleType.CENTER_CROP);
                holder.imageView.setImageBitmap(item.getBitmap());
                holder.imageView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Extras are the image path and isfrom = 1, started with request code 54.
                        Intent intent = new Intent(activity, MainActivity.class);
                        intent.putExtra("path", item.getPath());
                        intent.putExtra("isfrom", 1);
                        activity.startActivityForResult(intent, 54);
                    }
                });

            } else if (position >= 7) {
                // the previous thumbnail, dimmed, behind a "More" label that opens the gallery
                Bitmap previousThumb = getImage(position - 1).getBitmap();

                // Here the item's own bitmap is used as the icon, not as the thumbnail.
                Bitmap icon = item.getBitmap();

                final Bitmap bitmap = Bitmap.createBitmap(BackgroundHolder.thumbSize, BackgroundHolder.thumbSize, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);

                // Since position - 1 is at least 6 and below the count, getImage returned an item
                // there; only its bitmap may be null, and then the dim layer is drawn over
                // transparency.
                if (previousThumb != null) {
                    canvas.drawBitmap(previousThumb, new Rect(0, 0, previousThumb.getWidth(), previousThumb.getHeight()), new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
                }

                // Alpha 140 of 255 darkens the copied thumbnail while leaving it visible.
                canvas.drawColor(Color.argb(140, 60, 60, 60));

                if (icon != null) {
                    // The bottom edge uses thumbSize/6 while the others use /5. At size 480 the
                    // box is 144..336 across and 144..320 down, so the icon is drawn 192 wide by
                    // 176 tall.
                    canvas.drawBitmap(icon, new Rect(0, 0, icon.getWidth(), icon.getHeight()), new Rect(canvas.getWidth() / 2 - BackgroundHolder.thumbSize / 5, canvas.getHeight() / 2 - BackgroundHolder.thumbSize / 5, canvas.getWidth() / 2 + BackgroundHolder.thumbSize / 5, canvas.getHeight() / 2 + BackgroundHolder.thumbSize / 6), null);
                }
                Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                textPaint.setColor(Color.WHITE);
                // Float division here gives exactly thumbSize/10: 48 px at 480, 30.5 px at 305.
                textPaint.setTextSize((BackgroundHolder.thumbSize * 16 * 3) / 480.0F);
                textPaint.setTextAlign(Align.CENTER);
                // The baseline is thumbSize/4 below centre, so at size 480 the label sits at y =
                // 360, below the icon.
                canvas.drawText("More", canvas.getWidth() / 2, canvas.getHeight() / 2 + (BackgroundHolder.thumbSize / 4), textPaint);

                holder.imageView.setImageBitmap(bitmap);
                holder.imageView.setScaleType(ScaleType.CENTER);

                holder.imageView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens a picker over external-storage images; the chosen image comes back
                        // under request code 345.
                        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        activity.startActivityForResult(photoPickerIntent, 345);
                    }
                });
            }

        }

        return convertView;
    }

    static class ViewHolder {
        public ImageView imageView;
    }

}
