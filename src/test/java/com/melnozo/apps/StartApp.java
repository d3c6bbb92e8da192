package com.melnozo.apps;

import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start, not a test: the stand-in store, then the store screen under Robolectric, its texts printed. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test public void start() throws Exception {
        Store.up();
        final MainActivity a = Robolectric.setupActivity(MainActivity.class);
        JobsTest.await(() -> JobsTest.find(a, "الإصدار 12") != null);
        for (TextView t : JobsTest.texts(a.getWindow().getDecorView(), new ArrayList<TextView>())) System.out.println(t.getText());
    }
}
