// Stand-in for Minecraft's StateDefinition: every state of a block, one shared instance per combination of values.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import net.minecraft.world.level.block.state.properties.Property;

public class StateDefinition<O, S> {
    private final Map<Map<Property<?>, Comparable<?>>, S> states;
    private final S any;

    private StateDefinition(Map<Map<Property<?>, Comparable<?>>, S> states, S any) {
        this.states = states;
        this.any = any;
    }

    /** The state with the first value of every property. */
    public S any() {
        return any;
    }

    /** The shared state holding exactly these values, or null if a value is not allowed. */
    S state(Map<Property<?>, Comparable<?>> values) {
        return states.get(values);
    }

    public static class Builder<O, S> {
        private final O owner;
        private final List<Property<?>> properties = new ArrayList<>();

        public Builder(O owner) {
            this.owner = owner;
        }

        public Builder<O, S> add(Property<?>... props) {
            // Nothing is checked here; vanilla throws on a repeated property name or a property
            // with fewer than two values.
            Collections.addAll(properties, props);
            return this;
        }

        /** Builds every combination of the properties' values, each made once by the factory. */
        public StateDefinition<O, S> create(BiFunction<O, Map<Property<?>, Comparable<?>>, S> factory) {
            List<Map<Property<?>, Comparable<?>>> combos = new ArrayList<>();
            combos.add(new LinkedHashMap<>());
            for (Property<?> p : properties) {
                List<Map<Property<?>, Comparable<?>>> next = new ArrayList<>();
                for (Map<Property<?>, Comparable<?>> c : combos) {
                    for (Comparable<?> v : p.getPossibleValues()) {
                        Map<Property<?>, Comparable<?>> m = new LinkedHashMap<>(c);
                        m.put(p, v);
                        next.add(m);
                    }
                }
                combos = next;
            }
            Map<Map<Property<?>, Comparable<?>>, S> states = new HashMap<>();
            S first = null;
            for (Map<Property<?>, Comparable<?>> c : combos) {
                Map<Property<?>, Comparable<?>> values = Collections.unmodifiableMap(c);
                S s = factory.apply(owner, values);
                states.put(values, s);
                if (first == null) first = s;
            }
            return new StateDefinition<>(states, first);
        }
    }
}
