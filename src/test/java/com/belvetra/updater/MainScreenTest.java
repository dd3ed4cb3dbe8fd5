package com.belvetra.updater;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;

public class MainScreenTest extends AppTestBase {

    @Test
    public void launcherOpensTheMainScreenNeverChecked() throws Exception {
        Activity main = launch();
        assertEquals("Last checked:\nNever checked\n", row(main, R.id.list, 0));
        assertEquals(1, ((android.widget.ListView) main.findViewById(R.id.list)).getAdapter().getCount());
    }
}
