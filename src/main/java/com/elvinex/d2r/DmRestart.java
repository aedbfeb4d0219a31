package com.elvinex.d2r;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

import java.io.File;

/**
 * Invisible restart entry point: kill the running game process, then start
 * a fresh game activity in a new task.
 */
public class DmRestart extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int pid = getIntent().getIntExtra("pid", 0);
        // Pid 0 means no process was given; this process never kills itself.
        if (pid > 0 && pid != android.os.Process.myPid()) {
            // Optional grace in ms before the kill, during which the process
            // may end by itself; 0 kills at once.
            for (int w = getIntent().getIntExtra("grace", 0) / 20; w > 0
                    && new File("/proc/" + pid).exists(); w--) SystemClock.sleep(20);
            // With grace 1000 the loop above checks up to 50 times at 20 ms each.
            android.os.Process.killProcess(pid);
            // killProcess only signals: wait, bounded, until the process is gone.
            for (int i = 0; i < 100 && new File("/proc/" + pid).exists(); i++) SystemClock.sleep(20);
        }
        // CLEAR_TASK gives the game a fresh task instead of resuming the old one.
        startActivity(new Intent(this, DmActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        finish();
        // End this process as well.
        Runtime.getRuntime().exit(0);
    }
}
