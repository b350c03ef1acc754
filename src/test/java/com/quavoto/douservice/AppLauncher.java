package com.quavoto.douservice;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app here, where Robolectric is its host (not a test: only the README's start command
 * runs it). Android's part: MyApplication from the manifest, the launcher activity, then each
 * activity the app starts, against the stub API server. Prints each screen that opened and the texts
 * on the last one, and saves that screen as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher extends AppRunner {

    /**
     * Marked as a test only so the Robolectric runner builds the app and its Android environment;
     * nothing is asserted.
     */
    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity screen = AppRunner.open(launch);
        System.out.println("screen: " + screen.getClass().getSimpleName());
        // 屏幕跳转后，再给新屏幕 6 秒（虚拟时间）去加载数据
        for (int quiet = 0; quiet < 600; quiet++) {
            // Each pass lets 10 ms of virtual time run and sleeps 10 ms of real time, so answers
            // on request threads can arrive; 600 quiet passes make the 6 s.
            AppRunner.advance(10);
            Thread.sleep(10);
            Intent next = AppRunner.nextStarted();
            if (next != null) {
                screen = AppRunner.open(next);
                System.out.println("screen: " + screen.getClass().getSimpleName());
                // The count starts over for each new screen, so the loop ends only after 6 s in
                // which no activity was started.
                quiet = 0;
            }
        }
        View root = screen.getWindow().getDecorView();
        System.out.println("texts on " + screen.getClass().getSimpleName() + ":");
        printTexts(root);
        // The size comes from the layout done by setup; a width or height of 0 would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target directory must exist there
        // or opening the stream fails.
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // A view that is hidden, sits under a hidden parent or is clipped entirely off screen is
        // skipped, along with all its children.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
