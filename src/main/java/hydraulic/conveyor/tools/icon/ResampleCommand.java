package hydraulic.conveyor.tools.icon;

import hydraulic.utils.error.UserError;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

/**
 * Turns the raster images in a directory (or a single image) into icons of the standard sizes. Each size is scaled
 * down from the smallest image at least that big, so a hand-drawn small image is used for the small sizes. No image
 * is scaled up: sizes above the largest image are left out.
 */
public class ResampleCommand implements Callable<Integer> {
    /**
     * May be null, in which case resampling reports no progress.
     */
    private IconGen parent;
    private Path imageSource;
    private String prefix;

    public void setParent(IconGen parent) {
        this.parent = parent;
    }

    public void setImageSource(Path imageSource) {
        this.imageSource = imageSource;
    }

    /** The output files are named {@code <prefix>-<size>.png}. */
    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public Integer call() throws Exception {
        // Suffixes are lower-cased on both sides so that "PNG" and "png" both match.
        Set<String> readable = Stream.of(ImageIO.getReaderFileSuffixes()).map(s -> s.toLowerCase(Locale.ROOT)).collect(Collectors.toSet());
        List<Path> files;
        if (Files.isDirectory(imageSource)) {
            try (Stream<Path> entries = Files.list(imageSource)) {
                // Sorting fixes the order. When two images are the same size, the one whose file
                // name sorts first is used.
                files = entries.sorted().collect(Collectors.toList());
            }
        } else {
            // A single file still has to pass the suffix test. If it fails, the result is "No icon
            // images found".
            files = List.of(imageSource);
        }

        List<BufferedImage> images = new ArrayList<>();
        for (Path file : files) {
            String name = file.getFileName().toString();
            // Other files, such as an SVG beside the images, are not images to resample.
            if (!readable.contains(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT)))
                continue;
            BufferedImage image;
            try {
                image = ImageIO.read(file.toFile());
            } catch (IOException e) {
                throw new UserError("Could not read the icon image " + file + ": " + e.getMessage(), e);
            }
            // ImageIO.read returns null when no installed reader accepts the contents.
            images.add(UserError.verifyNotNull(image, "Could not read the icon image " + file + ": its contents are not an image of a supported format."));
        }
        UserError.verify(!images.isEmpty(), "No icon images found at " + imageSource);

        Comparator<BufferedImage> bySize = Comparator.comparingInt(ResampleCommand::sizeOf);
        int largest = sizeOf(images.stream().max(bySize).orElseThrow());
        // If every image is below 16 pixels, the one size written is the largest image's own. For
        // example, a 12-pixel image gives `<prefix>-12.png`.
        List<Integer> sizes = IconGen.SIZES.stream().filter(size -> size <= largest).collect(Collectors.toList());
        if (sizes.isEmpty())
            sizes = List.of(largest);

        IconGen.writeSizes(prefix, sizes, parent == null ? null : parent.getProgressTracker(), "Resampling icons", size -> {
            // There is always a match, because no size exceeds the largest image. With images of
            // 32 and 256, size 32 comes from the 32 and size 48 from the 256.
            BufferedImage source = images.stream().filter(image -> sizeOf(image) >= size).min(bySize).orElseThrow();
            return IconGen.scaleToSquare(source, size);
        });
        return 0;
    }

    private static int sizeOf(BufferedImage image) {
        // Uses the longer side, so a non-square image counts by its larger dimension.
        return Math.max(image.getWidth(), image.getHeight());
    }
}
