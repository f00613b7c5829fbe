/*
 * Plain holder for one feed entry's text fields and flags. copy() makes a shallow, field-by-field
 * duplicate of every field except isEmpty, which stays false on the new item.
 */
package tordetor.com.earthplus;

public class FeedItem {

    public String title = null;
    public String link = null;
    public String basin = null;
    public String summary = null;
    public String enclosure = null;
    public boolean summaryLink = false;

    public boolean isEmpty = false;
    FeedItem() {
    }


    public FeedItem copy() {
        FeedItem newItem = new FeedItem();
        newItem.title = title;
        newItem.link = link;
        newItem.basin = basin;
        newItem.summary = summary;
        newItem.enclosure = enclosure;
        newItem.summaryLink = summaryLink;
        return newItem;
    }
}
