/*
 * Turns a screening batch's bill log ids into one storable text and back: zipBillList joins, gzips
 * and Base64-encodes them, and unzipBillList undoes those steps in reverse order.
 */
package kd.tmc.fcs.common.helper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import kd.bos.dataentity.utils.StringUtils;

/**
 * The list of bill log ids of a screening batch (billtext_tag of fcs_riskscreen_log) is kept as
 * the comma-joined ids, gzipped and Base64-encoded.
 */
public class RiskLogHelper {

    /**
     * An empty list still gives a non-blank text (a gzip of the empty string), which unzipBillList
     * reads back as an empty list.
     */
    public static String zipBillList(List<Long> billIds) {
        String text = billIds.stream().map(String::valueOf).collect(Collectors.joining(","));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        // The buffer is read only after the try block has closed the gzip stream, because closing
        // writes the gzip trailer that the reader needs.
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    /**
     * The ids kept by zipBillList; an empty list for a blank text.
     */
    public static List<Long> unzipBillList(String billTextTag) {
        List<Long> billIds = new ArrayList<>(16);
        if (StringUtils.isBlank(billTextTag)) {
            return billIds;
        }
        String text;
        // Trimming matters because the basic Base64 decoder rejects spaces and line breaks.
        try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(billTextTag.trim())))) {
            text = new String(gzip.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalArgumentException("billtext_tag is not a zipped bill list", e);
        }
        // Empty pieces are skipped, so "1,,2" gives [1, 2] and an empty text gives no ids.
        for (String id : text.split(",")) {
            if (!id.trim().isEmpty()) {
                billIds.add(Long.valueOf(id.trim()));
            }
        }
        return billIds;
    }
}
