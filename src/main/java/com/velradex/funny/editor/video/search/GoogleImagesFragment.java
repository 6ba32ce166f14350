/*
 * Passes 0 as list address, so its grid stays empty until a search; its isfrom is 6. It adds a
 * search bar above the grid inside the root built by ImageGridFragment. Each Search click loads
 * the search address with the typed word appended.
 */
package com.velradex.funny.editor.video.search;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.velradex.funny.editor.video.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The Google tab: the images found for a word the user types.
 */
public class GoogleImagesFragment extends ImageGridFragment {

    public static List<String> imageUrls = new ArrayList<>();

    public GoogleImagesFragment() {
        super(imageUrls, 6, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        LinearLayout bar = new LinearLayout(getActivity());
        final EditText word = new EditText(getActivity());
        word.setHint("Search images");
        Button search = new Button(getActivity());
        search.setText("Search");
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The word is trimmed and URI-encoded, so "red cat " becomes red%20cat; an empty
                // word still loads the bare search address.
                load(getString(R.string.google_search_url) + Uri.encode(word.getText().toString().trim()));
            }
        });
        bar.addView(word, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        bar.addView(search);
        // Index 0 puts the bar above the grid, which the superclass has already added.
        root.addView(bar, 0);
        return view;
    }
}
