/*
 * Answers Flutter method-channel calls for one of two groups, chosen once by the constructor's
 * branch value: 0 handles in-app APK updates, and any other value handles task notifications,
 * exact alarms, the daily digest snapshot and battery-optimization settings. The update calls work
 * in sequence. prepareUpdateInstall moves a downloaded APK into files/updates, stores its version
 * and path in the syvavo_update_cache preferences and posts a ready notification. cachedUpdateApk
 * later reads that same pointer back, installUpdateApk hands a path to the system installer, and
 * dismissUpdateNotification removes the notification by its shared id. Handled methods reply with
 * success or an invalid_args error, and unknown names get notImplemented.
 */
package app.widget

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.FileProvider
import androidx.core.graphics.drawable.IconCompat

import app.syvavo.syvavo.R
import app.syvavo.syvavo.SyvavoInstallActionReceiver

import io.flutter.embedding.android.FlutterActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.io.File

/**
 * Native method-channel handler. [branch] 0 serves the update
 * channel, any other value serves the notification channel. All
 * branches share [activity] / [context].
 */
class SyvavoNativeHandler(
    private val activity: FlutterActivity,
    private val context: Context,
    private val branch: Int,
) : MethodChannel.MethodCallHandler {
    /**
     * Dispatches first on branch and then on the method name; all work, including the file move or
     * copy in prepareUpdateInstall, runs inline before the reply is sent.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // branch is fixed per instance, so a method name that belongs to the other group falls
        // through to notImplemented here.
        when (branch) {
        0 -> when (call.method) {
            "canInstallPackages" -> {
                // On Android 8+ installing a downloaded APK requires the
                // per-app "install unknown apps" grant; older versions
                // have no such gate.
                val canInstall =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // Reports the current grant, which stays false until the user allows this
                        // app as an install source; openInstallSettings leads there.
                        activity.packageManager.canRequestPackageInstalls()
                    } else {
                        true
                    }
                result.success(canInstall)
            }
            "openInstallSettings" -> {
                // Deep-link the "Allow from this source" toggle so the user
                // can grant install rights without hunting for it.
                val intent =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // Opens this package's own entry in the unknown-sources screen, addressed
                        // by a package: URI.
                        Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:${activity.packageName}"),
                        )
                    } else {
                        // Below Android 8 the general security settings screen is opened instead.
                        Intent(Settings.ACTION_SECURITY_SETTINGS)
                    }
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                activity.startActivity(intent)
                // Replies null right after launching; Dart learns the new state only by calling
                // canInstallPackages again.
                result.success(null)
            }
            "cachedUpdateApk" -> {
                // Returns the APK cached for a SPECIFIC version, provided
                // the file still exists and is not empty. A pointer to a
                // missing or empty file is pruned from the prefs.
                @Suppress("UNCHECKED_CAST")
                val requestedVersion =
                    call.argument<String>("version")
                // isNullOrBlank rejects a missing, empty or whitespace-only version before any
                // prefs are read.
                if (requestedVersion.isNullOrBlank()) {
                    result.error("invalid_args", "Expected version.", null)
                } else {
                    val prefs =
                        context
                            .getSharedPreferences(
                                "syvavo_update_cache",
                                Context.MODE_PRIVATE,
                            )
                    val cachedVersion =
                        prefs.getString(
                            "cached_version",
                            null,
                        )
                    var resultPath: String? = null
                    // The pointer counts only for the exact version string asked for: with
                    // cached_version "1.4.0", a request for "1.5.0" returns null and leaves the
                    // prefs untouched.
                    if (cachedVersion == requestedVersion) {
                        val cachedPath =
                            prefs.getString(
                                "cached_path",
                                null,
                            )
                        // A matching version with no stored path also yields null, without
                        // pruning.
                        if (cachedPath != null) {
                            if (
                                File(cachedPath).let {
                                    // A zero-length file counts as unusable, just like a missing
                                    // one.
                                    it.exists() && it.length() != 0L
                                }
                            ) {
                                resultPath = cachedPath
                            } else {
                                // Both keys are removed together, so version and path never refer
                                // to different files; apply updates the in-memory prefs at once
                                // and saves to disk later.
                                prefs
                                    .edit()
                                    .remove("cached_version")
                                    .remove("cached_path")
                                    .apply()
                            }
                        }
                    }
                    // resultPath stays null on every miss, so Dart receives either a usable
                    // absolute path or null.
                    result.success(resultPath)
                }
            }
            "installUpdateApk" -> {
                // Fire the system package-installer UI for a cached APK via
                // a FileProvider content:// URI. Returns true once the
                // install intent has been dispatched.
                @Suppress("UNCHECKED_CAST")
                val path =
                    call.argument<String>("path")
                if (path.isNullOrBlank()) {
                    result.error("invalid_args", "Expected path.", null)
                } else {
                    val file = File(path)
                    val uri =
                        FileProvider.getUriForFile(
                            context,
                            "${context.packageName}.updates",
                            file,
                        )
                    val intent =
                        Intent(Intent.ACTION_VIEW).apply {
                            // The APK MIME type makes this ACTION_VIEW intent resolve to the
                            // system package installer.
                            setDataAndType(
                                uri,
                                "application/vnd.android.package-archive",
                            )
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            // Grants the receiving installer temporary read access to the content
                            // URI, which it could not open otherwise.
                            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        }
                    activity.startActivity(intent)
                    // true only confirms the intent was dispatched; whether the user finishes the
                    // install is not reported back.
                    result.success(true)
                }
            }
            "dismissUpdateNotification" -> {
                // Removes the update-ready notification.
                NotificationManagerCompat.from(context).cancel(
                    null,
                    998000,
                )
                // The tag null and id 998000 match the pair that prepareUpdateInstall posts with,
                // so both places must keep the same values.
                result.success(null)
            }
            "prepareUpdateInstall" -> {
                // Move the downloaded APK into our app-files dir, prune
                // every other cached APK, persist the version -> path
                // pointer, and raise the tap-to-install "ready"
                // notification.
                @Suppress("UNCHECKED_CAST")
                val tempPath =
                    call.argument<String>("path")
                @Suppress("UNCHECKED_CAST")
                val version =
                    call.argument<String>("version")
                // Both arguments are required; one missing or blank value gives invalid_args and
                // nothing on disk changes.
                if (
                    tempPath.isNullOrBlank() || version.isNullOrBlank()
                ) {
                    result.error(
                        "invalid_args",
                        "Expected path and version.",
                        null,
                    )
                } else {
                    // The directory sits under the app's internal files dir; installUpdateApk
                    // later turns paths here into content URIs.
                    val updateDir =
                        File(
                            context.filesDir,
                            "updates",
                        )
                    if (!updateDir.exists()) updateDir.mkdirs()
                    val tempFile = File(tempPath)
                    // Every character outside letters, digits, dot, underscore and hyphen becomes
                    // "_", so the version can never add a path separator or "..". For example
                    // "1.4.0 beta/2" becomes "1.4.0_beta_2", giving "syvavo-1.4.0_beta_2.apk".
                    val safeVer =
                        version.replace(
                            Regex("[^A-Za-z0-9._-]"),
                            "_",
                        )
                    // Each version maps to exactly one file name in updates, so preparing the same
                    // version twice overwrites the same file.
                    val target =
                        File(updateDir, "syvavo-$safeVer.apk")
                    // When Dart already passed the final target path, the move is skipped; without
                    // this check, the delete below would remove the very file being installed.
                    if (tempFile.absolutePath != target.absolutePath) {
                        // Clears an older file with the same name so the rename or copy always
                        // produces a fresh file.
                        if (target.exists()) target.delete()
                        // renameTo returns false instead of throwing, for example across file
                        // systems; that case copies the bytes and then deletes the source.
                        if (!tempFile.renameTo(target)) {
                            // Cross-filesystem fallback: copy + delete.
                            tempFile.inputStream().use { input ->
                                target.outputStream().use { output ->
                                    input.copyTo(output)
                                }
                            }
                            tempFile.delete()
                        }
                    }
                    // Keep only this exact version's APK on disk.
                    val targetName = target.name
                    // With target syvavo-1.5.0.apk, a leftover syvavo-1.4.0.apk or any other
                    // regular file in updates is deleted; subdirectories stay, and a null listing
                    // is skipped.
                    updateDir
                        .listFiles()
                        ?.forEach { other ->
                            if (
                                other.isFile &&
                                other.name != targetName
                            ) {
                                other.delete()
                            }
                        }
                    // Persist the pointer for the exact `version`.
                    val downloadedPath = target.absolutePath
                    // The raw version is stored, not safeVer, so "1.4.0 beta/2" is saved as is
                    // while the file is named with 1.4.0_beta_2, and cachedUpdateApk must be asked
                    // with the unsanitised string.
                    context
                        .getSharedPreferences(
                            "syvavo_update_cache",
                            Context.MODE_PRIVATE,
                        )
                        .edit()
                        .putString(
                            "cached_version",
                            version,
                        )
                        .putString(
                            "cached_path",
                            downloadedPath,
                        )
                        .apply()
                    Log.i(
                        "SyvavoUpdate",
                        "Cached APK for $version at ${target.absolutePath}",
                    )
                    // Create the update channel on first use (Android 8+).
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        val manager =
                            context.getSystemService(
                                Context.NOTIFICATION_SERVICE,
                            ) as NotificationManager
                        // An existing channel is left as is, so the user's changes to its
                        // importance or vibration stay in force.
                        if (manager.getNotificationChannel("syvavo_updates") == null) {
                            // On Android 8+ the channel's high importance, not setPriority,
                            // decides whether the notification shows as a heads-up.
                            val channel =
                                NotificationChannel(
                                    "syvavo_updates",
                                    "Обновления",
                                    NotificationManager.IMPORTANCE_HIGH,
                                )
                            channel.description =
                                "Уведомления о загруженных обновлениях"
                            channel.enableVibration(true)
                            manager.createNotificationChannel(channel)
                        }
                    }
                    // Ready-to-install notification: both the content tap
                    // and the action button broadcast to the install
                    // receiver with the cached path and version.
                    val actionIntent =
                        Intent(
                            context,
                            SyvavoInstallActionReceiver::class.java,
                        ).apply {
                            // The action is namespaced with the package name; the receiver gets
                            // the path and version in the two syvavo_install_ extras below.
                            action =
                                "${context.packageName}.INSTALL_UPDATE"
                            putExtra(
                                "syvavo_install_path",
                                downloadedPath,
                            )
                            putExtra(
                                "syvavo_install_version",
                                version,
                            )
                        }
                    // Request code 998000 with FLAG_UPDATE_CURRENT reuses one PendingIntent and
                    // replaces its extras, so after a second prepare the tap carries the newest
                    // path and version; FLAG_IMMUTABLE supplies the mutability flag that Android
                    // 12+ requires.
                    val actionPi =
                        PendingIntent.getBroadcast(
                            context,
                            998000,
                            actionIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT or
                                PendingIntent.FLAG_IMMUTABLE,
                        )
                    // The same text feeds both the collapsed line and BigTextStyle, so the full
                    // sentence appears when the notification is expanded.
                    val readyMessage =
                        "Версия $version скачана. Нажмите «Установить», чтобы запустить установщик."
                    // Ongoing with auto-cancel off keeps the notification in place after a tap
                    // until dismissUpdateNotification cancels it; setPriority covers devices below
                    // Android 8.
                    val notification =
                        NotificationCompat.Builder(
                            context,
                            "syvavo_updates",
                        )
                            // Notification icon resource.
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setContentTitle(
                                "Обновление Syvavo готово",
                            )
                            .setContentText(readyMessage)
                            .setStyle(
                                NotificationCompat.BigTextStyle()
                                    .bigText(readyMessage),
                            )
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setCategory(
                                NotificationCompat.CATEGORY_REMINDER,
                            )
                            .setOngoing(true)
                            .setAutoCancel(false)
                            .setContentIntent(actionPi)
                            .addAction(
                                NotificationCompat.Action.Builder(
                                    IconCompat.createWithResource(
                                        null,
                                        "",
                                        R.mipmap.ic_launcher,
                                    ),
                                    "Установить",
                                    actionPi,
                                ).build(),
                            )
                            .build()
                    // Posting again with the same null tag and id replaces any earlier ready
                    // notification instead of adding a second one.
                    NotificationManagerCompat.from(context).notify(
                        null,
                        998000,
                        notification,
                    )
                    Log.i(
                        "SyvavoUpdate",
                        "Posted update-ready notification for $version",
                    )
                    // Returns the final absolute path, the same value stored as cached_path.
                    result.success(downloadedPath)
                }
            }
            "clearUpdateCache" -> {
                clearUpdateCache(context)
                result.success(null)
            }
            else -> result.notImplemented()
        }
        else -> when (call.method) {
            "scheduleNotification" -> {
                // Dart ints arrive as Integer or Long depending on size, so id and epochMillis are
                // read as Number and narrowed; a non-map argument leaves every field null and
                // leads to invalid_args.
                val data = call.arguments as? Map<String, Any?>
                val id = (data?.get("id") as? Number)?.toInt()
                val title = data?.get("title") as? String
                val body = data?.get("body") as? String
                val epochMillis = (data?.get("epochMillis") as? Number)?.toLong()
                val payload = data?.get("payload") as? String
                // alarmClock defaults to true when absent or not a Boolean; payload may stay null
                // without failing the call.
                val useAlarmClock =
                    data?.get("alarmClock") as? Boolean ?: true
                if (
                    id != null &&
                    title != null &&
                    body != null &&
                    epochMillis != null
                ) {
                    val scheduled =
                        scheduleNotification(
                            context,
                            ScheduledNotification(
                                id,
                                title,
                                body,
                                epochMillis,
                                payload,
                                useAlarmClock,
                            ),
                            persist = true,
                        )
                    // The value returned by scheduleNotification is passed back to Dart unchanged.
                    result.success(scheduled)
                } else {
                    result.error(
                        "invalid_args",
                        "Expected id, title, body and epochMillis.",
                        null,
                    )
                }
            }

            "cancelNotification" -> {
                // This method takes the bare id as its argument, not a map, so a map gives
                // invalid_args.
                val id = (call.arguments as? Number)?.toInt()
                if (id == null) {
                    result.error(
                        "invalid_args",
                        "Expected notification id.",
                        null,
                    )
                } else {
                    cancelNotification(context, id)
                    result.success(null)
                }
            }

            "cancelAllNotifications" -> {
                val prefs =
                    context.getSharedPreferences(
                        "syvavo_notification_alarms",
                        Context.MODE_PRIVATE,
                    )
                // Ids come from the stored records, not the key names: only keys starting with
                // alarm_ count, non-string values are skipped, and records for which
                // parsePersistedNotification returns null are dropped.
                val ids =
                    prefs.all.entries
                        .filter {
                            it.key.startsWith("alarm_")
                        }
                        .mapNotNull { entry ->
                            val raw =
                                entry.value as? String
                                    ?: return@mapNotNull null
                            parsePersistedNotification(raw)?.id
                        }
                // Each recorded id is cancelled first; cancelAll afterwards removes every
                // notification this app is showing, including the update-ready one from the update
                // branch.
                for (id in ids) {
                    cancelNotification(context, id)
                }
                NotificationManagerCompat.from(context).cancelAll()
                // The logged count is the number of parsed records, not the number of
                // notifications on screen.
                Log.i(
                    "SyvavoNotifications",
                    "Cancelled all notifications: ${ids.size}",
                )
                result.success(null)
            }

            "scheduleDailyDigest" -> {
                val data = call.arguments as? Map<String, Any?>
                // Missing or mistyped fields fall back to enabled false at 8:00, so a call without
                // arguments passes enabled = false.
                val enabled =
                    data?.get("enabled") as? Boolean ?: false
                val hour = (data?.get("hour") as? Number)?.toInt() ?: 8
                val minute =
                    (data?.get("minute") as? Number)?.toInt() ?: 0
                scheduleDailyDigest(
                    context,
                    enabled = enabled,
                    hour = hour,
                    minute = minute,
                )
                result.success(null)
            }

            "setDigestSnapshot" -> {
                val data = call.arguments as? Map<String, Any?>
                // Counts default to 0 when absent or not numeric.
                val today = (data?.get("today") as? Number)?.toInt() ?: 0
                val overdue =
                    (data?.get("overdue") as? Number)?.toInt() ?: 0
                @Suppress("UNCHECKED_CAST")
                val titles =
                    (data?.get("titles") as? List<*>)
                        ?.filterIsInstance<String>() ?: emptyList()
                // Flatten each title to one line, drop empty ones and
                // keep at most 3, one per line.
                val preview =
                    titles
                        .map { it.replace("\n", " ").trim() }
                        .filter { it.isNotEmpty() }
                        .take(3)
                        .joinToString("\n")
                // Example: titles ["Buy\nmilk", "  ", "Call", "Pay", "Read"] give the preview "Buy
                // milk\nCall\nPay", after filterIsInstance has already dropped any non-string
                // items; all four values go in one edit, with snapshot_at set to the wall-clock
                // time of this call.
                context.getSharedPreferences(
                    "syvavo_daily_digest",
                    Context.MODE_PRIVATE,
                )
                    .edit()
                    .putInt("today_count", today)
                    .putInt("overdue_count", overdue)
                    .putString("preview_titles", preview)
                    .putLong(
                        "snapshot_at",
                        System.currentTimeMillis(),
                    )
                    .apply()
                result.success(null)
            }

            "canScheduleExactAlarms" -> {
                // The exact-alarm permission exists only from Android 12, so earlier versions
                // report true.
                val canSchedule =
                    if (
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    ) {
                        (activity.getSystemService(
                            Context.ALARM_SERVICE,
                        ) as AlarmManager).canScheduleExactAlarms()
                    } else {
                        true
                    }
                result.success(canSchedule)
            }

            "areTaskNotificationsEnabled" -> {
                ensureNotificationChannel(context)
                val app = NotificationManagerCompat.from(context)
                // Starts from the app-wide notification switch and then narrows it by the
                // channel's state.
                var ok = app.areNotificationsEnabled()
                // A disabled task-alerts channel (Android 8+) counts
                // as "notifications off" too.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val manager =
                        activity.getSystemService(
                            Context.NOTIFICATION_SERVICE,
                        ) as NotificationManager
                    val channel =
                        manager.getNotificationChannel(
                            NOTIFICATION_CHANNEL_ID,
                        )
                    // A missing channel gives a null importance, which is not IMPORTANCE_NONE, so
                    // only an existing, blocked channel turns ok to false.
                    ok =
                        ok && channel?.importance !=
                        NotificationManager.IMPORTANCE_NONE
                }
                result.success(ok)
            }

            "openExactAlarmSettings" -> {
                val intent =
                    if (
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    ) {
                        // Android 12+ has a dedicated screen for the exact-alarm grant; earlier
                        // versions open the app's details page.
                        Intent(
                            Settings
                                .ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                            Uri.parse(
                                "package:${activity.packageName}",
                            ),
                        )
                    } else {
                        Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse(
                                "package:${activity.packageName}",
                            ),
                        )
                    }
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                activity.startActivity(intent)
                result.success(null)
            }

            "openNotificationSettings" -> {
                val intent =
                    if (
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ) {
                        // This screen takes the package as an extra rather than as a package: URI.
                        Intent(
                            Settings
                                .ACTION_APP_NOTIFICATION_SETTINGS,
                        ).apply {
                            putExtra(
                                Settings.EXTRA_APP_PACKAGE,
                                activity.packageName,
                            )
                        }
                    } else {
                        Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse(
                                "package:${activity.packageName}",
                            ),
                        )
                    }
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                activity.startActivity(intent)
                result.success(null)
            }

            "isIgnoringBatteryOptimizations" -> {
                val pm =
                    activity.getSystemService(
                        Context.POWER_SERVICE,
                    ) as PowerManager
                // Reports whether the app is already on the battery-optimization allow list.
                result.success(
                    pm.isIgnoringBatteryOptimizations(
                        activity.packageName,
                    ),
                )
            }

            "requestIgnoreBatteryOptimizations" -> {
                // System dialog asking to exempt the app from battery
                // optimizations.
                val intent =
                    Intent(
                        Settings
                            .ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:${activity.packageName}"),
                    )
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                activity.startActivity(intent)
                // Replies null at once; the user's choice in the dialog is not reported, so Dart
                // must call isIgnoringBatteryOptimizations again.
                result.success(null)
            }

            else -> result.notImplemented()
        }
        }
    }
}
