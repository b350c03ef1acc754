/*
 * Shows one page of the first-run guide, picking the splash image by the PageNo argument that
 * newInstance stores. The open button on every page, and the image on the last page only, call
 * open. open clears the first-run flag in preferences, starts MainActivity and finishes the
 * hosting activity.
 */
package com.quavoto.douservice.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.quavoto.douservice.R;
import com.quavoto.douservice.activity.MainActivity;
import com.quavoto.douservice.util.Utility;

public class NavigationPageFragment extends BaseFragment {

    @BindView(R.id.iv_icon)
    ImageView ivIcon;
    @BindView(R.id.tv_open)
    TextView tvOpen;

    private int pageNo;
    /**
     * Indexed by page number, so PageNo must be 0, 1 or 2 or splashs[pageNo] throws.
     */
    private int[] splashs = new int[]{
            R.mipmap.image_splash_1,
            R.mipmap.image_splash_2,
            R.mipmap.image_splash_3
    };

    @Override
    protected int getContentLayout() {
        return R.layout.fragment_navigation_page;
    }

    @Override
    protected void onChildCreate(Bundle savedInstanceState) {
        // Arguments exist only when the fragment was built through newInstance.
        pageNo = getArguments().getInt("PageNo");
        // only the last page opens the app on image tap
        if (pageNo == splashs.length - 1) {
            ivIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    open();
                }
            });
        } else {
            // Every other page gets its listener set to null explicitly, so tapping the image
            // there does nothing.
            ivIcon.setOnClickListener(null);
        }
        ivIcon.setImageResource(splashs[pageNo]);
    }

    public static NavigationPageFragment newInstance(int pageNo) {

        Bundle args = new Bundle();
        // The key must match the one read back in onChildCreate.
        args.putInt("PageNo", pageNo);
        NavigationPageFragment fragment = new NavigationPageFragment();
        fragment.setArguments(args);
        return fragment;
    }


    @OnClick(R.id.tv_open)
    public void onClick() {
        open();
    }

    private void open() {
        // apply writes the FIRST_IN change to disk in the background, so open returns without
        // waiting for the write.
        sp.edit().putBoolean(Utility.FIRST_IN, false).apply();
        startActivity(new Intent(getActivity(), MainActivity.class));
        // Finishing the hosting activity keeps the guide off the back stack, so Back from
        // MainActivity does not return here.
        getActivity().finish();
    }
}
