/*
 * Stand-in for the mod loaders' mixin runtime (NeoForge, Fabric Loader): a -javaagent that starts
 * the served Mixin library, applies the mixin configs that the mods' own metadata on the class path
 * names, and weaves every class as it loads. A class whose mixing fails does not load.
 */
package mixinagent;

import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

public final class MixinAgent {
    /** {@code [[mixins]] config = "…"} in neoforge.mods.toml. */
    private static final Pattern TOML_CONFIG = Pattern.compile("\\[\\[mixins]]\\s*config\\s*=\\s*\"([^\"]+)\"");
    /** {@code "mixins": [ "…", … ]} in fabric.mod.json. */
    private static final Pattern JSON_MIXINS = Pattern.compile("\"mixins\"\\s*:\\s*\\[([^]]*)]");
    private static final Pattern JSON_STRING = Pattern.compile("\"([^\"]+)\"");
    private static final ThreadLocal<Boolean> TRANSFORMING = ThreadLocal.withInitial(() -> false);

    private MixinAgent() {
    }

    public static void premain(String args, Instrumentation instrumentation) throws Exception {
        System.setProperty("mixin.service", AgentMixinService.class.getName());
        MixinBootstrap.init();
        for (String config : configs()) {
            System.out.println("[MixinAgent] applying " + config);
            Mixins.addConfiguration(config);
        }
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        // Nothing here tells the side, and the configs' "client" lists apply only once it is set.
        MixinEnvironment.getCurrentEnvironment().setSide(MixinEnvironment.Side.CLIENT);

        IMixinTransformer transformer = ((AgentMixinService) MixinService.getService()).createTransformer();
        ClassLoader platform = ClassLoader.getPlatformClassLoader();
        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
                if (loader == null || loader == platform || name == null || redefined != null || TRANSFORMING.get()
                        || name.startsWith("org/spongepowered/") || name.startsWith("org/objectweb/") || name.startsWith("mixinagent/")) {
                    return null;
                }
                TRANSFORMING.set(true);
                try {
                    String dotted = name.replace('/', '.');
                    return transformer.transformClassBytes(dotted, dotted, bytes);
                } catch (Throwable t) {
                    // The JVM swallows what a transformer throws and loads the class unmixed;
                    // invalid bytes make the load fail instead.
                    System.err.println("[MixinAgent] mixing " + name + " failed");
                    t.printStackTrace();
                    return new byte[] {0};
                } finally {
                    TRANSFORMING.set(false);
                }
            }
        });
    }

    private static List<String> configs() throws IOException {
        List<String> configs = new ArrayList<>();
        ClassLoader loader = ClassLoader.getSystemClassLoader();
        for (URL url : Collections.list(loader.getResources("META-INF/neoforge.mods.toml"))) {
            Matcher matcher = TOML_CONFIG.matcher(read(url));
            while (matcher.find()) {
                configs.add(matcher.group(1));
            }
        }
        for (URL url : Collections.list(loader.getResources("fabric.mod.json"))) {
            Matcher list = JSON_MIXINS.matcher(read(url));
            while (list.find()) {
                Matcher entry = JSON_STRING.matcher(list.group(1));
                while (entry.find()) {
                    configs.add(entry.group(1));
                }
            }
        }
        return configs;
    }

    private static String read(URL url) throws IOException {
        try (InputStream in = url.openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
