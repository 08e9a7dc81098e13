/*
 * Supplies help pages to a ViewPager2. The constructor splits the ordered map into parallel lists
 * of string and image resource IDs. onCreateViewHolder inflates a help_page view, and
 * onBindViewHolder fills its text and image for the given position.
 */
package com.valvino.intervalometer.scan;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.valvino.intervalometer.R;
import com.google.android.material.textview.MaterialTextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class ViewPagerAdapter extends RecyclerView.Adapter<ViewPagerAdapter.ViewHolder> {
    private final LayoutInflater mInflater;
    private Context mContext;
    private List<BluetoothDevice> mDeviceList;
    private LinkedHashMap<Integer, Integer> helpMessages;
    private ArrayList<Integer> helpTextArray, helpImageArray;
    public View currentItemView;

    ViewPagerAdapter(Context context, LinkedHashMap<Integer, Integer> mHelpMessages, ViewPager2 pager2) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        helpMessages = mHelpMessages;
        // The keySet and values of a LinkedHashMap iterate in the same insertion order, so index i
        // in both lists belongs to the same page.
        helpTextArray = new ArrayList<>(mHelpMessages.keySet());
        helpImageArray = new ArrayList<>(mHelpMessages.values());

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.help_page, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // String resources are resolved through the context each time a page is bound.
        String helpText = mContext.getResources().getString(helpTextArray.get(position));
        holder.helpText.setText(helpText);
        holder.helpImageView.setImageResource(helpImageArray.get(position));
    }

    @Override
    public int getItemCount() {
        // The count comes from the map, which has as many entries as each of the two lists, so
        // every position has a text and an image.
        return helpMessages.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public MaterialTextView helpText;
        public ImageView helpImageView;

        /**
         * The child views are looked up once per holder and reused when ViewPager2 recycles the
         * holder for another page.
         */
        ViewHolder(View view) {
            super(view);
            helpText = view.findViewById(R.id.help_text);
            helpImageView = view.findViewById(R.id.help_image_view);
        }
    }
}
