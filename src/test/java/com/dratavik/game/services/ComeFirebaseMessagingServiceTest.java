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

import testing.TestServer;

@RunWith(RobolectricTestRunner.class)
public class ComeFirebaseMessagingServiceTest {
    private Notification receive(Bundle message) {
        Robolectric.buildService(ComeFirebaseMessagingService.class).get().onMessageReceived(new RemoteMessage(message));
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        assertNotNull(manager.getNotificationChannel("default_channel"));
        return shadowOf(manager).getAllNotifications().get(0);
    }

    @Test
    public void dataMessagePostsANotificationThatOpensMainActivityWithItsUrl() {
        Bundle message = new Bundle();
        message.putString("title", "Daily reward");
        message.putString("content", "Come and collect it");
        message.putString("url", "https://example.test/reward");

        Notification notification = receive(message);

        assertEquals("Daily reward", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come and collect it", notification.extras.getString(Notification.EXTRA_TEXT));
        assertNull(notification.extras.get(Notification.EXTRA_PICTURE));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("https://example.test/reward", tap.getStringExtra("url"));
    }

    @Test
    public void imageUrlAddsTheDownloadedBigPicture() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        try (TestServer server = new TestServer().respond("/big.png", 200, "image/png", png.toByteArray())) {
            Bundle message = new Bundle();
            message.putString("title", "New season");
            message.putString("imageUrl", server.url("/big.png"));

            Notification notification = receive(message);

            Bitmap picture = (Bitmap) notification.extras.get(Notification.EXTRA_PICTURE);
            assertEquals(4, picture.getWidth());
            assertEquals(3, picture.getHeight());
        }
    }
}
