/*
 * Base for the app's fragments. onCreate gets a Glide request manager and the shared preferences;
 * onCreateView inflates the subclass layout, binds ButterKnife views, stores the activity as
 * context and then calls onChildCreate. The title bar and error panel helpers look up views in
 * rootView, so they only work after inflation. Visibility hint changes and resume/pause become
 * first-visible, visible, first-invisible and invisible hooks. onFirstUserVisible waits until both
 * onActivityCreated and the first true visibility hint have called initPrepare.
 */
package com.quavoto.douservice.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.quavoto.douservice.R;
import com.quavoto.douservice.util.Utility;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

public abstract class BaseFragment extends Fragment {

    /**
     * Mode codes for initTitleBar: the LEFT values control the back area, the RIGHT values control
     * the menu and collect areas.
     */
    protected static int LEFT_NONE = 0;
    protected static int LEFT_BACK = 1;
    protected static int RIGHT_TEXT = 2;
    protected static int RIGHT_NONE = 3;
    protected static int RIGHT_DETAIL = 4;

    protected RelativeLayout rl_menu;
    protected RelativeLayout rl_back;
    protected RelativeLayout rl_collect;
    protected RelativeLayout rl_title_bar;
    protected RelativeLayout rl_net_error;
    protected TextView tv_back;
    protected TextView tv_title;
    protected TextView tv_net_error;
    protected RequestManager glide;
    protected View rootView;
    protected Context context;
    /**
     * The first resume is skipped because the first showing is reported through initPrepare
     * instead of onUserVisible.
     */
    private boolean isFirstResume = true;

    /**
     * Set by the first initPrepare call; the second call is the one that reaches
     * onFirstUserVisible.
     */
    private boolean isPrepared;
    private boolean isFirstVisible = true;
    private boolean isFirstInvisible = true;

    protected SharedPreferences sp;

    /**
     * Throws if called before onCreateView sets rootView; the reload listener goes on the error
     * text, and a layout without that text simply gets no listener.
     */
    protected void initLoadError(View.OnClickListener reload) {
        if (rootView != null) {
            rl_net_error = (RelativeLayout) rootView.findViewById(R.id.rl_net_error);
            tv_net_error = (TextView) rootView.findViewById(R.id.tv_error);
            if (tv_net_error != null) {
                tv_net_error.setOnClickListener(reload);
            }
        } else {
            throw new RuntimeException("请先设置布局");
        }
    }

    /**
     * Does nothing until initLoadError has found the panel in the layout.
     */
    protected void showLoadError() {
        if (rl_net_error != null) {
            rl_net_error.setVisibility(View.VISIBLE);
        }
    }

    protected void hideLoadError() {
        if (rl_net_error != null) {
            rl_net_error.setVisibility(View.GONE);
        }
    }

    protected void initTitleBar(int left, int title, int right) {
        // Resolves the string resource and delegates to the String overload.
        initTitleBar(left, getResources().getString(title), right);
    }

    protected void initTitleBar(int left, String title, int right) {
        if (rootView != null) {
            tv_back = (TextView) rootView.findViewById(R.id.tv_back);
            tv_title = (TextView) rootView.findViewById(R.id.tv_title);
            rl_title_bar = (RelativeLayout) rootView.findViewById(R.id.rl_title_bar);
            rl_back = (RelativeLayout) rootView.findViewById(R.id.rl_back);
            rl_menu = (RelativeLayout) rootView.findViewById(R.id.rl_menu);
            rl_collect = (RelativeLayout) rootView.findViewById(R.id.rl_collect);
            // A null title keeps whatever text the layout already has.
            if (title != null) {
                tv_title.setText(title);
            }
            // Codes other than LEFT_BACK and LEFT_NONE leave the back area's visibility as the
            // layout set it.
            if (left == LEFT_BACK) {
                rl_back.setVisibility(View.VISIBLE);
            } else if (left == LEFT_NONE) {
                rl_back.setVisibility(View.GONE);
            }
            // RIGHT_DETAIL also shows the collect area, but no mode hides it, so it keeps the
            // layout's visibility otherwise.
            if (right == RIGHT_TEXT) {
                rl_menu.setVisibility(View.VISIBLE);
            } else if (right == RIGHT_NONE) {
                rl_menu.setVisibility(View.GONE);
            } else if (right == RIGHT_DETAIL) {
                rl_menu.setVisibility(View.VISIBLE);
                rl_collect.setVisibility(View.VISIBLE);
            }
        } else {
            throw new RuntimeException("请先设置布局");
        }
    }

    protected abstract int getContentLayout();

    protected abstract void onChildCreate(Bundle savedInstanceState);

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        rootView = inflater.inflate(getContentLayout(), container, false);
        ButterKnife.bind(this, rootView);
        // context is assigned before onChildCreate so subclasses can use it there.
        context = getActivity();
        onChildCreate(savedInstanceState);
        return rootView;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        glide = Glide.with(this);
        // Uses the activity's preferences file named by Utility.SP, so all fragments share the
        // same store.
        sp = getActivity().getSharedPreferences(Utility.SP, Context.MODE_PRIVATE);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only resumes after the first report onUserVisible, and only while the visibility hint is
        // true.
        if (isFirstResume) {
            isFirstResume = false;
        } else {
            if (getUserVisibleHint()) {
                onUserVisible();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing reports invisible only while the visibility hint says the fragment is shown.
        if (getUserVisibleHint()) {
            onUserInvisible();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // The first true hint goes to initPrepare instead of onUserVisible; in a pager this hint
        // can come before or after onActivityCreated, and whichever arrives second triggers
        // onFirstUserVisible.
        if (isVisibleToUser) {
            if (isFirstVisible) {
                isFirstVisible = false;
                initPrepare();
            } else {
                onUserVisible();
            }
        } else {
            // The first false hint goes to onFirstUserInvisible; later ones go to onUserInvisible.
            if (isFirstInvisible) {
                isFirstInvisible = false;
                onFirstUserInvisible();
            } else {
                onUserInvisible();
            }
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initPrepare();
    }

    //准备就绪
    public synchronized void initPrepare() {
        // isPrepared is never reset, so any later call, such as onActivityCreated running again
        // after the view is rebuilt, calls onFirstUserVisible again. A fragment that never gets a
        // true hint only reaches the prepared state.
        if (isPrepared) {
            onFirstUserVisible();
        } else {
            isPrepared = true;
        }
    }

    //第一次可见
    protected void onFirstUserVisible() {

    }

    //每次可见
    protected void onUserVisible() {
    }

    //第一次不可见
    protected void onFirstUserInvisible() {
    }


    //每次不可见
    protected void onUserInvisible() {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        //释放内存
        Glide.get(getContext()).clearMemory();
    }
}
