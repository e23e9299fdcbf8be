package gov.priretec.pmel.tws.util.cli;

import java.util.List;

public class CLOptions {

    /**
     * @return the length of the longest option name, so usage lines can be aligned.
     */
    public static int getMaxNameLength(List<CLOption> options) {
        int max = 0;
        for (CLOption opt : options) {
            // An empty list gives 0; an option with a null name throws here.
            max = Math.max(max, opt.name().length());
        }
        return max;
    }
}
