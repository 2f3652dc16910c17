/*
 * List entry of the ListItem type that carries only a date label, kept as a string.
 */
package ru.weltarel.wolfy.tv.microimpuls.futuristic;

public class RecyclerHeader extends ListItem{
    private String textDate;

    public RecyclerHeader(String textDate) {
        this.textDate = textDate;
    }

    public String getTextDate() {
        return textDate;
    }

    public void setTextDate(String textDate) {
        this.textDate = textDate;
    }
}
