/*
 * Plain mutable holder pairing a display name, stored in nameRecycler, with an integer id, each
 * read and written through a getter and setter.
 */
package ru.weltarel.wolfy.tv.microimpuls.futuristic;

public class ListItem {
    private String nameRecycler;
    private int id;

    public String getName() {
        return nameRecycler;
    }

    public void setName(String nameRecycler) {
        this.nameRecycler = nameRecycler;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
