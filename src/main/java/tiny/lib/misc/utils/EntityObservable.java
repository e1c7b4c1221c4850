/*
 * Notifies registered observers of inserts, updates and deletes of entities of one type.
 */
package tiny.lib.misc.utils;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells its observers of changes to entities of one type.
 */
public class EntityObservable<T> {
    public enum Action {
        Insert, Update, Delete
    }

    public interface Observer<T> {
        void onChanged(EntityObservable<T> source, T entity, Action action);
    }

    /**
     * Copy on write: notifyObservers iterates a snapshot, so observers may add or remove during a
     * callback. The change takes effect from the next notification.
     */
    private final CopyOnWriteArrayList<Observer<T>> observers = new CopyOnWriteArrayList<Observer<T>>();

    public void addObserver(Observer<T> observer) {
        // Duplicates are skipped, so an observer is called once per change.
        observers.addIfAbsent(observer);
    }

    public void removeObserver(Observer<T> observer) {
        observers.remove(observer);
    }

    public void notifyObservers(T entity, Action action) {
        for (Observer<T> observer : observers)
            observer.onChanged(this, entity, action);
    }
}
