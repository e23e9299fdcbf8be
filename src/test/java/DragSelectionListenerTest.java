/*
 * Drives DragSelectionListener directly with synthetic mouse events on a six-row JList that is
 * never shown, then checks the resulting selection. Each case presses on one row and drags to
 * another, with no modifier, with Ctrl, or with Shift, and one case also checks that a drag after
 * release has no effect.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.JList;

import org.junit.jupiter.api.Test;

class DragSelectionListenerTest {

    /**
     * Six rows of 10 pixels each fill the 60-pixel height set in the constructor.
     */
    private final JList<String> list = new JList<>(new String[] { "a", "b", "c", "d", "e", "f" });
    private final DragSelectionListener drag = new DragSelectionListener();

    DragSelectionListenerTest() {
        // With a fixed height of 10, row r covers y from 10r to 10r+9.
        list.setFixedCellHeight(10);
        list.setSize(100, 60);
    }

    private MouseEvent event(int id, int row, int modifiers) {
        // y = row*10+5 hits the middle of the row. For example, row 3 gives y = 35, inside 30..39.
        // Button 1 is always held, plus any given modifiers.
        return new MouseEvent(list, id, 0L, InputEvent.BUTTON1_DOWN_MASK | modifiers, 5, row * 10 + 5, 1, false,
                              MouseEvent.BUTTON1);
    }

    private void pressAndDrag(int from, int to, int modifiers) {
        drag.mousePressed(event(MouseEvent.MOUSE_PRESSED, from, modifiers));
        drag.mouseDragged(event(MouseEvent.MOUSE_DRAGGED, to, modifiers));
    }

    @Test
    void dragAddsPressedToCurrentRow() {
        list.setSelectedIndex(0);
        // Row 0 stays selected, and the drag from 1 to 3 adds rows 1 through 3 to it.
        pressAndDrag(1, 3, 0);
        assertArrayEquals(new int[] { 0, 1, 2, 3 }, list.getSelectedIndices());
    }

    @Test
    void ctrlDragFromUnselectedRowClearsRange() {
        list.setSelectionInterval(3, 5);
        // A Ctrl press on unselected row 1 turns the drag into a deselection: 1..4 is removed from
        // 3..5, leaving only 5.
        pressAndDrag(1, 4, InputEvent.CTRL_DOWN_MASK);
        assertArrayEquals(new int[] { 5 }, list.getSelectedIndices());
    }

    @Test
    void shiftDragAndDragAfterReleaseAreIgnored() {
        list.setSelectedIndex(0);
        // A Shift drag leaves the existing selection alone.
        pressAndDrag(1, 3, InputEvent.SHIFT_DOWN_MASK);
        drag.mouseReleased(event(MouseEvent.MOUSE_RELEASED, 3, 0));
        // After mouseReleased, a further drag changes nothing, so only row 0 remains selected.
        drag.mouseDragged(event(MouseEvent.MOUSE_DRAGGED, 4, 0));
        assertArrayEquals(new int[] { 0 }, list.getSelectedIndices());
    }
}
