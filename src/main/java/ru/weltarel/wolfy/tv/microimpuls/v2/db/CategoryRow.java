/*
 * Takes a Cursor but reads nothing from it and holds no state.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2.db;

import android.database.Cursor;

public class CategoryRow {
    public CategoryRow(Cursor cursor) {
    }
}
