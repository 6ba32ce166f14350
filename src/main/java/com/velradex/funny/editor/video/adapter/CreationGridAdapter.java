/*
 * Feeds HomeActivity's grid of saved creations, showing each creation's GIF drawable or bitmap in
 * a square whose side is BackgroundHolder.thumbSize. Each cell also has a second image view on top
 * that serves as an overlay. When showMore is set, the last cell's overlay is a generated bitmap:
 * a dim layer, an icon and a "More" label. Every other cell has its overlay cleared. Rows are
 * recycled through a ViewHolder stored in the view's tag, and the adapter sets no click listeners
 * itself.
 */
package com.velradex.funny.editor.video.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.velradex.funny.editor.video.BackgroundHolder;
import com.velradex.funny.editor.video.R;
import com.velradex.funny.editor.video.activity.HomeActivity;
import com.velradex.funny.editor.video.model.CreationItem;

import java.util.ArrayList;

public class CreationGridAdapter extends BaseAdapter {

    private final ArrayList<CreationItem> creations;
    /**
     * When true, the overlay is drawn on the last real creation; the count is not increased, so no
     * extra cell is added for it.
     */
    private final boolean showMore;
    private HomeActivity activity;

    @Override
    public Object getItem(int position) {
        return getCreation(position);
    }

    public CreationGridAdapter(HomeActivity mainActivity, ArrayList<CreationItem> creations, boolean showMoreItem) {
        this.activity = mainActivity;
        this.creations = creations;
        this.showMore = showMoreItem;
    }

    @Override
    public int getCount() {
        return creations.size();
    }

    public CreationItem getCreation(int position) {
        return creations.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Inflation and the findViewById lookups happen only for new cells; recycled cells reuse
        // the holder saved in their tag.
        if (convertView == null) {

            LayoutInflater vi = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.creation_grif_view, parent, false);
            holder = new ViewHolder();

            holder.gifImage = convertView.findViewById(R.id.gif_img);
            holder.moreImage = convertView.findViewById(R.id.more);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final CreationItem creation = getCreation(position);
        // One params object sizes both views to the same BackgroundHolder.thumbSize square, so the
        // overlay covers the image exactly.
        RelativeLayout.LayoutParams params= new RelativeLayout.LayoutParams(BackgroundHolder.thumbSize, BackgroundHolder.thumbSize);

        holder.gifImage.setLayoutParams(params);
        holder.moreImage.setLayoutParams(params);

        // GIF creations supply an animated drawable, and the others supply a static bitmap, both
        // shown in the same view.
        if (creation.isGif()) {
            holder.gifImage.setImageDrawable(creation.getGifDrawable());
        } else {
            holder.gifImage.setImageBitmap(creation.getBitmap());
        }

        // the last cell gets a dimmed "More" overlay
        if (showMore && position == getCount() - 1) {
            // A new ARGB_8888 bitmap the size of the cell is made on each bind of the last cell.
            // The fill has alpha 140 of 255, about 55% opaque, so the thumbnail below stays
            // visible.
            Bitmap bitmap = Bitmap.createBitmap(BackgroundHolder.thumbSize, BackgroundHolder.thumbSize, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bitmap);
            c.drawColor(Color.argb(140, 60, 60, 60));

			// decodeResource can return null if the resource cannot be decoded, so the icon is
			// only drawn when it loaded.
			Bitmap icon = BitmapFactory.decodeResource(activity.getResources(), R.mipmap.more);

            if (icon!= null) {
                // The icon box is a square 2 * size / 5 wide. At size 480 it spans 144..336 by
                // 144..336.
                c.drawBitmap(icon, new Rect(0, 0, icon.getWidth(), icon.getHeight()), new Rect(c.getWidth()/2-BackgroundHolder.thumbSize/5, c.getHeight()/2-BackgroundHolder.thumbSize/5, c.getWidth()/2+BackgroundHolder.thumbSize/5, c.getHeight()/2+BackgroundHolder.thumbSize/5), null);
            }

            // Text size is thumbSize*48/480 in integer math, i.e. thumbSize/10 rounded down: 48 px
            // at 480, 30 px at 300. The baseline sits thumbSize/4 below centre, y = 360 at size
            // 480, just under the icon box that ends at 336.
            Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG); textPaint.setColor(Color.WHITE); textPaint.setTextSize((BackgroundHolder.thumbSize*16*3)/480); textPaint.setTextAlign(Paint.Align.CENTER); c.drawText("More", c.getWidth()/2, c.getHeight()/2+(BackgroundHolder.thumbSize/4), textPaint);


            holder.moreImage.setImageBitmap(bitmap);
        } else {
            // a recycled view may still hold the overlay
            holder.moreImage.setImageDrawable(null);
        }


        return convertView;
    }

    static class ViewHolder {
        ImageView gifImage, moreImage;
    }

}
