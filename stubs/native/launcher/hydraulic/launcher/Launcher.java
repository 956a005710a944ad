// Stand-in for the maker's launcher module (launcher.jar): the native launcher runs it, and it starts the app its settings name.
package hydraulic.launcher;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * Reads the system properties the native launcher's burned-in options set: {@code launcher.main-class}, and
 * {@code launcher.class-path}, entries relative to the launcher's directory ({@code launcher.dir}, set by the
 * launcher) whose file names may hold {@code *} globs.
 */
public final class Launcher {
    public static void main(String[] args) throws Throwable {
        Path dir = Path.of(System.getProperty("launcher.dir"));
        List<URL> urls = new ArrayList<>();
        for (String entry : System.getProperty("launcher.class-path", "").split(File.pathSeparator)) {
            if (entry.isEmpty()) continue;
            Path path = dir.resolve(entry).normalize();
            String name = path.getFileName().toString();
            if (!name.contains("*")) {
                urls.add(path.toUri().toURL());
                continue;
            }
            PathMatcher glob = FileSystems.getDefault().getPathMatcher("glob:" + name);
            try (Stream<Path> files = Files.list(path.getParent())) {
                for (Path file : (Iterable<Path>) files.filter(f -> glob.matches(f.getFileName())).sorted()::iterator)
                    urls.add(file.toUri().toURL());
            }
        }
        ClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), Launcher.class.getClassLoader());
        Thread.currentThread().setContextClassLoader(loader);
        try {
            Class.forName(System.getProperty("launcher.main-class"), true, loader).getMethod("main", String[].class).invoke(null, (Object) args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
