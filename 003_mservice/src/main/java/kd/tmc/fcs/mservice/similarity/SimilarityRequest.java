package kd.tmc.fcs.mservice.similarity;

/**
 * One item sent to the risk server's similarity endpoints; serialised as {"id","desc","business"}.
 */
public class SimilarityRequest {

    private final String id;

    private final String desc;

    private final String business;

    public SimilarityRequest(String id, String desc, String business) {
        this.id = id;
        this.desc = desc;
        this.business = business;
    }

    public String getId() {
        return id;
    }

    public String getDesc() {
        return desc;
    }

    public String getBusiness() {
        return business;
    }
}
