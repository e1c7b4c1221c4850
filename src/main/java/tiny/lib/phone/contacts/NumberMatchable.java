/*
 * Contract for entries with an int id that can match a number.
 */
package tiny.lib.phone.contacts;

public interface NumberMatchable {
    boolean isEqual(String number);

    int getId();
}
