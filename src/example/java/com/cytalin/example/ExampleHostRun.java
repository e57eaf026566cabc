/*
 * Runs ExampleHostActivity under Robolectric, which is the host here: it starts the activity with
 * the system properties example.input, example.type, example.width and example.height, and pumps
 * the main looper until the activity finishes (or 60 s pass).
 */
package com.cytalin.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ExampleHostRun {
    @Test
    public void run() throws Exception {
        Intent intent = new Intent()
                .putExtra(ExampleHostActivity.EXTRA_INPUT, System.getProperty("example.input"))
                .putExtra(ExampleHostActivity.EXTRA_TYPE, System.getProperty("example.type", "WITH_PRESTART"))
                .putExtra(ExampleHostActivity.EXTRA_WIDTH, Integer.getInteger("example.width", 640))
                .putExtra(ExampleHostActivity.EXTRA_HEIGHT, Integer.getInteger("example.height", 480))
                .putExtra(ExampleHostActivity.EXTRA_STORAGE,
                        Files.createTempDirectory("example").toString());
        ActivityController<ExampleHostActivity> controller =
                Robolectric.buildActivity(ExampleHostActivity.class, intent).setup();
        long deadline = System.currentTimeMillis() + 60000;
        while (!controller.get().isFinishing() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        controller.pause().stop().destroy();
    }
}
