/*
 * Keeps a notification counter that survives restarts by mirroring it in shared preferences, and
 * pushes every change to subscribed listeners. The count is read from preferences once, when the
 * single instance is built. add and reset then update memory, write the new value asynchronously
 * with apply, and call each subscriber with the new count in subscription order.
 */
package it.onit.servizisanita.data;

import android.content.Context;
import android.content.SharedPreferences;

import it.onit.servizisanita.Constants;

import java.util.ArrayList;

public class NotificationsSingleton {

    public static final String COUNT_PREFERENCE_KEY = "it.onit.servizisanita.data.NotificationsSingleton.COUNT_PREFERENCE_KEY";//dovrebbe essere nel file preference dell'applicazione

    private static NotificationsSingleton current;

    /**
     * Only the first caller's Context is used; later calls get the same instance whatever context
     * they pass.
     */
    public static NotificationsSingleton getCurrent(Context context) {
        if(current == null) {
            current = new NotificationsSingleton(context);
        }

        return current;
    }

    /**
     * Listeners are held strongly until unsubscribe, and one added twice is notified twice.
     */
    private ArrayList<NotifyNotificationsChange> mListeners;
    private SharedPreferences mPreferences;
    private int mCount;

    public NotificationsSingleton(Context context) {
        mPreferences = context.getSharedPreferences(Constants.PREFERENCE_FILE, Context.MODE_PRIVATE);
        mCount = mPreferences.getInt(COUNT_PREFERENCE_KEY, 0);
        mListeners = new ArrayList<>();
    }

    public void subscribe(NotifyNotificationsChange notificationsChange) {
        mListeners.add(notificationsChange);
    }

    public void unsubscribe(NotifyNotificationsChange notificationsChange) {
        mListeners.remove(notificationsChange);
    }

    public int getCount() {
        return mCount;
    }

    public void add() {
        mCount += 1;
        updatePreference();
        notifySubscribers();
    }

    public void reset() {
        mCount = 0;
        updatePreference();
        notifySubscribers();
    }

    /**
     * apply writes in the background, so mCount is the value to read right after a change.
     */
    private void updatePreference() {
        mPreferences.edit().putInt(COUNT_PREFERENCE_KEY, mCount).apply();
    }

    private void notifySubscribers() {
        for(NotifyNotificationsChange notifyNotificationsChange : mListeners)
            notifyNotificationsChange.notifyNotificationsCountChanged(mCount);
    }

    public interface NotifyNotificationsChange {

        void notifyNotificationsCountChanged(int newCount);
    }


}
