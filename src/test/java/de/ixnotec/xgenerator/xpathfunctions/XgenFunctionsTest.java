/*
 * Checks three xgen extension functions by evaluating XPath strings through eval, which builds a
 * Saxon Processor from saxon-config.xml on every call, binds the xgen prefix and evaluates with no
 * context item. The relaxng helper splices a schema URI and instance text into a call to eval.
 * Success shows as an empty sequence, a failure as message text, and a bad argument as a thrown
 * exception.
 */
package de.ixnotec.xgenerator.xpathfunctions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XdmValue;

import org.junit.Test;

/**
 * Calls the three functions from XPath through a Processor made from saxon-config.xml, as the host
 * loads them.
 */
public class XgenFunctionsTest {

    /**
     * Resolved against the working directory into an absolute file URI with a scheme, unlike the
     * bare name used at the end of the RELAX NG tests.
     */
    private static final String SCHEMA = new File("example/order.rng").toURI().toString();

    private static XdmValue eval(String expression) throws Exception {
        // A fresh processor per call carries no state from one test to the next.
        XPathCompiler compiler = new Processor(new StreamSource(new File("saxon-config.xml")))
                .newXPathCompiler();
        compiler.declareNamespace("xgen", "http://www.ixnotec.de/de/xgenerator/framework/1/library");
        // With a null context item, expressions that need nodes build them with parse-xml.
        return compiler.evaluate(expression, null);
    }

    private static XdmValue relaxng(String schemaUri, String text) throws Exception {
        // The text is placed in a single-quoted literal without escaping, so it must contain no
        // apostrophe.
        return eval("xgen:relaxng-instance-errors(xs:anyURI('" + schemaUri + "'), '" + text + "')");
    }

    // relaxng-instance-errors

    @Test
    public void relaxngValidDocumentGivesEmptySequence() throws Exception {
        assertEquals(0, relaxng(SCHEMA, "<order id=\"1\"><item>Pen</item></order>").size());
    }

    @Test
    public void relaxngInvalidDocumentGivesMessage() throws Exception {
        String message = relaxng(SCHEMA, "<order><item>Pen</item></order>").toString();
        // The missing attribute is named in double quotes in the message.
        assertTrue(message, message.contains("\"id\""));
    }

    @Test
    public void relaxngStripsUndeclaredEntityReference() throws Exception {
        assertEquals(0, relaxng(SCHEMA, "<order id=\"1\"><item>Pen&nbsp;blue</item></order>").size());
    }

    @Test
    public void relaxngSchemaUriWithoutSchemeAbortsCall() {
        assertThrows(RuntimeException.class, () -> relaxng("order.rng", "<order id=\"1\"/>"));
    }

    // awt-text-width

    @Test
    public void textWidthOfArgumentsFromNodesEqualsLiterals() throws Exception {
        // The label and size are attribute nodes, which must give the same width as the literal
        // string and 14.
        double fromNodes = Double.parseDouble(eval("let $e := parse-xml('<entry label=\"Total amount\" size=\"14\"/>')/entry"
                + " return xgen:awt-text-width($e/@label, 'SansSerif', 0, $e/@size)").toString());
        double fromLiterals = Double.parseDouble(
                eval("xgen:awt-text-width('Total amount', 'SansSerif', 0, 14)").toString());
        assertTrue(fromNodes > 0);
        // A delta of 0 demands exact equality.
        assertEquals(fromLiterals, fromNodes, 0);
    }

    @Test
    public void textWidthOfEmptyTextIsZero() throws Exception {
        assertEquals("0", eval("xgen:awt-text-width('', 'SansSerif', 0, 14)").toString());
    }

    // xpath2-check-for-compile-errors

    @Test
    public void compileCheckGoodExpressionGivesEmptySequence() throws Exception {
        assertEquals(0, eval("xgen:xpath2-check-for-compile-errors('1 + count(//a)', ())").size());
    }

    @Test
    public void compileCheckUndeclaredPrefixGivesMessageThatPairsRemove() throws Exception {
        String message = eval("xgen:xpath2-check-for-compile-errors('p:a', ())").toString();
        assertTrue(message, message.contains("'p'"));
        // The pair ('p', 'urn:x') binds p, so the same expression then compiles.
        assertEquals(0, eval("xgen:xpath2-check-for-compile-errors('p:a', ('p', 'urn:x'))").size());
    }

    @Test
    public void compileCheckOddNumberOfPairItemsRaisesError() {
        // Three items cannot form pairs, so the call fails instead of returning a message.
        assertThrows(SaxonApiException.class,
                () -> eval("xgen:xpath2-check-for-compile-errors('p:a', ('p', 'urn:x', 'q'))"));
    }
}
