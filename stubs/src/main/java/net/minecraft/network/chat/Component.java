// Stand-in for Minecraft's Component: chat text, literal or a translation key with arguments.
package net.minecraft.network.chat;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Map;

public final class Component {
    private static final Map<String, JsonObject> LANGUAGES = new HashMap<>();
    private final String text;
    private final Object[] args;

    private Component(String text, Object[] args) {
        this.text = text;
        this.args = args;
    }

    public static Component literal(String text) {
        return new Component(text, null);
    }

    public static Component empty() {
        return literal("");
    }

    public static Component translatable(String key, Object... args) {
        return new Component(key, args);
    }

    /**
     * The text as a player reads it. A key is looked up in assets/NS/lang/en_us.json for each
     * dot-separated part NS of the key (so "message.kenny.day" reads kenny's file); an unknown key
     * shows as the key. Arguments fill %s and %1$s.
     */
    public String getString() {
        if (args == null) return text;
        String pattern = text;
        // Unlike Minecraft, which merges every namespace's language file into one table, this stub
        // looks only in namespaces named by the key's dot-separated parts.
        for (String part : text.split("\\.")) {
            JsonObject language = language(part);
            if (language.has(text)) {
                pattern = language.get(text).getAsString();
                break;
            }
        }
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) values[i] = args[i] instanceof Component c ? c.getString() : String.valueOf(args[i]);
        try {
            return String.format(pattern, values);
        } catch (IllegalFormatException e) {
            return pattern;
        }
    }

    private static synchronized JsonObject language(String namespace) {
        return LANGUAGES.computeIfAbsent(namespace, ns -> {
            try (InputStream in = Component.class.getClassLoader().getResourceAsStream("assets/" + ns + "/lang/en_us.json")) {
                return in == null ? new JsonObject() : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    @Override
    public String toString() {
        return getString();
    }
}
