/*
 * Implements the XPath extension function xgen:xpath2-check-for-compile-errors, which compiles an
 * XPath expression without running it and reports whether compilation fails. The second argument
 * is a flat list of prefix and namespace pairs, which are declared on a fresh compiler before the
 * expression is compiled. The compiler's error message is returned as one string, or an empty
 * sequence if the expression compiles. Calls are serialized on the function instance because they
 * share one Processor.
 */
package de.ixnotec.xgenerator.xpathfunctions;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.ExtensionFunctionCall;
import net.sf.saxon.lib.ExtensionFunctionDefinition;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.StringValue;

public class XPath2CheckForCompileErrors extends ExtensionFunctionDefinition {

    /**
     * The false argument creates a Processor without licensed Saxon features.
     */
    private Processor processor = new Processor(false);

    public StructuredQName getFunctionQName() {
        return new StructuredQName("xgen", "http://www.ixnotec.de/de/xgenerator/framework/1/library",
                "xpath2-check-for-compile-errors");
    }

    public SequenceType getResultType(SequenceType[] suppliedArgumentTypes) {
        return SequenceType.OPTIONAL_STRING;
    }

    public SequenceType[] getArgumentTypes() {
        return new SequenceType[]{SequenceType.SINGLE_STRING, SequenceType.STRING_SEQUENCE};
    }

    public boolean hasSideEffects() {
        return false;
    }

    public ExtensionFunctionCall makeCallExpression() {
        return new ExtensionFunctionCall() {
            public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {

                // Locks on the definition object, so all call expressions made from one instance
                // take turns using the shared processor.
                synchronized (XPath2CheckForCompileErrors.this) {

                    try {
                        
                        // A new compiler on each call keeps one call's namespace declarations from
                        // leaking into the next.
                        XPathCompiler compiler = processor.newXPathCompiler();
                        SequenceIterator it = arguments[1].iterate();
                        Item prefixItem;
                        // Items are taken two at a time. For example, ("p", "urn:x", "q", "urn:y")
                        // binds p to urn:x and q to urn:y.
                        while((prefixItem = it.next()) != null) {
                            String prefix = prefixItem.getStringValue();
                            Item namespaceItem = it.next();
                            if(namespaceItem == null) {
                                // This XPathException is not caught below, so an odd-length list
                                // raises an XPath error instead of returning a message.
                                throw new XPathException("Expected an even number of elements in second argument (pairs of prefix/namespace)");
                            }
                            String namespace = namespaceItem.getStringValue();
                            compiler.declareNamespace(prefix, namespace);
                        }
                        
                        // The compiled result is discarded. Only whether compile throws
                        // SaxonApiException matters.
                        compiler.compile(arguments[0].head().getStringValue());

                    } catch (SaxonApiException e) {
                        return new StringValue(e.getLocalizedMessage());
                    }
                    
                    // An empty sequence means the expression compiled with the declared
                    // namespaces.
                    return new SequenceExtent(new StringValue[0]);
                }
            }
        };
    }

}
