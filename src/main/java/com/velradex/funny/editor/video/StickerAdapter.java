/*
 * Fills a grid with sticker images taken from resource ids and returns the tapped one to the
 * hosting ListActivity. A tap sets an OK result holding this adapter's group position and the
 * tapped index, then finishes that activity. The context must be a ListActivity, or the cast fails
 * on the first tap.
 */
package com.velradex.funny.editor.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

public class StickerAdapter extends BaseAdapter {
    /**
     * The array is held as given; each entry is a drawable resource id used directly as the image.
     */
    private final Integer[] stickerIds;
    private final int groupPos;
    private Context context;

    public StickerAdapter(Context context, Integer[] stickerIds, int groupPos) {
        this.context = context;
        this.stickerIds = stickerIds;
        this.groupPos = groupPos;
    }

    @Override
    public int getCount() {
        return stickerIds.length;
    }

    @Override
    public Object getItem(int position) {
        return getSticker(position);
    }

    public Integer getSticker(int position) {
        return stickerIds[position];
    }

    @Override
    public long getItemId(int position) {
        // Every position reports id 0, so ids cannot tell stickers apart.
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;

        if (view == null) {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            view = layoutInflater.inflate(R.layout.grid_text_view, viewGroup, false);
            holder = new ViewHolder();
            holder.imageView = (ImageView) view.findViewById(R.id.label);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // The image is set on every bind because a recycled row still shows the sticker it
        // displayed before.
        holder.imageView.setImageResource(stickerIds[position]);
        // A new listener on each bind keeps the captured position tied to the row's current
        // sticker.
        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent result = new Intent();
                result.putExtra("grp_pos", groupPos);
                result.putExtra("sticker_pos", position);
                ((ListActivity) context).setResult(Activity.RESULT_OK, result);
                ((ListActivity) context).finish();
            }
        });

        return view;
    }

    static class ViewHolder {
        ImageView imageView;
    }
}
