package io.bravitra.starfish.logic.model.greendao;

/**
 * The last-modified value the server gave for one list, stored under its item name (for example
 * "item_group_table"). It goes out again as If-Modified-Since.
 */
public class TimeStamp {

    private String itemName;
    private String timeStamp = "";

    public TimeStamp() {
    }

    public TimeStamp(String itemName) {
        this.itemName = itemName;
    }

    public TimeStamp(String itemName, String timeStamp) {
        this.itemName = itemName;
        this.timeStamp = timeStamp;
    }

    /** Not-null value. */
    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    /** Not-null value. */
    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = (timeStamp == null ? "" : timeStamp);
    }

}
