/*
 * Drives the app's Weex modules without a Weex runtime. start runs the two servers and fixes the
 * environment before any module exists. module makes and caches one instance per class name. call
 * finds a @JSMethod by reflection and invokes it with a callback that copies Weex's one-shot
 * replies. settle pumps the Robolectric main looper so that posted work and replies land. run, and
 * AgentTest, combine these with nextActivity and print to open and read the screens that calls
 * start.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import standin.BackendServer;
import standin.CameraServer;

/**
 * The start: does the Weex host's part under Robolectric. It starts the camera and backend
 * stand-ins and points the app at them, gives the modules an instance on an Activity, calls the JS
 * methods listed in the calls file (a line each: module, method, options as JSON), prints each
 * reply, and starts each activity that a call opens, printing what its screen shows.
 * Run it with: mvn test -Dtest=WeexHost [-Dcalls=FILE]
 */
@RunWith(RobolectricTestRunner.class)
public class WeexHost {
    /** The SSID of the camera's access point, as Android reports it (with its quotes). */
    public static final String CAMERA_SSID = "\"CAMERA000001.OSC\"";

    /**
     * Made anew in start for each test and stopped in stop; public so tests can reach the servers.
     */
    public CameraServer camera;
    public BackendServer backend;
    /**
     * The Activity that every module's WXSDKInstance is built on; module must not run before start
     * sets it.
     */
    public Activity page;
    /**
     * Keyed by the class name given to module, so repeated calls in one test reach the same object
     * and its state.
     */
    private final Map<String, WXSDKEngine.DestroyableModule> modules = new HashMap<>();

    @Before
    public void start() throws Exception {
        // The servers come first because their addresses feed the properties below.
        camera = new CameraServer();
        backend = new BackendServer(new File("stubs/standin/houses.json"), Files.createTempDirectory("uploads").toFile());
        // Set before any module is made, so code that reads these properties finds the servers;
        // HttpConnector reads camera.address again on every request.
        System.setProperty("camera.address", camera.address());
        System.setProperty("agent.baseUrl", backend.baseUrl());
        // Fixes ANDROID_ID, which ExampleUtil.getDeviceId returns, so the device id is the same on
        // every run.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        setWifi(CAMERA_SSID);
        // setup takes the Activity through create, start and resume, so it is live when modules
        // use it.
        page = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stop() {
        // @After runs even when the test fails, so both servers are always stopped.
        camera.stop();
        backend.stop();
    }

    /** Puts the phone on the Wi-Fi network with this SSID. */
    public static void setWifi(String ssid) {
        // A connected, available Wi-Fi NetworkInfo with subtype 0.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // The SSID travels in extraInfo with its quotes, as in CAMERA_SSID.
        wifi.setExtraInfo(ssid);
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Replaces the shadow's TYPE_WIFI entry, so calling again later switches networks.
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
    }

    /** The page's instance of a module, made on first use as Weex does. */
    public WXSDKEngine.DestroyableModule module(String name) throws Exception {
        WXSDKEngine.DestroyableModule instance = modules.get(name);
        if (instance == null) {
            // Made by reflection from com.evlevex.agent.<name> through a public no-argument
            // constructor; a missing class or constructor throws.
            instance = (WXSDKEngine.DestroyableModule) Class.forName("com.evlevex.agent." + name).getConstructor().newInstance();
            // Binds the module to page.
            instance.mWXSDKInstance = new WXSDKInstance(page);
            modules.put(name, instance);
        }
        return instance;
    }

    /** Calls a module's JS method as Weex does: its callback takes no reply after an invoke. */
    public void call(String module, String method, JSONObject options, Consumer<Object> replies) throws Exception {
        // A one-element array lets the anonymous callback set the flag; once true, it stays true
        // and every later reply is dropped.
        boolean[] dropped = {false};
        JSCallback callback = new JSCallback() {
            @Override
            public void invoke(Object data) {
                // invoke delivers first and only then sets the flag, so its own reply still gets
                // through; invokeAndKeepAlive may reply any number of times before that.
                invokeAndKeepAlive(data);
                dropped[0] = true;
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                if (!dropped[0]) replies.accept(data);
            }
        };
        WXSDKEngine.DestroyableModule instance = module(module);
        // getMethods lists public methods, inherited ones included; the first one with this name
        // and @JSMethod wins, so overloads are not told apart.
        for (Method each : instance.getClass().getMethods()) {
            if (each.getName().equals(method) && each.isAnnotationPresent(JSMethod.class)) {
                // A method with no parameters gets none; any other is assumed to take (options,
                // callback). Exceptions thrown inside come back wrapped in
                // InvocationTargetException.
                each.invoke(instance, each.getParameterCount() == 0 ? new Object[0] : new Object[]{options, callback});
                return;
            }
        }
        // Reached when no public @JSMethod has the name, such as a misspelt method in the calls
        // file.
        throw new NoSuchMethodException(module + "." + method);
    }

    /** Runs the main looper while other threads work, until done or after millis. */
    public static boolean settle(BooleanSupplier done, long millis) throws InterruptedException {
        // A wall-clock deadline. Each pass idles the looper, checks done and sleeps 20 ms, so 1000
        // ms gives about 50 checks.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // idle runs the main-thread messages posted so far, including runOnUiThread work from
            // other threads; only after that can done see its effects.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        // One more idle after the deadline runs work that was posted during the last sleep.
        shadowOf(Looper.getMainLooper()).idle();
        return done.getAsBoolean();
    }

    /** The next activity that the app started, created and resumed, or null. */
    public static <T extends Activity> T nextActivity(Class<T> type) {
        // getNextStartedActivity removes the intent from the queue whether or not it matches, so
        // on a mismatch this returns null and that start is lost.
        Intent intent = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) return null;
        // Built with the started Intent so that the activity's getIntent carries its extras.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        return controller.setup().get();
    }

    /** What a screen shows: its texts and lists, one a line, in layout order. */
    public static void print(View view, String indent, StringBuilder out) {
        // Button is a TextView, so button labels print here too; empty texts are left out.
        if (view instanceof TextView) {
            if (((TextView) view).getText().length() > 0) out.append(indent).append(((TextView) view).getText()).append('\n');
        } else if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                out.append(indent).append(i == list.getSelectedItemPosition() ? "[x] " : "[ ] ").append(list.getAdapter().getItem(i)).append('\n');
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Each level of nesting adds two spaces of indent.
                print(((ViewGroup) view).getChildAt(i), indent + "  ", out);
            }
        } else if (view.getVisibility() == View.VISIBLE) {
            // Any other visible leaf, such as an ImageView, prints only its class name in
            // brackets.
            out.append(indent).append('[').append(view.getClass().getSimpleName()).append("]\n");
        }
    }

    @Test
    public void run() throws Exception {
        // The calls file comes from -Dcalls, or else example/calls.txt, relative to the working
        // directory.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")))) {
            if (line.isBlank() || line.startsWith("#")) continue;
            // Split into at most three words so the options JSON keeps its spaces: m f {"a": 1}
            // gives m, f and {"a": 1}.
            String[] words = line.trim().split("\\s+", 3);
            // A line of two words calls with empty options; a line of one word fails at words[1].
            JSONObject options = words.length > 2 ? JSON.parseObject(words[2]) : new JSONObject();
            System.out.println("> " + words[0] + "." + words[1] + " " + options.toJSONString());
            int[] replies = {0};
            call(words[0], words[1], options, data -> {
                replies[0]++;
                String reply = JSON.toJSONString(data);
                // A reply over 300 characters, such as a base64 QR code, prints its first 300
                // characters and its full length.
                System.out.println("< " + (reply.length() > 300 ? reply.substring(0, 300) + "... (" + reply.length() + " characters)" : reply));
            });
            // Waits up to a second for the first reply; a call that never replies just costs that
            // second.
            settle(() -> replies[0] > 0, 1000);
            // peek leaves the intent queued; nextActivity takes it.
            Intent opened = shadowOf((Application) RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            if (opened != null) {
                Activity screen = nextActivity(Class.forName(opened.getComponent().getClassName()).asSubclass(Activity.class));
                // Always waits 1.5 s so that threads started by the new screen can fill it before
                // printing.
                settle(() -> false, 1500);
                StringBuilder shown = new StringBuilder();
                // Starts from the decor view so that everything in the window is printed.
                print(screen.getWindow().getDecorView(), "  ", shown);
                System.out.print("  screen " + screen.getClass().getSimpleName() + ":\n" + shown);
            }
        }
    }
}
