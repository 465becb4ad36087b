package com.midato.dictionary;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start (README): launches the app as Android would and writes a PNG of its first screen.
 * Run with `mvn -q test -Dtest=StartApp`; it prints the path of the picture.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends BaseAppTest {

    @Test
    public void start() throws Exception {
        Activity activity = launch().get();
        TextView tips = activity.findViewById(R.id.tv_tips);
        waitFor("the server's tips text", () -> tips.length() > 0);
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        File file = new File("target/screens/start.png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + file.getAbsolutePath());
    }
}
