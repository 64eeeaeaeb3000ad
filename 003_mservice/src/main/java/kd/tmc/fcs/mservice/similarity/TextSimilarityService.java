/*
 * Client for the risk server's text-similarity endpoints: each public method serializes its
 * request list to JSON, posts it to the server path plus a fixed suffix, parses the reply's data
 * array and converts every element with toResponse into a SimilarityResponse keyed by id.
 * descRequest sends the list alone, while businessRequest adds one business text that the items
 * are compared with. Both log and rethrow any failure, and both return an empty map when the reply
 * has no data.
 */
package kd.tmc.fcs.mservice.similarity;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.service.ebservice.http.HttpHelper;
import kd.tmc.fcs.common.helper.RiskServiceHelper;

public class TextSimilarityService {

    private static final Log logger = LogFactory.getLog(TextSimilarityService.class);

    public static Map<String, SimilarityResponse> descRequest(List<SimilarityRequest> dataList) {
        Map<String, SimilarityResponse> res = new HashMap<>(16);
        String url = RiskServiceHelper.getRiskServerPath() + "/similar/desc";
        try {
            // The body is {"data": [...]} with the list serialized as given.
            Map<String, List<SimilarityRequest>> request = Collections.singletonMap("data", dataList);
            String req = SerializationUtils.toJsonString(request);
            String response = HttpHelper.doPost(url, req, 5000);
            logger.info("desc similarity request {} return", dataList.size());
            Map<String, Object> resMap = new HashMap<>(16);
            // The reply is parsed as a raw map; a data value that is not a list fails at the cast,
            // and elements that are not maps fail in toResponse, both landing in the catch.
            resMap = SerializationUtils.fromJsonString(response, resMap.getClass());
            Object data = resMap.get("data");
            if (null != data) {
                List<Map<String, Object>> list = (List<Map<String, Object>>) data;
                // Duplicate ids keep the first element, so a reply listing id 7 with 0.9 and then
                // with 0.4 maps 7 to 0.9.
                res = list.stream().map(TextSimilarityService::toResponse).collect(Collectors.toMap(SimilarityResponse::getId,
                        Function.identity(), (left, right) -> left));
                // Logs the first request and reply when there are both.
                if (!dataList.isEmpty() && !list.isEmpty()) {
                    SimilarityRequest sampleRequest = dataList.get(0);
                    logger.info("first desc request {}, response {}", SerializationUtils.toJsonString(sampleRequest),
                            SerializationUtils.toJsonString(list.get(0)));
                }
            }
            return res;
        } catch (Exception e) {
            logger.error("request desc error:", e);
            // The exception is rethrown unchanged after logging, so callers see the original
            // failure.
            throw e;
        }
    }

    /**
     * Reads id and similarity through toString, so a number 0.85 or a string "0.85" both parse to
     * 0.85; a missing key throws NullPointerException and a non-numeric similarity throws
     * NumberFormatException.
     */
    private static SimilarityResponse toResponse(Map<String, Object> map) {
        SimilarityResponse response = new SimilarityResponse();
        response.setId(map.get("id").toString());
        response.setSimilarity(Double.parseDouble(map.get("similarity").toString()));
        return response;
    }

    public static Map<String, SimilarityResponse> businessRequest(String billBusiness, List<SimilarityRequest> dataList) {
        Map<String, SimilarityResponse> res = new HashMap<>(16);
        String url = RiskServiceHelper.getRiskServerPath() + "/similar/business";
        try {
            Map<String, Object> request = new HashMap<>(16);
            // billBusiness travels beside the list in the same body, so one call compares every
            // item against a single business text.
            request.put("billBusiness", billBusiness);
            request.put("data", dataList);
            String req = SerializationUtils.toJsonString(request);
            String response = HttpHelper.doPost(url, req, 5000);
            logger.info("business similarity request size {} return", dataList.size());
            Map<String, Object> resMap = new HashMap<>(16);
            resMap = SerializationUtils.fromJsonString(response, resMap.getClass());
            Object data = resMap.get("data");
            if (null != data) {
                List<Map<String, Object>> list = (List<Map<String, Object>>) data;
                res = list.stream().map(TextSimilarityService::toResponse).collect(Collectors.toMap(SimilarityResponse::getId,
                        Function.identity(), (left, right) -> left));
                // Unlike descRequest, the logged reply is looked up by the first request's id, so
                // it logs null when the server returned no entry for that id.
                if (!dataList.isEmpty()) {
                    SimilarityRequest sampleRequest = dataList.get(0);
                    logger.info("first business request {}, response {}", SerializationUtils.toJsonString(sampleRequest),
                            SerializationUtils.toJsonString(res.get(sampleRequest.getId())));
                }
            }
            return res;
        } catch (Exception e) {
            logger.error("request business error:", e);
            throw e;
        }
    }
}
