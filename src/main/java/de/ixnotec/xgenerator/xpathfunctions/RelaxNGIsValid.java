/*
 * Implements the XPath extension function xgen:relaxng-instance-errors, which checks an XML string
 * against a RELAX NG schema given by URI and returns the error message from the parse, or an empty
 * sequence when the parse ends normally. Each call first asks getReaderFor for a reader: it
 * compiles the schema once per URI string into a shared cache and wires a fresh validator handler
 * into a per-thread SAX reader. The call then strips entity references from the text and parses
 * it. Exceptions are mapped to a one-string result, except for a bad URI, which is rethrown.
 */
package de.ixnotec.xgenerator.xpathfunctions;

import com.thaiopensource.relaxng.jaxp.XMLSyntaxSchemaFactory;
import com.thaiopensource.validation.Schema2;
import com.thaiopensource.validation.ValidatorHandler2;

import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParserFactory;

import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.ExtensionFunctionCall;
import net.sf.saxon.lib.ExtensionFunctionDefinition;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.AnyURIValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.StringValue;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class RelaxNGIsValid extends ExtensionFunctionDefinition {

    private SAXParserFactory parserFactory;

    /**
     * Non-greedy, so "&a; x &b;" yields "a x b" instead of one match spanning both. Stripping "&"
     * and ";" leaves each entity reference as its bare name, e.g. "A&amp;B" becomes "AampB".
     */
    private Pattern entityReplacement = Pattern.compile("&(.*?);");

    /**
     * Static, so every instance of this function shares one schema factory.
     */
    private static XMLSyntaxSchemaFactory xmlSyntaxSchemaFactory = new XMLSyntaxSchemaFactory();

    /**
     * Each thread keeps and reuses its own reader, so the reader returned by getReaderFor can be
     * used outside the lock without other threads touching it.
     */
    ThreadLocal<XMLReader> xmlReader = new ThreadLocal<XMLReader>();

    /**
     * Cache of compiled schemas keyed by the exact URI string. It only grows and is read and
     * written only inside the synchronized getReaderFor. A schema that fails to load is not
     * stored, so the next call tries again.
     */
    private Map<String, Schema2> schemas = new HashMap<String, Schema2>();

    public RelaxNGIsValid() {
        parserFactory = SAXParserFactory.newInstance();
        parserFactory.setValidating(false);
        parserFactory.setNamespaceAware(true);
    }

    public StructuredQName getFunctionQName() {
        return new StructuredQName("xgen", "http://www.ixnotec.de/de/xgenerator/framework/1/library",
                "relaxng-instance-errors");
    }

    public SequenceType getResultType(SequenceType[] suppliedArgumentTypes) {
        return SequenceType.STRING_SEQUENCE;
    }

    public SequenceType[] getArgumentTypes() {
        return new SequenceType[]{SequenceType.makeSequenceType(BuiltInAtomicType.ANY_URI, StaticProperty.EXACTLY_ONE),
                SequenceType.SINGLE_STRING};
    }

    public boolean hasSideEffects() {
        return false;
    }

    private synchronized XMLReader getReaderFor(String uri) throws MalformedURLException,
                                                            SAXException {

        Schema2 schema = schemas.get(uri);
        if (schema == null) {
            // A URI that java.net.URL cannot parse throws MalformedURLException here, and the call
            // turns that into a RuntimeException rather than an error string.
            schema = xmlSyntaxSchemaFactory.newSchema(new URL(uri));
            schemas.put(uri, schema);
        }

        if (xmlReader.get() == null) {
            XMLReader r = XMLReaderFactory.createXMLReader();
            // do not resolve external entities of the validated document
            r.setFeature("http://xml.org/sax/features/external-general-entities", false);
            r.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            xmlReader.set(r);
        }

        // A new handler is made on every call and replaces the reader's previous content handler,
        // so validation state from an earlier document is not carried over.
        ValidatorHandler2 handler = schema.newValidatorHandler();
        xmlReader.get().setContentHandler(handler);
        return xmlReader.get();
    }

    public ExtensionFunctionCall makeCallExpression() {
        return new ExtensionFunctionCall() {
            public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {

                try {

                    // The casts rely on the declared argument types: exactly one anyURI and one
                    // string.
                    AnyURIValue rngUri = (AnyURIValue) arguments[0].head();
                    StringValue text = (StringValue) arguments[1].head();

                    XMLReader r = getReaderFor(rngUri.getStringValue());

                    // Entity references are replaced by their bare names before parsing, so
                    // "<a>x&lt;y</a>" is parsed as "<a>xlty</a>" and no entity has to be resolved.
                    r.parse(new InputSource(new StringReader(
                                    entityReplacement.matcher(text.getStringValue()).replaceAll("$1"))));
                } catch (SAXParseException e) {
                    // Parse and validation failures both come back as one string holding the
                    // exception message.
                    return new StringValue(e.getLocalizedMessage());
                } catch (SAXException e) {
                    return new StringValue(e.getLocalizedMessage());
                } catch (MalformedURLException e) {
                    throw new RuntimeException(e);
                } catch (IOException e) {
                    return new StringValue(e.getLocalizedMessage());
                }
                // An empty sequence means the text parsed against the schema without an exception.
                return new SequenceExtent(new StringValue[0]);
            }
        };
    }

}
