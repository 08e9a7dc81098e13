/*
 * Shows a full-screen dialog with a transparent window background that pages through help screens,
 * each pairing a string resource with an image resource, with a row of dot indicators under the
 * pager. onCreateView builds an insertion-ordered map of text to image resources, hands it to
 * ViewPagerAdapter, creates one dot per page and keeps only the dot of the selected page active
 * through a page-change callback. onStart stretches the window to fill the screen, and the close
 * button dismisses the dialog.
 */
package com.valvino.intervalometer.scan;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager2.widget.ViewPager2;

import com.valvino.intervalometer.R;
import com.google.android.material.button.MaterialButton;

import java.util.LinkedHashMap;

public class HelpDialogFragment extends DialogFragment {

    private ViewPager2 viewPager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View helpView = inflater.inflate(R.layout.help_dialog, container, false);
        viewPager = helpView.findViewById(R.id.help_view_pager);
        // A LinkedHashMap keeps insertion order, so the pages appear in the order they are put
        // below. Because the string resource is the key, a text can appear only once.
        LinkedHashMap<Integer, Integer> mHelpMessages = new LinkedHashMap<>();
        mHelpMessages.put(R.string.help_1, R.drawable.help_1);
        mHelpMessages.put(R.string.help_2, R.drawable.help_2);
        mHelpMessages.put(R.string.help_3, R.drawable.help_3);
        mHelpMessages.put(R.string.help_4, R.drawable.help_4);
        mHelpMessages.put(R.string.help_5, R.drawable.help_5);
        mHelpMessages.put(R.string.help_6, R.drawable.help_6);
        mHelpMessages.put(R.string.help_7, R.drawable.help_7);
        // The last page gets image resource 0, and setImageResource(0) sets no image, so that page
        // shows text only.
        mHelpMessages.put(R.string.help_8, 0);

        ViewPagerAdapter viewPagerAdapter = new ViewPagerAdapter(getContext(), mHelpMessages, viewPager);
        viewPager.setAdapter(viewPagerAdapter);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        MaterialButton btn_close = helpView.findViewById(R.id.btn_help_close);
        btn_close.setOnClickListener(doneAction);

        // The dot count comes from the adapter, eight here, so every position passed to
        // onPageSelected is a valid index into dots.
        final Integer dotsCount = viewPagerAdapter.getItemCount();
        final ImageView[] dots = new ImageView[dotsCount];

        for (int i = 0; i < dotsCount; i++) {
            dots[i] = new ImageView(getContext());
            dots[i].setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.non_active_dot));

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);

            // These margins are raw pixels, 8 on the left and 8 on the right, not dp.
            params.setMargins(8, 0, 8, 0);

            LinearLayout ll = helpView.findViewById(R.id.help_slider_dots);
            ll.addView(dots[i], params);
        }
        // The pager opens on its first page, so that dot is marked active before any page change
        // fires.
        dots[0].setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.active_dot));

        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // Every dot is reset first and then dots[position] is marked, which keeps exactly
                // one dot active. For example, moving to the third page (position 2) greys all
                // eight dots and lights the third.
                for (int i = 0; i < dotsCount; i++) {
                    dots[i].setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.non_active_dot));
                }
                dots[position].setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.active_dot));
            }
        });
        return helpView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The window size is set in onStart because the dialog's window exists and is being shown
        // at this point.
        getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    }

    /**
     * The listener is kept in a field and attached to the close button in onCreateView.
     */
    View.OnClickListener doneAction = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            getDialog().dismiss();
        }
    };
}
