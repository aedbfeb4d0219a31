package com.elvinex.d2r;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start (mvn -Pstart test): launches the app as the launcher does, with the engine's
 * stand-in and Download/DOOM Mobile made for the run, writes target/start.png and prints the
 * screen's texts, the engine's log and the app's log.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h400dp-land")
public class Start {
    @Test
    public void start() throws Exception {
        Game.makeData();
        ActivityController<DmActivity> c = Game.start();
        View root = c.get().getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen " + root.getWidth() + "x" + root.getHeight() + ": " + png.getAbsolutePath());
        for (TextView t : Game.find(root, TextView.class))
            if (t.isShown()) System.out.println("text: " + t.getText());
        System.out.println("on-screen pad: " + !Game.find(root, DoomPadView.class).isEmpty());
        System.out.println("---- " + Game.context().getFilesDir() + "/dm/boot.log ----");
        System.out.print(Game.bootLog());
        System.out.println("---- log ----");
        for (org.robolectric.shadows.ShadowLog.LogItem l : org.robolectric.shadows.ShadowLog.getLogs())
            System.out.println(l.tag + ": " + l.msg);
    }
}
