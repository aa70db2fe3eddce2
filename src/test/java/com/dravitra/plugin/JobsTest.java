package com.dravitra.plugin;

import static com.dravitra.plugin.TestSupport.*;
import static org.junit.Assert.*;

import com.atakmap.android.maps.MapView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** One short test a job, through the plugin as the host starts it. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.tearDown();
    }

    @Test
    public void traccarTrackersReachTheMap() throws Exception {
        startServers(false);
        startPlugin("medium");
        waitFor("two Traccar markers", () -> MapView.getMapView().getRootGroup().getItems().size() == 2);
    }
}
