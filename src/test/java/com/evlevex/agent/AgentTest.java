/*
 * Base class for tests that drive the app's modules through one WeexHost. Before each test it
 * nulls every static field whose type is its own class in the four singleton classes, then starts
 * the host. The helpers call a JS method and wait for its first reply, open the house screen, tap
 * slots, and route a child screen's result back to the house screen. Waiting always goes through
 * WeexHost.settle, which runs the main looper while camera and download threads work.
 */
package com.evlevex.agent;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.evlevex.agent.network.HttpConnector;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import host.WeexHost;

/**
 * Runs each test on the example's Weex host, with the stand-ins started and the singletons that a
 * host process would keep for its whole life made anew.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AgentTest {
    /**
     * JUnit makes a new test object per test, so each test gets a fresh host and module cache.
     */
    protected final WeexHost host = new WeexHost();

    @Before
    public void startHost() throws Exception {
        for (Class<?> type : new Class<?>[]{panoramicCamera.class, DingShareActivity.class, WxShareImgActivity.class, HttpConnector.class}) {
            for (Field field : type.getDeclaredFields()) {
                // A field typed as its own class is taken as the singleton holder, such as
                // HttpConnector._httpConnector. Setting it to null on the class means getInstance
                // builds anew, so no Context or session is carried over from an earlier test.
                if (field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        // Started only after the reset, so nothing the host makes meets an old singleton.
        host.start();
    }

    @After
    public void stopHost() {
        host.stop();
    }

    /** Calls a JS method and returns its reply, or null when none comes within a second. */
    protected JSONObject call(String module, String method, String options) throws Exception {
        // Replies may be added from a worker thread while the main thread checks the list, so a
        // thread-safe list is used.
        List<Object> replies = new CopyOnWriteArrayList<>();
        host.call(module, method, JSON.parseObject(options), replies::add);
        WeexHost.settle(() -> !replies.isEmpty(), 1000);
        // Only the first reply is returned, cast to JSONObject; later ones are ignored.
        return replies.isEmpty() ? null : (JSONObject) replies.get(0);
    }

    /** Opens the house screen for a house through initRoom, its data loaded. */
    protected HouseActivity openHouse(String house) throws Exception {
        call("UnitoAndroidModule", "initRoom", "{\"h_number\":\"" + house + "\",\"number\":\"T1\",\"type\":\"used\"}");
        HouseActivity screen = WeexHost.nextActivity(HouseActivity.class);
        assertNotNull(screen);
        // Waits up to 3 s until the fourth group holds children.
        WeexHost.settle(() -> group(screen, 4).getChildCount() > 0, 3000);
        // lets the camera session that onResume asks for arrive too
        WeexHost.settle(() -> false, 200);
        return screen;
    }

    protected static LinearLayout group(HouseActivity screen, int index) {
        int[] ids = {R.id.oneLinearlayout, R.id.twoLinearlayout, R.id.threeLinearlayout, R.id.fourLinearlayout};
        // index is 1-based: 1 to 4 map to ids[0] to ids[3], and 0 or 5 throws.
        return screen.findViewById(ids[index - 1]);
    }

    /** Taps a slot, or the add button after the slots, and returns the screen that it opens. */
    protected static <T extends Activity> T tap(HouseActivity screen, int index, int itemIndex, Class<T> opens) {
        // itemIndex counts children from 0; the position just after the last slot is the add
        // button.
        View slot = group(screen, index).getChildAt(itemIndex);
        // performClick runs the listener at once, and the listener starts the activity that
        // nextActivity then takes.
        slot.performClick();
        return WeexHost.nextActivity(opens);
    }

    /** Photographs a slot through the capture screen and hands the photo back to the house. */
    protected static Intent capture(HouseActivity house, int index, int itemIndex) throws Exception {
        SpinnerActivity spinner = tap(house, index, itemIndex, SpinnerActivity.class);
        // Starts the capture thread; returnResult waits for the screen to finish.
        spinner.findViewById(R.id.take_picture).performClick();
        returnResult(house, spinner);
        return shadowOf(spinner).getResultIntent();
    }

    /** Hands a screen's result back to the house screen that opened it. */
    protected static void returnResult(HouseActivity screen, Activity from) throws InterruptedException {
        // Waits up to 3 s for finish, which onCompleted requests after the download.
        WeexHost.settle(from::isFinishing, 3000);
        // Passes the child's Intent to Robolectric's receiveResult, which uses it to deliver the
        // result code and data to the house screen.
        shadowOf(screen).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }
}
