package cn.torvivel.venus.toolkit;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import cn.torvivel.venus.R;
import cn.torvivel.venus.activity.ChatActivity;
import cn.torvivel.venus.activity.PushMsgListActivity;
import cn.torvivel.venus.activity.chatnow.ChatNowOrderDetailActivity;
import cn.torvivel.venus.activity.chatnow.ChatNowResponseActivity;
import cn.torvivel.venus.activity.chatnow.ChatNowResponseP2PActivity;
import cn.torvivel.venus.activity.groupchat.GroupChatActivity;
import cn.torvivel.venus.domain.RewardItem;
import cn.torvivel.venus.io.ChatNowMsg;

import com.weldefen.framework.kit.StringKit;

/**
 * Static helpers that post status-bar notifications under NOTIFICATION_TAG. A new notification
 * with the same tag and id replaces the one already shown, so the id each method picks decides
 * which alerts stack and which overwrite each other.
 */
public class NewMessageNotification {

    /**
     * The tag used to identify notifications from this receiver.
     */
    private static final String NOTIFICATION_TAG = "NewMessage";

    /**
     * Shows the notification, or updates a previously shown notification of
     * this type, with the given parameters.
     */
    public static void notify(final Context context,
                              final String contentString, String fromName,
                              Long number, String myAvatarId, int type) {
        final Resources res = context.getResources();

        // This image is used as the notification's large icon (thumbnail).
        final Bitmap picture = BitmapFactory.decodeResource(res,
                R.drawable.ic_launcher);

        final String ticker = contentString;
        final String title = fromName;
        final String text = res.getString(
                R.string.new_message_notification_placeholder_text_template,
                contentString);

        // DEFAULT_ALL turns on the system's default sound, vibration and lights for every alert.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                context)

                // Set required fields, including the small icon, the
                // notification title, and text.
                .setDefaults(Notification.DEFAULT_ALL)
                .setSmallIcon(R.drawable.ic_launcher).setContentTitle(title)
                .setContentText(ticker)

                // All fields below this line are optional.

                // Use a default priority (recognized on devices running
                // Android 4.1 or later)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)

                        // Provide a large icon, shown with the notification in the
                        // notification drawer on devices running Android 3.0 or later.
                .setLargeIcon(picture)

                        // Automatically dismiss the notification when it is touched.
                .setAutoCancel(true);
        // Without an avatar id, the target id alone is the notification id, cut to int, and a null
        // target gives 0.
        int notifyId = 0;
        if (number != null) {
            notifyId = number.intValue();
        }

        Intent in = new Intent(context, ChatActivity.class);

        in.putExtra(".chat_from_alert", true);
        in.putExtra("target_id", number);
        in.putExtra("flag", type);
        in.putExtra("cn.torvivel.venus.exit", true);
        if (StringKit.isNotEmpty(myAvatarId)) {
            in.putExtra(".avatar_friends_target_id",
                    Long.parseLong(myAvatarId));
            // Once an avatar id is given, the id becomes avatar id plus target id, cut to the low
            // 32 bits by intValue. For example, avatar "5" and target 12 give 17, and a null
            // target counts as 0. A non-numeric myAvatarId makes Long.parseLong throw
            // NumberFormatException before anything is posted.
            Long def = Long.parseLong(myAvatarId) + (number != null ? number : 0L);
            notifyId = def.intValue();
        }
        // The request code is the same value as the notification id. Intents that differ only in
        // extras count as the same PendingIntent, so each conversation needs its own request code.
        // Otherwise FLAG_UPDATE_CURRENT would rewrite the extras of an earlier alert and tapping
        // it would open the newest chat.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context,
                notifyId, in, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(resultPendingIntent);

        notify(context, builder.build(), notifyId);
    }

    /**
     * chatNowMsg must not be null, because its hint, name and request id are read right away.
     */
    public static void notify(final Context context, ChatNowMsg chatNowMsg) {
        final Resources res = context.getResources();
        final Bitmap picture = BitmapFactory.decodeResource(res,
                R.drawable.ic_launcher);
        final String ticker = chatNowMsg.getHint();
        final String title = chatNowMsg.getName();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                context)

                // Set required fields, including the small icon, the
                // notification title, and text.
                .setDefaults(Notification.DEFAULT_ALL)
                .setSmallIcon(R.drawable.ic_launcher).setContentTitle(title)
                .setContentText(ticker)

                // Use a default priority (recognized on devices running
                // Android 4.1 or later)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)

                        // Provide a large icon, shown with the notification in the
                        // notification drawer on devices running Android 3.0 or later.
                .setLargeIcon(picture)

                        // Automatically dismiss the notification when it is touched.
                .setAutoCancel(true);
        Intent in = new Intent(context, ChatNowResponseActivity.class);
        in.putExtra(".chat_now_msg", chatNowMsg);
        // Setting the type to the request id makes each intent distinct even though the request
        // code is always 0. This keeps FLAG_UPDATE_CURRENT from overwriting the extras of another
        // request's pending alert.
        in.setType(String.valueOf(chatNowMsg.getRequestId()));
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context,
                0, in, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(resultPendingIntent);

        // The request id is also the notification id, so a repeat notice for the same request
        // replaces the earlier one.
        notify(context, builder.build(), chatNowMsg.getRequestId());
    }

    /**
     * lectureId may be null. The id then becomes 0, and a null target id is put into the intent.
     */
    public static void notifyGroup(final Context context,
                                   final String contentString, String fromName, Long lectureId,
                                   Long senderId) {
        final Resources res = context.getResources();
        final Bitmap picture = BitmapFactory.decodeResource(res,
                R.drawable.ic_launcher);

        final String ticker = contentString;
        // The fixed prefix marks lecture messages apart from one-to-one chats in the drawer.
        final String title = "[讲座]" + fromName;
        final String text = res.getString(
                R.string.new_message_notification_placeholder_text_template,
                contentString);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                context)

                // Set required fields, including the small icon, the
                // notification title, and text.
                .setDefaults(Notification.DEFAULT_ALL)
                .setSmallIcon(R.drawable.ic_launcher).setContentTitle(title)
                .setContentText(ticker)

                // All fields below this line are optional.

                // Use a default priority (recognized on devices running
                // Android 4.1 or later)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)

                        // Provide a large icon, shown with the notification in the
                        // notification drawer on devices running Android 3.0 or later.
                .setLargeIcon(picture)

                        // Automatically dismiss the notification when it is touched.
                .setAutoCancel(true);

        // The lecture id serves as both notification id and request code. Group and one-to-one
        // chats share the same tag and id space.
        int notifyId = 0;
        if (lectureId != null) {
            notifyId = lectureId.intValue();
        }

        Intent in = new Intent(context, GroupChatActivity.class);

        in.putExtra(".chat_from_alert", true);
        in.putExtra("target_id", lectureId);
        in.putExtra("sender_user_id", senderId);
        in.putExtra("cn.torvivel.venus.exit", true);

        PendingIntent resultPendingIntent = PendingIntent.getActivity(context,
                notifyId, in, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(resultPendingIntent);

        notify(context, builder.build(), notifyId);
    }

    public static void notifyP2P(final Context context,
                                 ChatNowMsg chatNowMsg) {

        final Resources res = context.getResources();
        final Bitmap picture = BitmapFactory.decodeResource(res,
                R.drawable.ic_launcher);
        final String ticker = chatNowMsg.getHint();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                context)

                // Set required fields, including the small icon, the
                // notification title, and text.
                .setDefaults(Notification.DEFAULT_ALL)
                .setSmallIcon(R.drawable.ic_launcher).setContentTitle("马上聊")
                .setContentText(ticker)

                        // Use a default priority (recognized on devices running
                        // Android 4.1 or later)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)

                        // Provide a large icon, shown with the notification in the
                        // notification drawer on devices running Android 3.0 or later.
                .setLargeIcon(picture)

                        // Automatically dismiss the notification when it is touched.
                .setAutoCancel(true);

        Intent in = new Intent(context, ChatNowResponseP2PActivity.class);
        in.putExtra(".chat_now_req_id",
                chatNowMsg.getRequestId());
        in.putExtra(".chat_now_msg", chatNowMsg);
        // As in notify(Context, ChatNowMsg), the type keeps each request's PendingIntent separate
        // under request code 0.
        in.setType(String.valueOf(chatNowMsg.getRequestId()));

        PendingIntent resultPendingIntent = PendingIntent.getActivity(context,
                0, in, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(resultPendingIntent);

        notify(context, builder.build(), chatNowMsg.getRequestId());
    }

    public static void notify(Context context, String hint, long orderId) {
        final Resources res = context.getResources();
        final Bitmap picture = BitmapFactory.decodeResource(res,
                R.drawable.ic_launcher);
        final String ticker = hint;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                context).setDefaults(Notification.DEFAULT_ALL)
                .setSmallIcon(R.drawable.ic_launcher).setContentTitle("提示")
                .setContentText(ticker)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setLargeIcon(picture).setAutoCancel(true);

        Intent in = new Intent(context, ChatNowOrderDetailActivity.class);
        in.putExtra(".chatnow_order_id", orderId);

        PendingIntent resultPendingIntent = PendingIntent.getActivity(context,
                0, in, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(resultPendingIntent);
        // Fixed id 100 means only the latest order notice is shown; each new one replaces it.
        notify(context, builder.build(), 100);

    }

    public static void notifyPush(Context context, String hint,
                                  String name) {
        final Resources res = context.getResources();
        final Bitmap picture = BitmapFactory.decodeResource(res,
                R.drawable.ic_launcher);
        final String ticker = hint;
        final String title = name;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                context).setDefaults(Notification.DEFAULT_ALL)
                .setSmallIcon(R.drawable.ic_launcher).setContentTitle(title)
                .setContentText(ticker)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setLargeIcon(picture).setAutoCancel(true);

        Intent in = new Intent(context, PushMsgListActivity.class);
        in.putExtra("extra_push_msg_name", name);

        PendingIntent resultPendingIntent = PendingIntent.getActivity(context,
                0, in, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(resultPendingIntent);
        // Fixed id 101 keeps a single push notice, replaced by each new push.
        notify(context, builder.build(), 101);

    }

    /**
     * 送礼物的时候，谁给我送礼物提醒
     *
     * @param rewardItem
     * @param playerId
     */
    public static void notifyGift(Context context, RewardItem rewardItem,
                                  String name, long playerId, long myAvatarId) {
        final Resources res = context.getResources();
        final Bitmap picture = BitmapFactory.decodeResource(res,
                R.drawable.ic_launcher);
        final String ticker = "赠送给您礼物——" + rewardItem.getName();
        final String title = name;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                context)

                // Set required fields, including the small icon, the
                // notification title, and text.
                .setDefaults(Notification.DEFAULT_ALL)
                .setSmallIcon(R.drawable.ic_launcher).setContentTitle(title)
                .setContentText(ticker)

                        // All fields below this line are optional.

                        // Use a default priority (recognized on devices running
                        // Android 4.1 or later)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)

                        // Provide a large icon, shown with the notification in the
                        // notification drawer on devices running Android 3.0 or later.
                .setLargeIcon(picture)

                        // Automatically dismiss the notification when it is touched.
                .setAutoCancel(true);

        Intent in = new Intent(context, ChatActivity.class);
        in.putExtra("target_id", playerId);
        in.putExtra("flag", 3);
        in.putExtra("cn.torvivel.venus.exit", true);
        in.putExtra(".avatar_friends_target_id", myAvatarId);

        PendingIntent resultPendingIntent = PendingIntent.getActivity(context,
                0, in, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(resultPendingIntent);

        // Fixed id 102 keeps a single gift notice, replaced by each new gift. Flag 3 is passed to
        // ChatActivity as the chat type.
        notify(context, builder.build(), 102);
    }

    /**
     * Shows the given notification under this class's tag with id 0.
     */
    @TargetApi(Build.VERSION_CODES.ECLAIR)
    private static void notify(final Context context,
                               final Notification notification) {
        // Tagged notify exists from API 5 (ECLAIR). Older systems accept only an int id, so the
        // tag's hash stands in for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
            final NotificationManager nm = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            nm.notify(NOTIFICATION_TAG, 0, notification);
        } else {
            final NotificationManager nm = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            nm.notify(NOTIFICATION_TAG.hashCode(), notification);
        }
    }

    /**
     * All public methods post through here. On API 5 and later, the pair of NOTIFICATION_TAG and
     * id identifies the notification. Below that, only the id does.
     */
    @TargetApi(Build.VERSION_CODES.ECLAIR)
    private static void notify(final Context context,
                               final Notification notification, final int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
            final NotificationManager nm = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            nm.notify(NOTIFICATION_TAG, id, notification);
        } else {
            final NotificationManager nm = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            nm.notify(id, notification);
        }
    }

    /**
     * Removes a notification posted by this class. The id must equal the one used when posting,
     * such as the summed id from notify or 100 to 102. On API 5 and later, untagged notifications
     * with the same id are not touched.
     */
    @TargetApi(Build.VERSION_CODES.ECLAIR)
    public static void cancel(final Context context, int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
            final NotificationManager nm = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(NOTIFICATION_TAG, id);
        } else {
            final NotificationManager nm = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(id);
        }
    }

    /**
     * 清除顶部全部消息提示
     *
     * @param context
     */
    public static void cancelAll(Context context) {
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();

    }
}
