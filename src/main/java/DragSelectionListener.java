/*
 * Extends a JList selection while the left mouse button is dragged across its cells. mousePressed
 * stores the start point and mouseReleased clears it, so only drags that follow a press change the
 * selection.
 */
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.JList;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;

class DragSelectionListener extends MouseInputAdapter {

    Point lastPoint = null;

    public void mousePressed(MouseEvent e) {
        lastPoint = e.getPoint();
    }

    public void mouseReleased(MouseEvent e) {
        lastPoint = null;
    }

    public void mouseDragged(MouseEvent e) {
        JList list = (JList)e.getSource();
        // Only unconsumed left-button drags without Shift are handled.
        if (lastPoint != null && !e.isConsumed() && SwingUtilities.isLeftMouseButton(e) && !e.isShiftDown()) {
            int endIndex = list.locationToIndex(e.getPoint());
            if (endIndex != -1) {
                int startIndex = list.locationToIndex(lastPoint);
                // Dragging inside the start cell changes nothing.
                if (endIndex != startIndex) {
                    Rectangle bounds = list.getCellBounds(endIndex, endIndex);
                    if (bounds != null) {
                        list.scrollRectToVisible(bounds);
                        int anchor = startIndex;
                        // With Ctrl held, the start cell's state decides what happens. For start 2
                        // and end 5: if cell 2 is selected, cells 2 to 5 end up selected;
                        // otherwise cell 2 is added and then cells 2 to 5 are removed, so the
                        // whole range ends up deselected.
                        if (e.isControlDown()) {
                            if (list.isSelectedIndex(anchor)) {
                                list.removeSelectionInterval(anchor, startIndex);
                                list.addSelectionInterval(anchor, endIndex);
                            } else {
                                list.addSelectionInterval(anchor, startIndex);
                                list.removeSelectionInterval(anchor, endIndex);
                            }
                        } else {
                            // The range is added to the current selection without clearing other
                            // cells.
                            list.addSelectionInterval(startIndex, endIndex);
                        }
                    }
                }
            }
        }
    }
}
