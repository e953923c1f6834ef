/*
 * Turns each incoming Firebase Cloud Messaging message into a system notification that reopens
 * MainActivity with the message's "url" data value. onMessageReceived takes title, body and image
 * from the notification block, falling back to data keys. It fetches the image through
 * downloadBitmap and posts on "default_channel". onNewToken only logs.
 */
package com.dratavik.game.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.dratavik.game.MainActivity;
import com.dratavik.game.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public final class ComeFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * 同步等待并下载 Bitmap
     */
    private static Bitmap downloadBitmap(String urlStr) {
        // Blocks the calling thread for up to ten seconds to connect and ten per read. Any
        // exception, such as a malformed URL or an HTTP error status, is printed and yields null,
        // so the notification is posted without a picture. decodeStream also gives null for
        // non-image data.
        HttpURLConnection connection = null;
        try {
            URL url = new URL(urlStr);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.connect();
            InputStream input = connection.getInputStream();
            return BitmapFactory.decodeStream(input);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if (remoteMessage == null) return;
        super.onMessageReceived(remoteMessage);

        Log.d("MyFcmService", "From: " + remoteMessage.getFrom());

        // Copied into a fresh map so the lookups below run against an empty map when the message
        // carries no data.
        Map<String, String> data = new HashMap<>();
        if (remoteMessage.getData() != null) {
            data.putAll(remoteMessage.getData());
        }
        Log.d("MyFcmService", "Message data payload: " + data);

        String url = data.get("url");

        // 解析标题、内容和图片
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        // Defaults are empty strings, so each field becomes the notification value, else the data
        // value, else "". For example, a data-only message with title "Hi" and no content gets
        // title "Hi" and empty text.
        String title = "";
        String content = "";
        String bigImageUrl = "";

        if (notification != null && notification.getTitle() != null) {
            title = notification.getTitle();
        } else if (data.get("title") != null) {
            title = data.get("title");
        }

        if (notification != null && notification.getBody() != null) {
            content = notification.getBody();
        } else if (data.get("content") != null) {
            content = data.get("content");
        }

        if (notification != null && notification.getImageUrl() != null) {
            bigImageUrl = notification.getImageUrl().toString();
        } else if (data.get("imageUrl") != null) {
            bigImageUrl = data.get("imageUrl");
        }

        // 下载大图
        Bitmap bigPicture = null;
        if (bigImageUrl != null && !bigImageUrl.isEmpty()) {
            bigPicture = downloadBitmap(bigImageUrl);
        }

        Log.d("MyFcmService", "Message Notification Body: " + content + " route: " + url);

        // 构建点击意图
        Intent intent = new Intent(this, MainActivity.class);
        // With CLEAR_TOP, an existing MainActivity has the activities above it removed and
        // receives this intent instead of a new instance being started.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("url", url);

        // The cast keeps only the low 32 bits of the clock, so the id may be negative. Two
        // messages in the same millisecond share an id, and the later notification replaces the
        // earlier one.
        int notificationId = (int) System.currentTimeMillis(); // 以当前时间生成ID

        // The notification id is the request code, so each notification keeps its own
        // PendingIntent and "url". FLAG_IMMUTABLE is required from Android 12.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                notificationId,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        String channelId = "default_channel";

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                // 状态栏小图标
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(content)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        // bigLargeIcon(null) hides the large icon when the notification is expanded, so the
        // picture appears once.
        if (bigPicture != null) {
            notificationBuilder
                    .setLargeIcon(bigPicture)
                    .setStyle(new NotificationCompat.BigPictureStyle()
                            .bigPicture(bigPicture)
                            .bigLargeIcon((Bitmap) null));
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // 8.0 (O) 以上创建 Channel
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(
                        channelId,
                        "default_channel",
                        NotificationManager.IMPORTANCE_DEFAULT
                );
                notificationManager.createNotificationChannel(channel);
            }

            notificationManager.notify(notificationId, notificationBuilder.build());
        }
    }

    @Override
    public void onNewToken(String token) {
        // Logs only that a token arrived; the token's value is neither logged nor sent from here.
        if (token == null) return;
        Log.d("MyFcmService", "Refreshed token received");

        Log.d("MyFcmService", "sendRegistrationTokenToServer()");
    }
}
