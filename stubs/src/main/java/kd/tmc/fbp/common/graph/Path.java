// Replacement of the maker's library: one step (edge) of a cycle found in a graph.
package kd.tmc.fbp.common.graph;

import java.util.Collection;

public class Path {
    private final Edge edge;

    Path(Edge edge) {
        this.edge = edge;
    }

    /** The bill ids of this step. */
    public Collection<Long> getIds() {
        return edge.getIds();
    }
}
