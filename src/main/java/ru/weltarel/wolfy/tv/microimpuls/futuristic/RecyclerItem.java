/*
 * List entry of the ListItem type that holds an item's time, name, age, date and stream URL as
 * strings, plus an integer id. None of the values are checked or parsed, so nulls are stored as
 * given. The date is kept in currentDate and read and written through getDate and setDate.
 */
package ru.weltarel.wolfy.tv.microimpuls.futuristic;

public class RecyclerItem extends ListItem{
    private String time;
    private String name;
    private String age;
    private int id;
    private String currentDate;
    private String streamUrl;

    /**
     * id comes last in the argument list, after streamUrl, though it is declared as the fourth
     * field.
     */
    public RecyclerItem(String time, String name, String age, String date, String streamUrl, int id) {
        this.time = time;
        this.name = name;
        this.age = age;
        this.id = id;
        this.currentDate = date;
        this.streamUrl = streamUrl;
    }

    public String getTime() {
        return time;
    }

    public String getName() {
        return name;
    }

    public String getAge() {
        return age;
    }

    public int getId() {
        return id;
    }

    public String getDate() {
        return currentDate;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setDate(String date) {
        this.currentDate = date;
    }

    public String getStreamUrl() {
        return streamUrl;
    }

    public void setStreamUrl(String streamUrl) {
        this.streamUrl = streamUrl;
    }
}
