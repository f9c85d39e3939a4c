package fourier.milab.ui.common.notification;

import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Posts named notifications to the observers registered for the name. Master observers (the data
 * layer's own) are told before the others, so the data is up to date when the screens react.
 * Observers are called on the posting thread, in the order they were added; adding an observer
 * twice for the same name has no effect.
 */
public class NotificationCenter {

    private final String mName;
    private final Map<String, NamedNotification> mNotifications = new ConcurrentHashMap<>();

    /**
     * The Observable passed to the observers: it tells which center and notification it is.
     */
    public static class NamedNotification extends Observable {
        private final String mCenterName;
        private final String mNotificationName;
        final CopyOnWriteArrayList<Observer> mMasterObservers = new CopyOnWriteArrayList<>();
        final CopyOnWriteArrayList<Observer> mObservers = new CopyOnWriteArrayList<>();

        NamedNotification(String centerName, String notificationName) {
            mCenterName = centerName;
            mNotificationName = notificationName;
        }

        public String getCenterName() {
            return mCenterName;
        }

        public String getNotificationName() {
            return mNotificationName;
        }
    }

    public NotificationCenter(String name) {
        mName = name;
    }

    private NamedNotification notification(String name) {
        return mNotifications.computeIfAbsent(name, n -> new NamedNotification(mName, n));
    }

    public void addObserver(String name, Observer observer) {
        notification(name).mObservers.addIfAbsent(observer);
    }

    public void removeObserver(String name, Observer observer) {
        notification(name).mObservers.remove(observer);
    }

    public void addObserverMaster(String name, Observer observer) {
        notification(name).mMasterObservers.addIfAbsent(observer);
    }

    public void removeObserverMaster(String name, Observer observer) {
        notification(name).mMasterObservers.remove(observer);
    }

    public void postNotification(String name, Object arg) {
        NamedNotification notification = notification(name);
        for (Observer observer : notification.mMasterObservers)
            observer.update(notification, arg);
        for (Observer observer : notification.mObservers)
            observer.update(notification, arg);
    }
}
