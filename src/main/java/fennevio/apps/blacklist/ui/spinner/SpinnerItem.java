/*
 * Contract for spinner entries: an id plus label and description as ints.
 */
package fennevio.apps.blacklist.ui.spinner;

public interface SpinnerItem {
    public int getId();
    public int getLabel();
    public int getDescription();
}
