// A stand-in for JavaSteam's KeyValue: a named node of Steam's app info with child nodes.
package in.dragonbra.javasteam.types;

import java.util.ArrayList;
import java.util.List;

public class KeyValue {
    private final String name;
    private final List<KeyValue> children = new ArrayList<>();

    public KeyValue(String name) { this.name = name; }

    public String getName() { return name; }

    public List<KeyValue> getChildren() { return children; }

    /** The child of that name, or an empty nameless node when there is none. */
    public KeyValue get(String key) {
        for (KeyValue child : children) if (key.equals(child.name)) return child;
        return new KeyValue(null);
    }
}
