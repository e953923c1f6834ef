/*
 * Drives the push message service through its onMessageReceived entry point under Robolectric and
 * inspects the notifications it posts. The receive helper builds the service and delivers data
 * bundles. It then checks that there is one notification per message and that the default_channel
 * channel exists. One test checks that each tap intent opens MainActivity carrying that message's
 * own url. The other serves a PNG from a local server and checks that it becomes the
 * notification's big picture.
 */
package com.dratavik.game.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.dratavik.game.MainActivity;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import testing.TestServer;

@RunWith(RobolectricTestRunner.class)
public class ComeFirebaseMessagingServiceTest {
    /** Creates the service as the host does, delivers the messages and returns the posted notifications. */
    private List<Notification> receive(Bundle... messages) throws InterruptedException {
        // A fresh service is built for each call, created through its lifecycle so onCreate runs
        // before any message arrives.
        ComeFirebaseMessagingService service = Robolectric.buildService(ComeFirebaseMessagingService.class).create().get();
        for (Bundle message : messages) {
            service.onMessageReceived(new RemoteMessage(message));
            // Without the pause, two messages could share an id and the second would replace the
            // first, breaking the count check below.
            Thread.sleep(5); // the notification id is the current millisecond
        }
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The notifications are counted right after delivery with no wait, so posting, and any
        // image download, must finish inside onMessageReceived.
        assertEquals(messages.length, shadowOf(manager).getAllNotifications().size());
        assertNotNull(manager.getNotificationChannel("default_channel"));
        return shadowOf(manager).getAllNotifications();
    }

    /**
     * The keys title, content and url become the notification title, its text and the tap intent's
     * url extra, as the first test checks.
     */
    private static Bundle message(String title, String content, String url) {
        Bundle message = new Bundle();
        message.putString("title", title);
        message.putString("content", content);
        message.putString("url", url);
        return message;
    }

    @Test
    public void eachDataMessagePostsANotificationThatOpensMainActivityWithItsOwnUrl() throws Exception {
        // Results are keyed by title and text because the order that getAllNotifications returns
        // is not relied on.
        Map<String, String> urlByTitle = new HashMap<>();
        for (Notification notification : receive(
                message("Daily reward", "Come and collect it", "https://example.test/reward"),
                message("New season", "It has begun", "https://example.test/season"))) {
            // A message without an imageUrl gets no big picture.
            assertNull(notification.extras.get(Notification.EXTRA_PICTURE));
            Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
            assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
            urlByTitle.put(notification.extras.getString(Notification.EXTRA_TITLE) + "/"
                    + notification.extras.getString(Notification.EXTRA_TEXT), tap.getStringExtra("url"));
        }
        assertEquals("https://example.test/reward", urlByTitle.get("Daily reward/Come and collect it"));
        assertEquals("https://example.test/season", urlByTitle.get("New season/It has begun"));
    }

    @Test
    public void imageUrlAddsTheDownloadedBigPicture() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 4x3 image makes the size check below specific to this download.
        Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        try (TestServer server = new TestServer().respond("/big.png", 200, "image/png", png.toByteArray())) {
            Bundle message = new Bundle();
            message.putString("title", "New season");
            message.putString("imageUrl", server.url("/big.png"));

            // receive runs inside the try block, so the server is still up when the service
            // fetches the image.
            Notification notification = receive(message).get(0);

            Bitmap picture = (Bitmap) notification.extras.get(Notification.EXTRA_PICTURE);
            assertEquals(4, picture.getWidth());
            assertEquals(3, picture.getHeight());
        }
    }
}
