package hydraulic.conveyor.tools.icon;

import com.github.weisj.jsvg.SVGDocument;
import com.github.weisj.jsvg.parser.SVGLoader;
import com.github.weisj.jsvg.view.ViewBox;

import hydraulic.utils.error.UserError;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.concurrent.Callable;

/**
 * Renders an SVG file into PNG icons of the standard sizes. The drawing keeps its proportions and is centred when it
 * isn't square.
 */
public class Svg2PngCommand implements Callable<Integer> {
    private Path path;
    private String prefix;

    public void setPath(Path path) {
        this.path = path;
    }

    /** The output files are named {@code <prefix>-<size>.png}. */
    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public Integer call() throws Exception {
        // A document that fails to load is reported as a user error, not a null-pointer failure.
        SVGDocument document = new SVGLoader().load(path.toUri().toURL());
        UserError.verify(document != null, "Could not read the SVG icon " + path + ".");

        // Passes no tracker, so nothing is reported. Every standard size is written, since an SVG
        // scales up without loss.
        IconGen.writeSizes(prefix, IconGen.SIZES, null, "Rendering SVG icon", size -> {
            BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = image.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
            // The view box is the whole canvas, so the drawing fills each size.
            document.render(null, g, new ViewBox(0, 0, size, size));
            g.dispose();
            return image;
        });
        return 0;
    }
}
