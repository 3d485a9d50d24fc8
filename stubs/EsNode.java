/*
 * Stand-in for the start command of an Elasticsearch distribution, not for the server: the server is
 * the real Elasticsearch 8.19.21 from Maven Central, on the module path. It lays out a node home with
 * the transport-netty4 module (HTTP) and this plugin installed from its zip, then starts one node
 * bound to 127.0.0.1 and runs until it is stopped.
 *
 * java --module-path <server jars> --add-modules ALL-MODULE-PATH stubs/EsNode.java \
 *      <home> <transport-netty4 jars> <plugin zip> [-Ekey=value ...]
 */

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import org.elasticsearch.common.logging.LogConfigurator;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.node.InternalSettingsPreparer;
import org.elasticsearch.node.Node;
import org.elasticsearch.plugins.PluginsLoader;

public class EsNode {

    public static void main(String[] args) throws Exception {
        final Path home = Path.of(args[0]).toAbsolutePath();
        installModule(home.resolve("modules/transport-netty4"), Path.of(args[1]));
        installPlugin(home.resolve("plugins"), Path.of(args[2]));

        final Settings.Builder builder = Settings.builder()
            .put("path.home", home.toString())
            .put("cluster.name", "encryption-at-rest")
            .put("node.name", "node-1")
            .put("discovery.type", "single-node")
            .put("network.host", "127.0.0.1")
            .put("logger.level", "INFO")
            .put("cluster.routing.allocation.disk.threshold_enabled", false);
        for (String arg : List.of(args).subList(3, args.length)) {
            if (!arg.startsWith("-E") || !arg.contains("=")) {
                throw new IllegalArgumentException("expected -Ekey=value, got " + arg);
            }
            builder.put(arg.substring(2, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
        }
        final Settings settings = builder.build();

        LogConfigurator.configureESLogging();
        LogConfigurator.configureWithoutConfig(settings);
        final var env = InternalSettingsPreparer.prepareEnvironment(settings, Map.of(), home.resolve("config"),
            () -> settings.get("node.name"));
        final Node node = new Node(env, PluginsLoader.createPluginsLoader(PluginsLoader.loadModulesBundles(env.modulesDir()),
            PluginsLoader.loadPluginsBundles(env.pluginsDir()), Map.of()));
        final CountDownLatch stopped = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                node.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            stopped.countDown();
        }));
        node.start();
        // Elasticsearch's threads are daemons: the process runs as long as main waits.
        stopped.await();
    }

    /** The module's jars, and the plugin-descriptor.properties that its own jar carries. */
    private static void installModule(Path moduleDir, Path jars) throws Exception {
        Files.createDirectories(moduleDir);
        try (Stream<Path> files = Files.list(jars)) {
            for (Path jar : files.toList()) {
                Files.copy(jar, moduleDir.resolve(jar.getFileName()), StandardCopyOption.REPLACE_EXISTING);
                try (JarFile jarFile = new JarFile(jar.toFile())) {
                    var descriptor = jarFile.getEntry("META-INF/es-plugins/transport-netty4/plugin-descriptor.properties");
                    if (descriptor != null) {
                        try (InputStream in = jarFile.getInputStream(descriptor)) {
                            Files.copy(in, moduleDir.resolve("plugin-descriptor.properties"), StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                }
            }
        }
    }

    /** Unpacks the plugin zip into plugins/<name>, replacing an earlier install, as installing a plugin does. */
    private static void installPlugin(Path pluginsDir, Path zip) throws Exception {
        try (ZipFile zipFile = new ZipFile(zip.toFile())) {
            final Properties descriptor = new Properties();
            try (InputStream in = zipFile.getInputStream(zipFile.getEntry("plugin-descriptor.properties"))) {
                descriptor.load(in);
            }
            final Path pluginDir = pluginsDir.resolve(descriptor.getProperty("name"));
            if (Files.exists(pluginDir)) {
                try (Stream<Path> old = Files.walk(pluginDir)) {
                    for (Path path : old.sorted(Comparator.reverseOrder()).toList()) {
                        Files.delete(path);
                    }
                }
            }
            Files.createDirectories(pluginDir);
            for (var entry : zipFile.stream().toList()) {
                try (InputStream in = zipFile.getInputStream(entry)) {
                    Files.copy(in, pluginDir.resolve(entry.getName()));
                }
            }
        }
    }
}
