/*
 * Parses a WMS capabilities XML document with VTD-XML, collecting GetMap output formats and layers
 * into the public lists. The parser first reads each Capability/Request/GetMap/Format text into
 * formats. It then walks the nested Layer elements under Capability with one cursor, building a
 * WMSLayer per element that starts from a copy of the current parent's CRS list, bounding boxes
 * and styles; only unnamed layers become that parent. Named layers go into layers when no filter
 * is given or their name is in it. A one-name filter returns the match at once; otherwise, and on
 * any failure, the result is null.
 */
package tordetor.com.earthplus;

import com.ximpleware.VTDGen;
import com.ximpleware.VTDNav;

import java.util.ArrayList;
import java.util.HashSet;

class WMSCapabilities {
    // Properties ============================================================================================================
    public final ArrayList<String> formats;
    /**
     * Only named layers that pass the filter are added, in walk order.
     */
    public final ArrayList<WMSLayer> layers;

    // Constructor ============================================================================================================
    public WMSCapabilities() {
        formats = new ArrayList<>();
        layers = new ArrayList<>();
    }

    // Public Methods ============================================================================================================
    public WMSLayer parseWMSCapabilities(byte[] xmlBytes, HashSet<String> iParseLayers) {
        try {
            VTDGen vg = new VTDGen();
            vg.setDoc(xmlBytes);
            vg.parse(true);
            VTDNav vn = vg.getNav();

            // Each move runs only if the previous one succeeded, so formats stays empty when any
            // element on the path is missing.
            if (vn.toElement(VTDNav.ROOT) &&
                    vn.toElement(VTDNav.FC,"Capability") &&
                    vn.toElement(VTDNav.FC,"Request") &&
                    vn.toElement(VTDNav.FC,"GetMap")  &&
                    vn.toElement(VTDNav.FC,"Format")) {
                // The loop is do/while because the cursor already sits on the first Format; NS
                // then steps to each later Format sibling.
                do {
                    int i = vn.getText();
                    // getText returns -1 for an element with no text, and such entries are skipped
                    // rather than added as empty strings.
                    if (i != -1) {
                        formats.add(vn.toNormalizedString(i));
                    }
                } while (vn.toElement(VTDNav.NS, "Format"));
            }

            // The parent whose lists each new layer copies; it is null for top-level layers, which
            // start with empty lists.
            WMSLayer layer = null;
            // The parent layer of each unnamed ancestor layer descended into
            ArrayList<WMSLayer> grandparents = new ArrayList<>();

            if (vn.toElement(VTDNav.ROOT)) {
                if (vn.toElement(VTDNav.FC, "Capability")) {
                    // The cursor must be on a Layer element at the top of each loop pass.
                    vn.toElement(VTDNav.FC, "Layer");
                    WMSLayer currentLayer;
                    // Go through the full set of returned layers
                    do {
                        // The new lists are filled from the parent's, so adding to currentLayer's
                        // lists leaves the parent unchanged.
                        currentLayer = new WMSLayer(layer);
                        // Tracks whether the cursor moved onto a child element of the layer
                        boolean gotChild = false;
                        int i;
                        // When found, FC leaves the cursor on Title, so the later lookups are
                        // sibling moves from there.
                        if (vn.toElement(VTDNav.FC,"Title")) {
                            gotChild = true;
                            i = vn.getText();
                            if (i != -1) {
                                currentLayer.layerTitle = vn.toNormalizedString(i);
                            }
                        }
                        // Once Title was found, Name may sit before it (PS) or after it (NS);
                        // either way the cursor ends on Name.
                        if (vn.toElement(VTDNav.PS, "Name")) {
                            gotChild = true;
                            i = vn.getText();
                            if (i != -1) {
                                currentLayer.layerName = vn.toNormalizedString(i);
                            }
                        } else if (vn.toElement(VTDNav.NS, "Name")) {
                            gotChild = true;
                            i = vn.getText();
                            if (i != -1) {
                                currentLayer.layerName = vn.toNormalizedString(i);
                            }
                        }

                        // Get the layer details only if requested.  If no requested layers are passed in, all layers are parsed.
                        boolean grabParseLayer = true;
                        // For example, with the filter {roads} a layer named rivers is skipped. An
                        // unnamed layer is still walked, so its children can be checked.
                        if (currentLayer.layerName != null && iParseLayers != null && !iParseLayers.contains(currentLayer.layerName)) {
                            grabParseLayer = false;
                        }

                        if (grabParseLayer) {
                            if (currentLayer.layerName != null) {
                                // These NS moves rely on the cursor already sitting on a child, so
                                // Abstract and Dimension are only found after a Title or Name.
                                // Dimension follows CRS and BoundingBox in the schema, so the
                                // cursor goes back to where it was once it is read.
                                if (vn.toElement(VTDNav.NS, "Abstract")) {
                                    gotChild = true;
                                    i = vn.getText();
                                    if (i != -1) {
                                        currentLayer.layerAbstract = vn.toNormalizedString(i);
                                    }
                                }
                                vn.push();
                                if (vn.toElement(VTDNav.NS, "Dimension")) {
                                    gotChild = true;
                                    i = vn.getText();
                                    if (i != -1) {
                                        currentLayer.layerDimension = vn.toNormalizedString(i);
                                    }
                                }
                                vn.pop();
                            }

                            // Get all the CRS's at this node
                            while (vn.toElement(VTDNav.NS, "CRS")) {
                                gotChild = true;
                                i = vn.getText();
                                if (i != -1) {
                                    currentLayer.coordRefSystems.add(vn.toNormalizedString(i));
                                }
                            }

                            // Get all the Bounding Boxes for this node.  Keep repeating until all the boxes for the layer are accounted for.
                            while (vn.toElement(VTDNav.NS, "BoundingBox")) {
                                gotChild = true;
                                WMSLayerBoundingBox boundingBox = new WMSLayerBoundingBox();
                                // A missing attribute leaves that coordinate at 0.0.
                                i = vn.getAttrVal("miny");
                                if (i != -1) {
                                    boundingBox.miny = vn.parseDouble(i);
                                }
                                i = vn.getAttrVal("minx");
                                if (i != -1) {
                                    boundingBox.minx = vn.parseDouble(i);
                                }
                                i = vn.getAttrVal("maxy");
                                if (i != -1) {
                                    boundingBox.maxy = vn.parseDouble(i);
                                }
                                i = vn.getAttrVal("maxx");
                                if (i != -1) {
                                    boundingBox.maxx = vn.parseDouble(i);
                                }
                                // When the CRS attribute is absent, crs stays null.
                                i = vn.getAttrVal("CRS");
                                if (i != -1) {
                                    boundingBox.crs = vn.toNormalizedString(i);
                                }
                                // The first box found for a layer replaces all the boxes copied
                                // from the parent; later boxes are appended.
                                currentLayer.addBoundingBox(boundingBox);
                            }

                            // Get all the Styles for this node
                            while (vn.toElement(VTDNav.NS, "Style")) {
                                gotChild = true;
                                // Any part the Style lacks keeps its default: a null name, title
                                // or URL, or a 0 by 0 legend size.
                                WMSStyle style = new WMSStyle();
                                // FC moves into the Style, so the following NS moves stay among
                                // its children.
                                if (vn.toElement(VTDNav.FC, "Name")) {
                                    i = vn.getText();
                                    if (i != -1) {
                                        style.name = vn.toNormalizedString(i);
                                    }
                                }
                                if (vn.toElement(VTDNav.NS, "Title")) {
                                    i = vn.getText();
                                    if (i != -1) {
                                        style.title = vn.toNormalizedString(i);
                                    }
                                }
                                if (vn.toElement(VTDNav.NS, "LegendURL")) {
                                    i = vn.getAttrVal("width");
                                    if (i != -1) {
                                        style.legendWidth = vn.parseInt(i);
                                    }
                                    i = vn.getAttrVal("height");
                                    if (i != -1) {
                                        style.legendHeight = vn.parseInt(i);
                                    }
                                    if (vn.toElement(VTDNav.FC, "OnlineResource")) {
                                        i = vn.getAttrVal("xlink:href");
                                        if (i != -1) {
                                            style.legendURL = vn.toNormalizedString(i);
                                        }
                                        vn.toElement(VTDNav.P);    // Return back to <LegendURL>
                                    }
                                    vn.toElement(VTDNav.P);    // Return to <Style>
                                }
                                // The style is added after any styles copied from the parent.
                                currentLayer.styles.add(style);
                                // Back to <Style> from its Name or Title, so the next Style is a
                                // sibling
                                if (!vn.matchElement("Style")) {
                                    vn.toElement(VTDNav.P);
                                }
                            }
                        }

                        // When stepDown is true, the walk tries the next sibling Layer before any
                        // child Layer; when false, it goes into child Layers only.
                        boolean stepDown = false;
                        if (currentLayer.layerName != null) { // Named layers move on to the next sibling layer first
                            stepDown = true;
                            if (grabParseLayer) {
                                // A one-name filter asks for that layer alone, so the walk stops
                                // at the first match, which is returned without being added to
                                // layers.
                                if (iParseLayers != null && iParseLayers.size() == 1) {
                                    return currentLayer;
                                }
                                layers.add(currentLayer);
                            }
                        } else {
                            // Saves the current parent for the climb back out of this unnamed
                            // layer, whose copy becomes the parent of its children; the saved
                            // entry is null for a top-level layer.
                            grandparents.add(layer);
                            layer = new WMSLayer(currentLayer);
                        }

                        // Return back up the family tree as applicable
                        if (gotChild) {
                            // Returns from the last child read to the Layer element, so the Layer
                            // moves below are made from it.
                            vn.toElement(VTDNav.P);
                        }
                        if (!stepDown || !vn.toElement(VTDNav.NS, "Layer")) {
                            if (!vn.toElement(VTDNav.FC, "Layer")) {
                                // An unnamed layer without child layers is left at once. Then the
                                // walk climbs one ancestor at a time, back to that ancestor's
                                // parent layer, until one has a next sibling; the top layer is not
                                // climbed out of.
                                if (!stepDown) {
                                    // Restores the parent saved on entering this layer, since its
                                    // siblings share that parent.
                                    layer = grandparents.remove(grandparents.size() - 1);
                                }
                                boolean nextLayer;
                                // For example, take an unnamed Root holding named A and B. Root
                                // saves null, so grandparents is [null], and its copy becomes the
                                // parent. A steps to B, and B has neither sibling nor child. With
                                // size 1 the loop does not climb, nextLayer is false and the walk
                                // ends.
                                while (!(nextLayer = vn.toElement(VTDNav.NS, "Layer")) && grandparents.size() > 1) {
                                    // Moves up from the last Layer to its parent Layer, whose next
                                    // sibling is tried on the next pass.
                                    vn.toElement(VTDNav.P);
                                    layer = grandparents.remove(grandparents.size() - 1);
                                }
                                if (!nextLayer) {
                                    // No further Layer remains anywhere, so the walk is finished.
                                    break;
                                }
                            }
                        }
                    } while (true);
                }
            }
        } catch (Exception | OutOfMemoryError e) {
            // Parse errors, navigation errors and running out of memory all give null, and formats
            // and layers keep what was added before the failure.
            return null;
        }

        // Reached after a full walk, or when Capability is missing; the results are then only in
        // formats and layers.
        return null;
    }
}
