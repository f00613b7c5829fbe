/*
 * One layer style: a name, a title and a legend image URL with its size; the width and height stay
 * 0 unless set.
 */
package tordetor.com.earthplus;

class WMSStyle {
    // Properties ============================================================================================================
    public String name;
    public String title;
    public String legendURL;
    public int legendWidth;
    public int legendHeight;

    // Constructors ============================================================================================================
    public WMSStyle() {
        legendWidth = 0;
        legendHeight = 0;
    }
}
