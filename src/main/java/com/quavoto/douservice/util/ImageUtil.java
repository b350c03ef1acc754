package com.quavoto.douservice.util;

import android.content.Context;
import android.widget.ImageView;

import com.quavoto.douservice.R;
import com.quavoto.douservice.glide.GlideCircleTransform;
import com.quavoto.douservice.glide.GlideRoundTransform;
import com.bumptech.glide.Glide;

/**
 * Glide 加载图片的常用写法
 */
public class ImageUtil {

    public static void loadImage(Context context, String url, ImageView imageView) {
        Glide.with(context).load(url).centerCrop().into(imageView);
    }

    /**
     * 圆形头像，加载中和失败时显示默认头像
     */
    public static void loadCircleImage(Context context, String url, ImageView imageView) {
        Glide.with(context).load(url)
                .transform(new GlideCircleTransform(context))
                .placeholder(R.mipmap.default_user_face)
                .error(R.mipmap.default_user_face)
                .into(imageView);
    }

    public static void loadRoundImage(Context context, String url, ImageView imageView) {
        Glide.with(context).load(url).transform(new GlideRoundTransform(context)).into(imageView);
    }
}
