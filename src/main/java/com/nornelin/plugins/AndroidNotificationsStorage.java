/*
 * Persists notification channels and scheduled notifications in private SharedPreferences files.
 * Channels go in one file keyed by channel id; notifications go in one file per NotificationType,
 * keyed by the id as a decimal string; each value is the wrapper's JSON. Writers load the matching
 * file only to learn whether the key already exists, then write one entry with a synchronous
 * commit. Readers parse every entry back into wrappers, and removal and clearing act on all
 * notification type files because callers only know the id.
 */
package com.nornelin.plugins;

import android.content.Context;
import android.content.SharedPreferences;

import com.nornelin.plugins.wrappers.NotificationChannelWrapper;
import com.nornelin.plugins.wrappers.NotificationType;
import com.nornelin.plugins.wrappers.NotificationWrapper;
import com.nornelin.plugins.wrappers.RichNotificationWrapper;
import com.nornelin.plugins.wrappers.SimpleNotificationWrapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AndroidNotificationsStorage {
    private static final String NOTIFICATION_CHANNELS_KEY = "NotificationChannels";
    private static final String SIMPLE_NOTIFICATIONS_KEY = "Notifications";
    private static final String RICH_NOTIFICATIONS_KEY = "RichNotifications";

    public static boolean addOrReplaceNotificationChannel(Context context, NotificationChannelWrapper wrapper) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(NOTIFICATION_CHANNELS_KEY, Context.MODE_PRIVATE);

        // True when a channel with this id was already stored; the loaded map is discarded after
        // this check.
        boolean result = loadNotificationChannels(sharedPreferences).put(wrapper.id, wrapper) != null;

        try {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(wrapper.id, wrapper.toJson().toString());
            // commit writes synchronously, so the entry is on disk before the method returns; on a
            // JSONException nothing is written, but the result is still returned.
            editor.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    public static boolean addOrReplaceNotification(Context context, NotificationWrapper wrapper) {
        SharedPreferences sharedPreferences = getSharedPreferencesForNotificationType(context, wrapper.getNotificationType());

        // Existence is checked only within this type's file; for example, id 7 stored as simple
        // and then added as rich gives false and leaves key "7" in both files.
        boolean result = loadNotifications(sharedPreferences, wrapper.getNotificationType()).put(wrapper.getId(), wrapper) != null;

        try {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(Integer.toString(wrapper.getId()), wrapper.toJson().toString());
            editor.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    public static void removeNotification(Context context, int id) {
        SharedPreferences[] preferences = getAllNotificationsSharedPreferences(context);

        for (SharedPreferences sharedPreferences: preferences) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // Example: id 42 removes key "42" from every type file, whichever type stored it.
            editor.remove(Integer.toString(id));
            editor.commit();
        }
    }

    public static void clearNotifications(Context context) {
        SharedPreferences[] preferences = getAllNotificationsSharedPreferences(context);

        for (SharedPreferences sharedPreferences: preferences) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.clear();
            editor.commit();
        }
    }

    public static Collection<NotificationChannelWrapper> getNotificationChannels(Context context) {
        // Returns the values of a freshly loaded map, so changes to it do not reach storage.
        return loadNotificationChannels(context.getSharedPreferences(NOTIFICATION_CHANNELS_KEY, Context.MODE_PRIVATE)).values();
    }

    public static Collection<NotificationWrapper> getAllNotifications(Context context) {
        return loadAllNotifications(context).values();
    }

    private static Map<String, NotificationChannelWrapper> loadNotificationChannels(SharedPreferences sharedPreferences) {
        Map<String, NotificationChannelWrapper> notificationChannels = new HashMap<>();
        // Every value must be a string; copying into a String array throws if any other type is
        // stored.
        String [] jsonChannels = sharedPreferences.getAll().values().toArray(new String [0]);

        // The try surrounds the whole loop, so a malformed entry stops parsing and only the
        // channels parsed before it are returned.
        try {
            for (String json : jsonChannels) {
                JSONObject jsonObject = new JSONObject(json);
                NotificationChannelWrapper wrapper = new NotificationChannelWrapper(jsonObject);
                notificationChannels.put(wrapper.id, wrapper);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return notificationChannels;
    }

    private static Map<Integer, NotificationWrapper> loadAllNotifications(Context context) {
        Map<Integer, NotificationWrapper> wrappers = new HashMap<>();

        for (NotificationType type: NotificationType.values()) {
            SharedPreferences sharedPreferences = getSharedPreferencesForNotificationType(context, type);
            Map<Integer, NotificationWrapper> notifications = loadNotifications(sharedPreferences, type);

            // putAll lets a later type in NotificationType.values() order overwrite an earlier one
            // holding the same id.
            wrappers.putAll(notifications);
        }

        return wrappers;
    }
    
    private static Map<Integer, NotificationWrapper> loadNotifications(SharedPreferences sharedPreferences, NotificationType type) {
        Map<Integer, NotificationWrapper> notifications = new HashMap<>();
        List<String> jsonNotifications = new ArrayList<>();

        // Non-string values are skipped here instead of causing a failure.
        for (Object object: sharedPreferences.getAll().values()) {
            if (object instanceof String) {
                jsonNotifications.add((String) object);
            }
        }

        // As with channels, one bad entry ends parsing for the rest of this file.
        try {
            for (String json: jsonNotifications) {
                JSONObject jsonObject = new JSONObject(json);
                NotificationWrapper wrapper = parseNotificationWrapper(jsonObject, type);
                notifications.put(wrapper.getId(), wrapper);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return notifications;
    }

    /**
     * Array order follows NotificationType.values(), with one file per constant.
     */
    private static SharedPreferences [] getAllNotificationsSharedPreferences(Context context) {
        NotificationType [] types = NotificationType.values();
        SharedPreferences [] preferences = new SharedPreferences[types.length];

        for (int i = 0; i < types.length; i++) {
            preferences[i] = getSharedPreferencesForNotificationType(context, types[i]);
        }

        return preferences;
    }

    private static NotificationWrapper parseNotificationWrapper(JSONObject jsonObject, NotificationType type) {
        switch (type) {
            case SIMPLE:
                return new SimpleNotificationWrapper(jsonObject);
            case RICH:
                return new RichNotificationWrapper(jsonObject);
        }

        // Reached only for an enum constant that neither case handles.
        throw new IllegalArgumentException("Unknown notification type: " + type.toString());
    }

    /**
     * Each type maps to its own file, so the same id can exist once per type.
     */
    private static SharedPreferences getSharedPreferencesForNotificationType(Context context, NotificationType type) {
        switch (type) {
            case SIMPLE:
                return context.getSharedPreferences(SIMPLE_NOTIFICATIONS_KEY, Context.MODE_PRIVATE);
            case RICH:
                return context.getSharedPreferences(RICH_NOTIFICATIONS_KEY, Context.MODE_PRIVATE);
        }

        throw new IllegalArgumentException("Unknown notification type: " + type.toString());
    }

    private AndroidNotificationsStorage() {
    }
}
