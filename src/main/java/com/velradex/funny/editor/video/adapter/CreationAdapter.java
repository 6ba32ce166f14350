/*
 * Binds a list of CreationItem objects to rows that each hold a GIF view and a plain image view
 * from one inflated layout. getView reuses rows through a ViewHolder kept in the view's tag. It
 * fills the view that matches the item's type and sets a click on the GIF view that opens
 * ShareActivity for the item's path. The click casts the stored context to Activity, so the
 * adapter must be built with an Activity, and the result comes back under request code 54.
 */
package com.velradex.funny.editor.video.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.velradex.funny.editor.video.R;
import com.velradex.funny.editor.video.ShareActivity;
import com.velradex.funny.editor.video.model.CreationItem;

import java.util.ArrayList;

import pl.droidsonroids.gif.GifImageView;

public class CreationAdapter extends BaseAdapter {


    /**
     * Held by reference, not copied, so changes the caller makes to this list show up on the next
     * notifyDataSetChanged.
     */
    private final ArrayList<CreationItem> creations;
    private Context context;
    @Override
    public Object getItem(int position) {
        return getCreation(position);
    }
    public CreationAdapter(Context context, ArrayList<CreationItem> creations) {
        this.context = context;
        this.creations = creations;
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
        // Inflate only when there is no recycled row; the holder in the tag means findViewById
        // runs once per row rather than on every bind.
        if (convertView == null) {

            LayoutInflater vi = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.creations_view, parent, false);
            holder = new ViewHolder();

            holder.gifImage = convertView.findViewById(R.id.gif);
            holder.image = convertView.findViewById(R.id.img);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final CreationItem creation = getCreation(position);

        // The other view is cleared in each branch so a recycled row does not keep the previous
        // item's picture.
        if(creation.isGif()){
            holder.image.setImageBitmap(null);
            holder.gifImage.setImageDrawable(creation.getGifDrawable());
        }else{
            Bitmap bitmap = creation.getBitmap();
            holder.gifImage.setImageDrawable(null);
            holder.image.setImageBitmap(bitmap);

        }

        holder.gifImage.setImageDrawable(creation.getGifDrawable());
        holder.gifImage.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Extras passed: isCreation is always true, share_path is the item's file path,
                // and isPng is true exactly when the item is not a GIF.
                Intent intent = new Intent(context,ShareActivity.class);
                intent.putExtra("isCreation",true);
                intent.putExtra("share_path",creation.getPath());
                intent.putExtra("isPng",!creation.isGif());
                ((Activity)context).startActivityForResult(intent,54);
            }
        });

        return convertView;
    }
    static class ViewHolder {
        GifImageView gifImage;
        ImageView image;
    }

}
