import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * Example: a list of URLs whose selection is extended by dragging (DragSelectionListener) and a
 * button that opens the first selected URL with Browser.displayURL. The URLs are the arguments.
 */
public class BrowserExample {

    public static void main(final String[] args) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // With no arguments, the four local URLs fill the list, so the example runs as it
                // stands.
                String[] urls = args.length > 0 ? args : new String[] {
                    "http://localhost:8000/", "http://localhost:8000/a.html",
                    "http://localhost:8000/b.html", "http://localhost:8000/c.html" };
                final JList list = new JList(urls);
                // One listener serves both registrations below, because drag selection needs press
                // and release as well as motion events.
                DragSelectionListener drag = new DragSelectionListener();
                list.addMouseListener(drag);
                list.addMouseMotionListener(drag);
                JButton open = new JButton("Open in browser");
                open.addActionListener(e -> {
                    // Only the first selected URL opens. With nothing selected this is null and
                    // the click does nothing.
                    final Object url = list.getSelectedValue();
                    if (url != null) {
                        // displayURL waits for each command it tries: keep it off the event thread
                        new Thread(() -> Browser.displayURL(url.toString())).start();
                    }
                });
                JFrame frame = new JFrame("Browser example");
                // Closing the window ends the JVM.
                frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                frame.add(new JScrollPane(list), BorderLayout.CENTER);
                frame.add(open, BorderLayout.SOUTH);
                frame.setSize(360, 220);
                frame.setVisible(true);
            }
        });
    }
}
