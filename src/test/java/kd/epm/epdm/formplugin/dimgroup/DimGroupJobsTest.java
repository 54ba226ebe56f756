/*
 * Checks the dimension value range form on examples/dimgroup.json. Confirming while the required
 * currency row is empty is refused and keeps the form open. Once value is clicked and the currency
 * range dialog closes with members 701 and 702, confirming returns JSON holding USD and closes the
 * form.
 */
package kd.epm.epdm.formplugin.dimgroup;

import static kd.epm.epdm.formplugin.RunnerTestSupport.play;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import kd.bos.runner.HostRunner;
import org.junit.Test;

/**
 * Value ranges of dimensions.
 */
public class DimGroupJobsTest {

    @Test
    public void rangesMustFillRequiredDimensionsBeforeReturning() throws Exception {
        HostRunner runner = play("examples/dimgroup.json", FieldValRangePlugin.class.getName(), "epdm_fieldvalrange",
                "--param", "fieldList=@examples/fieldrange.json", "item:bar_sure");
        assertEquals("[币种]为必录行。", runner.getView().getMessages().get(0));
        assertFalse(runner.getView().isClosed());
        runner.play("click:value");
        runner.play("closed:CurrencyfieldRangeSetting=[701,702]");
        runner.play("item:bar_sure");
        String returned = (String) runner.getView().getReturnData();
        assertTrue(returned.contains("\"memberNumber\":\"USD\""));
        assertTrue(runner.getView().isClosed());
    }
}
