/*
 * Implements the XPath extension function xgen:awt-text-width, which returns the width of a string
 * as laid out by AWT in a named font, style and point size. A Graphics2D is taken from a shared
 * off-screen image only to get its FontRenderContext. The text is then laid out with TextLayout,
 * and the width of the layout's bounds is returned as a double.
 */
package de.ixnotec.xgenerator.xpathfunctions;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.image.BufferedImage;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.ExtensionFunctionCall;
import net.sf.saxon.lib.ExtensionFunctionDefinition;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.StringValue;

public class TextWidth extends ExtensionFunctionDefinition {


    /**
     * Nothing is drawn on this image. It only serves as a source of Graphics2D objects for their
     * render context.
     */
    private BufferedImage image = new BufferedImage(500, 500, BufferedImage.TYPE_3BYTE_BGR);

    public StructuredQName getFunctionQName() {
        return new StructuredQName("xgen", "http://www.ixnotec.de/de/xgenerator/framework/1/library",
                "awt-text-width");
    }

    public SequenceType getResultType(SequenceType[] suppliedArgumentTypes) {
        return SequenceType.SINGLE_DOUBLE;
    }

    public SequenceType[] getArgumentTypes() {
        return new SequenceType[]{SequenceType.SINGLE_STRING, SequenceType.SINGLE_STRING,
                SequenceType.SINGLE_INTEGER, SequenceType.SINGLE_INTEGER};
    }

    public boolean hasSideEffects() {
        return false;
    }

    public ExtensionFunctionCall makeCallExpression() {
        return new ExtensionFunctionCall() {
            public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
                try {
                    Graphics2D gc = image.createGraphics();
                    String text = ((StringValue) arguments[0].head()).getStringValue();
                    String fontName = ((StringValue) arguments[1].head()).getStringValue();
                    // The style is an AWT Font style value, e.g. Font.PLAIN 0, Font.BOLD 1,
                    // Font.ITALIC 2 or 3 for bold italic. The long is narrowed with a plain int
                    // cast.
                    int fontStyle = (int) ((IntegerValue) arguments[2].head()).longValue();
                    int fontSize = (int) ((IntegerValue) arguments[3].head()).longValue();

                    FontRenderContext fontRenderContext = gc.getFontRenderContext();
                    // The graphics object is disposed at once, because only the render context
                    // taken from it is needed afterwards.
                    gc.dispose();
                    Font font = new Font(fontName, fontStyle, fontSize);
                    // TextLayout rejects an empty string; its width is zero.
                    if (text.isEmpty()) {
                        return new DoubleValue(0);
                    }
                    TextLayout layout = new TextLayout(text, font, fontRenderContext);

                    // This is the width of the layout's bounding rectangle from getBounds, not its
                    // advance from getAdvance.
                    return new DoubleValue(layout.getBounds().getWidth());
                } catch (Exception e) {
                    // Any failure, such as a bad cast, is wrapped as an XPathException, so it
                    // surfaces as an XPath dynamic error.
                    throw new XPathException(e);
                }
            }
        };
    }

}
