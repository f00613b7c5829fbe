/*
 * Holds one WMS layer's title, name, abstract, dimension, styles, CRS list and bounding boxes. The
 * constructor seeds the lists from a parent layer, so a child starts with what it inherits.
 * addBoundingBox lets the child's first own box replace the inherited boxes, while styles and CRS
 * entries are only ever added to the copied lists.
 */
package tordetor.com.earthplus;

import java.util.ArrayList;

public class WMSLayer {
    // Properties ============================================================================================================
    public String parentTitle;
    public String grandparentTitle;
    public String layerTitle;
    public String layerName;
    public String layerAbstract;
    public String layerDimension;
    public ArrayList<WMSStyle> styles;
    public ArrayList<String> coordRefSystems;
    public ArrayList<WMSLayerBoundingBox> boundingBoxes;
    public String requestTime;

    // Private Properties ============================================================================================================
    private boolean boundingBoxesInheritedFromParent = false;

    // Constructor ============================================================================================================
    public WMSLayer(WMSLayer parentLayer) {
        try {
            // Either branch leaves all three lists non-null. With a parent, the lists are new, so
            // adding to them leaves the parent's lists unchanged, though the box and style objects
            // in them are shared.
            if (parentLayer != null) {
                // Since child layers inherit stuff from parent layers -- Inherit the parent layer's CRS's, bounding boxes and styles
                if (coordRefSystems == null) {
                    coordRefSystems = new ArrayList<>();
                }
                if (parentLayer.coordRefSystems != null) {
                    coordRefSystems.addAll(parentLayer.coordRefSystems);
                }
                if (boundingBoxes == null) {
                    boundingBoxes = new ArrayList<>();
                }
                if (parentLayer.boundingBoxes != null) {
                    boundingBoxes.addAll(parentLayer.boundingBoxes);
                    // This is set even when the parent's list is empty, in which case the first
                    // own box just clears an empty list.
                    boundingBoxesInheritedFromParent = true;
                }
                if (styles == null) {
                    styles = new ArrayList<>();
                }
                if (parentLayer.styles != null) {
                    styles.addAll(parentLayer.styles);
                }
            } else {
                coordRefSystems = new ArrayList<>();
                styles = new ArrayList<>();
                boundingBoxes = new ArrayList<>();
            }
        } catch(OutOfMemoryError oome) {
            throw new OutOfMemoryError(oome.toString());
        }
    }
    // Public Methods ======================================================================
    public void addBoundingBox(WMSLayerBoundingBox box) {
        // For example, with parent boxes [P1, P2], the first call leaves [B1] and the next call
        // gives [B1, B2].
        if (boundingBoxesInheritedFromParent) {
            boundingBoxes.clear();
            boundingBoxesInheritedFromParent = false;
        }
        boundingBoxes.add(box);
    }
}
