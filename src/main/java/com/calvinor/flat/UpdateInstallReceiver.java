/*
 * Handles the package installer's status broadcast for an update session. It drops broadcasts with
 * the wrong action or data path, then checks the session id and token against what UpdateManager
 * recorded. Finally it either opens the system's confirmation screen or hands the outcome to
 * UpdateManager.finished.
 */
package com.calvinor.flat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;

import java.util.List;

/** The package installer's status for an update session that UpdateInstaller committed. */
public final class UpdateInstallReceiver extends BroadcastReceiver {
    @Override
    @SuppressWarnings("deprecation")
    public void onReceive(Context context, Intent intent) {
        Uri data = intent.getData();
        // The path must be two segments, session id then token, so ".../42/abc" gives ["42",
        // "abc"]; a missing URI becomes an empty list and fails the size check.
        List<String> parts = data == null ? List.of() : data.getPathSegments();
        if (!UpdateInstaller.ACTION.equals(intent.getAction()) || parts.size() != 2) return;
        UpdateManager manager = UpdateManager.get(context);
        int session;
        try {
            session = Integer.parseInt(parts.get(0));
        } catch (NumberFormatException bad) {
            return;
        }
        // Only the session this installation recorded, with its token, may act.
        if (!manager.ownsSession(session, parts.get(1))) return;
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        // Waiting for the user is not an outcome, so the recorded session stays and the later
        // final status still passes ownsSession.
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null) context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return;
        }
        String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        // Success passes null, so finished only clears the session; otherwise the failure text
        // falls back to the numeric status when no message came.
        manager.finished(status == PackageInstaller.STATUS_SUCCESS ? null
                : "安装未完成：" + (message == null ? "状态 " + status : message));
    }
}
