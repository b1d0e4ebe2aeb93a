// A stand-in for JavaSteam's KeyValue: a named node of Steam's app info with a value or child nodes.
package in.dragonbra.javasteam.types;

import java.util.ArrayList;
import java.util.List;

public class KeyValue {
    private final String name;
    private final String value;
    private final List<KeyValue> children = new ArrayList<>();

    public KeyValue(String name) { this(name, null); }

    public KeyValue(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() { return name; }

    /** The node's value, or null for a node that only has children (or none). */
    public String getValue() { return value; }

    public List<KeyValue> getChildren() { return children; }

    /** The child of that name, or an empty nameless node when there is none. */
    public KeyValue get(String key) {
        for (KeyValue child : children) if (key.equals(child.name)) return child;
        return new KeyValue(null);
    }
}
