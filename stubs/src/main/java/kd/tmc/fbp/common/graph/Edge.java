// Replacement of the maker's library: a directed edge of a graph, carrying bill ids.
package kd.tmc.fbp.common.graph;

import java.util.HashSet;
import java.util.Set;

public class Edge {
    private final Vertex to;
    private final Set<Long> ids;

    Edge(Vertex to, Set<Long> ids) {
        this.to = to;
        this.ids = new HashSet<>(ids);
    }

    /** The edge's own, mutable set of bill ids. */
    public Set<Long> getIds() {
        return ids;
    }

    Vertex getTo() {
        return to;
    }
}
