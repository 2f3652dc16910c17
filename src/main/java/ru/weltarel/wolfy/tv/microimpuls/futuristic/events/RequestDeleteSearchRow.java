/*
 * Event carrying the id of a search row to delete, set once in the constructor.
 */
package ru.weltarel.wolfy.tv.microimpuls.futuristic.events;

@SuppressWarnings("unused")
public class RequestDeleteSearchRow {
    private int searchRowId;

    public RequestDeleteSearchRow(int searchRowId) {
        this.searchRowId = searchRowId;
    }

    public int getSearchRowId() {
        return searchRowId;
    }
}
