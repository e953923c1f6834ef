/*
 * Runs the app under Robolectric against a real API server process and prints what happens instead
 * of asserting it. The @BeforeClass hook launches the server as a child JVM and waits for its
 * port. The single test then waits for the application's background startup to store a token and
 * an update decision, opens both screens and draws each into a PNG. The @AfterClass hook ends the
 * child process. Every outcome is printed rather than checked, so a timeout or a missing result
 * still lets the run continue.
 */
package com.dratavik.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import app.auth.TokenStore;
import app.config.AppConfig;
import app.update.DecisionHolder;
import app.update.UpdateDecision;
import com.dratavik.webshell.WebShellActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.net.Socket;

/**
 * Starts the app under Robolectric, its Android host here: `mvn -q test -Dtest=StartApp`. It runs
 * the API stand-in (stubs/api) on port 8080, where the app's settings point, lets Robolectric
 * create MainApplication, opens MainActivity and then the web shell screen on the page that the
 * update policy names, saves a PNG of each screen under target/ and prints what the app did.
 * (Not a test: its name keeps it out of `mvn test`.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /**
     * The child server process shared by the class hooks: started before the test and destroyed
     * after it.
     */
    private static Process apiServer;

    @BeforeClass
    public static void startApiStandIn() throws Exception {
        File log = new File("target/api-server.log");
        // Uses the running JVM's java launcher to run the server directly from its source file,
        // with stdout and stderr merged into the log file.
        apiServer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/api/ApiServer.java", "8080")
                .redirectErrorStream(true).redirectOutput(log).start();
        // Tries to connect every 100 ms, and the socket is closed at once because it only proves
        // the port is open. The loop gives up if the child has exited or once 300 retries have
        // failed, about 30 seconds.
        for (int i = 0; ; i++) {
            try (Socket ignored = new Socket("localhost", 8080)) {
                break;
            } catch (Exception notYet) {
                if (!apiServer.isAlive() || i == 300) {
                    throw new IllegalStateException("the API stand-in did not start; see " + log);
                }
                Thread.sleep(100);
            }
        }
        System.out.println("Started the API stand-in: java stubs/api/ApiServer.java 8080 (log: " + log + ")");
    }

    @AfterClass
    public static void stopApiStandIn() {
        // destroy asks the child process to end and does not wait for it to exit.
        apiServer.destroy();
    }

    @Test
    public void start() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        System.out.println("MainApplication created; its start runs the guest login and the update check");
        // Waits up to 300 × 100 ms for both a decision and a non-empty access token, since the
        // guest login and the update check finish in the background. After the limit it carries on
        // either way.
        for (int i = 0; i < 300 && (DecisionHolder.getCurrent() == null || isEmpty(TokenStore.getAccessToken(app))); i++) {
            Thread.sleep(100);
        }
        String token = TokenStore.getAccessToken(app);
        // Only the token's length is printed, never the token itself.
        System.out.println("Startup guest login: " + (isEmpty(token) ? "no token" : "access token stored (" + token.length() + " chars)"));
        UpdateDecision decision = DecisionHolder.getCurrent();
        System.out.println("Update decision: " + (decision == null ? "none yet"
                : decision.getReason() + ", blocked=" + decision.isBlocked() + ", web view URL=" + AppConfig.getOverrideUrl()));

        // setupActivity takes the activity through create, start and resume before its content is
        // read.
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        System.out.println("MainActivity shows component \""
                + ((android.view.ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0).getTag() + "\": " + screenshot(main, "main"));

        WebShellActivity shell = Robolectric.setupActivity(WebShellActivity.class);
        // The web view sits somewhere inside the shell's decor view, so a tree search finds it.
        WebView web = findWebView(shell.getWindow().getDecorView());
        System.out.println("Web shell screen loaded " + shadowOf(web).getLastLoadedUrl() + ": " + screenshot(shell, "webshell"));
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * Depth-first search in child order: the first WebView found wins, and null means the tree has
     * none.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findWebView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String screenshot(Activity activity, String name) throws Exception {
        // Runs the tasks queued on the main looper first, so layout and posted work finish before
        // drawing.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. With native graphics mode, the draw
        // produces real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screen-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return "saved " + file;
    }
}
