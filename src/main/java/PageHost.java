/*
 * Callbacks a background loader uses to report to the page it renders; each takes the load's
 * generation so the host can discard reports from a superseded load.
 */
import java.util.Vector;

/** Contract a page-rendering Displayable exposes to the background loader. */
interface PageHost {
    boolean isCurrentGen(int gen);
    void setStatusFor(int gen, String msg);
    /** Publish the parsed document for progressive/background rendering.
     *  @return false if this load is stale and should stop. */
    boolean publish(int gen, Vector els);
    /** A background task filled a block's image — repaint. */
    void imageLoaded(int gen, Block b);
    /** All loading finished. */
    void finished(int gen);
}
