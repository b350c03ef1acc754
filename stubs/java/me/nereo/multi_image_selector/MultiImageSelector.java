package me.nereo.multi_image_selector;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Small replacement of the MultiImageSelector library, which is not served here: the calls the app
 * makes, opening MultiImageSelectorActivity, which returns the chosen paths in the
 * "select_result" String ArrayList extra as the library does.
 */
public class MultiImageSelector {

    public static final String EXTRA_RESULT = "select_result";
    public static MultiImageSelector create(Context context) {
        return new MultiImageSelector();
    }

    /**
     * This replacement lists the pictures already on the device and offers no camera.
     */
    public MultiImageSelector showCamera(boolean show) {
        return this;
    }

    /**
     * This replacement always picks one image.
     */
    public MultiImageSelector single() {
        return this;
    }

    public void start(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, MultiImageSelectorActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }
}
