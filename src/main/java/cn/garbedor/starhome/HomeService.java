/*
 * The background service that keeps the hub connection alive while the user moves between
 * screens. Bus.start starts it; it goes to the foreground at once with a low-importance
 * notification, and Bus.setConn calls notifyState on every connection change so the notification
 * text follows the state. The running instance is kept in a static field for current().
 */
package cn.garbedor.starhome;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** 后台服务：持有连接，通知栏显示连接状态。 */
public class HomeService extends Service {

    private static final String CHANNEL = "link";
    private static final int NOTIFICATION_ID = 1;

    /** 正在运行的实例；未运行时为 null。 */
    private static volatile HomeService running;

    public static HomeService current() { return running; }

    /** 用 Bus 当前的连接状态刷新通知；服务未运行时什么也不做。 */
    public static void notifyState(Bus bus) {
        HomeService s = running;
        if (s == null) return;
        s.getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, s.build(bus));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
        NotificationChannel ch = new NotificationChannel(CHANNEL, "连接状态", NotificationManager.IMPORTANCE_LOW);
        getSystemService(NotificationManager.class).createNotificationChannel(ch);
        startForeground(NOTIFICATION_ID, build(Bus.get(this)));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) { return START_STICKY; }

    @Override
    public void onDestroy() {
        running = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    /** Tapping the notification opens the main screen. */
    private Notification build(Bus bus) {
        String detail = bus.connDetail();
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(detail.isEmpty() ? "未连接" : detail)
                .setContentIntent(open)
                .setOngoing(true)
                .build();
    }
}
