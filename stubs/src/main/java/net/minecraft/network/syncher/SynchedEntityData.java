// Stand-in for Minecraft's SynchedEntityData: an entity's tracked values with their defaults.
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public final class SynchedEntityData {
    private final Map<Integer, Object> defaults = new TreeMap<>();
    private final Map<Integer, Object> values = new TreeMap<>();

    public void define(int id, Object value) {
        defaults.put(id, value);
        values.put(id, value);
    }

    public void set(int id, Object value) {
        values.put(id, value);
    }

    public Object get(int id) {
        return values.get(id);
    }

    /**
     * Null when every value still has its default, as in Minecraft.
     */
    public List<DataValue<?>> getNonDefaultValues() {
        List<DataValue<?>> changed = new ArrayList<>();
        values.forEach((id, value) -> {
            if (!Objects.equals(value, defaults.get(id))) {
                changed.add(new DataValue<>(id, value));
            }
        });
        return changed.isEmpty() ? null : changed;
    }

    /**
     * Paper's addition: every value, defaults included.
     */
    public List<DataValue<?>> packAll() {
        List<DataValue<?>> all = new ArrayList<>();
        values.forEach((id, value) -> all.add(new DataValue<>(id, value)));
        return all;
    }

    public record DataValue<T>(int id, T value) {
    }
}
