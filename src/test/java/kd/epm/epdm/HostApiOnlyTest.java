package kd.epm.epdm;

import static org.junit.Assert.assertFalse;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/**
 * The product's code reaches the host through its API (query, load, save and delete helpers, DB), never
 * through the stand-in's store, which the host does not have.
 */
public class HostApiOnlyTest {

    @Test
    public void voucherPresetAndListServicesDoNotNameTheStandInStore() throws Exception {
        for (String file : new String[]{"business/voucher/EPMDVoucherHelper.java", "business/datamodel/helper/DataModelPresetHelper.java",
                "common/service/QueryBillListService.java", "common/service/ExportBillListService.java"}) {
            assertFalse(file, new String(Files.readAllBytes(Paths.get("src/main/java/kd/epm/epdm", file)), StandardCharsets.UTF_8).contains("MemoryStore"));
        }
    }
}
