// Replacement of the maker's library: a named vertex of a directed graph.
package kd.tmc.fbp.common.graph;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class Vertex {
    private final String name;
    /** Outgoing edges by the name of their target vertex. */
    private final Map<String, Edge> edges = new LinkedHashMap<>();

    public Vertex(String name) {
        this.name = name;
    }

    /** The outgoing edge to the vertex of that name, or null. */
    public Edge findEdge(Vertex to) {
        return edges.get(to.name);
    }

    String getName() {
        return name;
    }

    Collection<Edge> getEdges() {
        return edges.values();
    }

    void putEdge(Edge edge) {
        edges.put(edge.getTo().getName(), edge);
    }
}
