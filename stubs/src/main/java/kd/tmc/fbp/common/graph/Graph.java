// Replacement of the maker's library: a directed graph of named vertices with a search for its cycles.
package kd.tmc.fbp.common.graph;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

public class Graph {
    private final Map<String, Vertex> vertices = new LinkedHashMap<>();

    /** Adds the vertex unless one of the same name is already there (that one is kept). */
    public void addVertex(Vertex vertex) {
        vertices.putIfAbsent(vertex.getName(), vertex);
    }

    public Vertex findVertexByName(String name) {
        return vertices.get(name);
    }

    /**
     * Adds an edge between the stored vertices of the two names (added when missing). A second
     * edge for the same pair merges its ids into the first.
     */
    public void addEdge(Vertex from, Vertex to, Set<Long> ids) {
        addVertex(from);
        addVertex(to);
        Vertex source = vertices.get(from.getName());
        Vertex target = vertices.get(to.getName());
        Edge edge = source.findEdge(target);
        if (edge == null) {
            source.putEdge(new Edge(target, ids));
        } else {
            edge.getIds().addAll(ids);
        }
    }

    /**
     * Every elementary directed cycle (a self-loop included), each as its steps in order; left:
     * the distinct edges lying on any cycle. Each cycle is found once, from its first vertex in
     * insertion order.
     */
    public Pair<Edge[], List<List<Path>>> findCycles() {
        List<Vertex> order = new ArrayList<>(vertices.values());
        List<List<Path>> cycles = new ArrayList<>();
        Set<Edge> onCycles = new LinkedHashSet<>();
        for (int start = 0; start < order.size(); start++) {
            Set<Vertex> allowed = new HashSet<>(order.subList(start, order.size()));
            Vertex first = order.get(start);
            search(first, first, allowed, new HashSet<>(), new ArrayList<>(), cycles, onCycles);
        }
        return Pair.of(onCycles.toArray(new Edge[0]), cycles);
    }

    private static void search(Vertex first, Vertex current, Set<Vertex> allowed, Set<Vertex> visited,
                               List<Edge> trail, List<List<Path>> cycles, Set<Edge> onCycles) {
        visited.add(current);
        for (Edge edge : current.getEdges()) {
            Vertex next = edge.getTo();
            if (next == first) {
                List<Path> cycle = new ArrayList<>(trail.size() + 1);
                for (Edge step : trail) {
                    cycle.add(new Path(step));
                }
                cycle.add(new Path(edge));
                cycles.add(cycle);
                onCycles.addAll(trail);
                onCycles.add(edge);
            } else if (allowed.contains(next) && !visited.contains(next)) {
                trail.add(edge);
                search(first, next, allowed, visited, trail, cycles, onCycles);
                trail.remove(trail.size() - 1);
            }
        }
        visited.remove(current);
    }
}
