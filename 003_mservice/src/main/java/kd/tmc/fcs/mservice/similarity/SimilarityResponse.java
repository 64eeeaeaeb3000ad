package kd.tmc.fcs.mservice.similarity;

/**
 * The risk server's similarity score for one request id.
 */
public class SimilarityResponse {

    private String id;

    private double similarity;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public double getSimilarity() {
        return similarity;
    }

    public void setSimilarity(double similarity) {
        this.similarity = similarity;
    }
}
