/*
 * A timestamp under one key in the private "update" preferences connects the two methods: arm()
 * stores it before the package is replaced, and onReceive() reads and removes it after the
 * replacement. Both catch every Throwable, so any failure just means no relaunch.
 */
package ink.pengfei.lvguo.update;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import ink.pengfei.lvguo.ui.StartupActivity;

/**
 * 安装更新后自动重新打开本应用。
 *
 * arm() 把"即将安装新包"的时间戳写进 SharedPreferences;新版装上后系统发出
 * MY_PACKAGE_REPLACED,Receiver 若看到 30 分钟内的标记,就启动 StartupActivity。
 * 标记在收到广播时一律清除。
 */
public final class UpdateRelaunchReceiver extends BroadcastReceiver {

    private static final String KEY = "relaunch_after_update";

    /** 记录准备更新的时间戳,供更新完成后核对是否需要重新拉起。 */
    static void arm(Context context) {
        try {
            // commit() writes synchronously, unlike apply(), so the stamp is stored before arm()
            // returns.
            context.getSharedPreferences("update", Context.MODE_PRIVATE)
                    .edit().putLong(KEY, System.currentTimeMillis()).commit();
        } catch (Throwable ignored) {}
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) return;
        SharedPreferences sp = context.getSharedPreferences("update", Context.MODE_PRIVATE);
        long armed = sp.getLong(KEY, 0L);
        sp.edit().remove(KEY).apply();  // 一次性,不论认不认领都消耗掉
        // 没有标记或标记已超过 30 分钟 → 不拉起。
        if (armed <= 0 || System.currentTimeMillis() - armed > 30 * 60 * 1000L) return;
        // Example: a stamp taken 40 minutes earlier gives 2,400,000 ms, above the 1,800,000 ms
        // window, so execution stops before here.
        try {
            Intent launch = new Intent(context, StartupActivity.class);
            // NEW_TASK is needed because a receiver's context is not an activity. CLEAR_TASK,
            // which only works with NEW_TASK, makes StartupActivity the root of a fresh task.
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(launch);
        } catch (Throwable ignored) {}
    }
}
