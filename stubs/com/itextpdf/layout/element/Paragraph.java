/* Stand-in for iText 7's com.itextpdf.layout.element.Paragraph (iText is AGPL and not used): a block of text
   (and images) with font, size, colour, alignment, margins, rotation or a fixed position, handed on to OpenPDF as
   a Paragraph (or as text shown at a fixed point). */
package com.itextpdf.layout.element;

import com.itextpdf.kernel.colors.DeviceRgb;
import com.itextpdf.kernel.font.PdfFont;
import com.itextpdf.layout.font.FontProvider;
import com.itextpdf.layout.properties.TextAlignment;
import com.lowagie.text.Chunk;
import com.lowagie.text.Font;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfContentByte;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Paragraph {
    private static final float DEFAULT_FONT_SIZE = 12;

    private final String text;
    private final List<Image> images = new ArrayList<>();
    private float fontSize = DEFAULT_FONT_SIZE;
    private boolean bold;
    private boolean italic;
    private DeviceRgb fontColor;
    private PdfFont font;
    private TextAlignment textAlignment;
    private float marginTop;
    private float marginBottom;
    private double rotationRadians;
    private float[] fixedPosition; // left, bottom, width

    public Paragraph() {
        this("");
    }

    public Paragraph(String text) {
        this.text = text == null ? "" : text;
    }

    public Paragraph add(Image image) {
        images.add(image);
        return this;
    }

    public Paragraph setFont(PdfFont font) {
        this.font = font;
        return this;
    }

    public Paragraph setFontSize(float fontSize) {
        this.fontSize = fontSize;
        return this;
    }

    public Paragraph setBold() {
        bold = true;
        return this;
    }

    public Paragraph setItalic() {
        italic = true;
        return this;
    }

    public Paragraph setFontColor(DeviceRgb fontColor) {
        this.fontColor = fontColor;
        return this;
    }

    public Paragraph setTextAlignment(TextAlignment textAlignment) {
        this.textAlignment = textAlignment;
        return this;
    }

    public Paragraph setMarginTop(float marginTop) {
        this.marginTop = marginTop;
        return this;
    }

    public Paragraph setMarginBottom(float marginBottom) {
        this.marginBottom = marginBottom;
        return this;
    }

    /** Angle in radians, counter-clockwise; applied in steps of 90 degrees (OpenPDF turns table cells only). */
    public Paragraph setRotationAngle(double radians) {
        this.rotationRadians = radians;
        return this;
    }

    public Paragraph setFixedPosition(float left, float bottom, float width) {
        fixedPosition = new float[]{left, bottom, width};
        return this;
    }

    // ----- used by the stand-in's Document, Canvas and Cell -----

    public int getRotationDegrees() {
        // This rounds to the nearest quarter turn, unlike iText, which uses the exact angle: 0.3
        // radians is about 17.2 degrees, 17.2 / 90 rounds to 0, so the text is not turned at all.
        int degrees = (int) Math.round(Math.toDegrees(rotationRadians) / 90.0) * 90;
        return ((degrees % 360) + 360) % 360;
    }

    public boolean hasFixedPosition() {
        return fixedPosition != null;
    }

    public Phrase toPhrase(FontProvider provider, String[] families, DeviceRgb inheritedColor) throws IOException {
        DeviceRgb color = fontColor != null ? fontColor : inheritedColor;
        java.awt.Color awtColor = color != null ? color.toAwtColor() : java.awt.Color.BLACK;
        int style = (bold ? Font.BOLD : 0) | (italic ? Font.ITALIC : 0);
        Phrase phrase;
        if (font != null) {
            phrase = new Phrase(text, new Font(font.getBaseFont(), fontSize, style, awtColor));
        } else {
            phrase = FontProvider.phrase(provider, families, text, fontSize, style, awtColor);
        }
        for (Image image : images) {
            if (!image.hasFixedPosition()) {
                phrase.add(new Chunk(image.toPdfImage(), 0, 0, true));
            }
        }
        return phrase;
    }

    public com.lowagie.text.Paragraph toPdfParagraph(FontProvider provider, String[] families,
                                                     DeviceRgb inheritedColor, TextAlignment inheritedAlignment)
            throws IOException {
        // Rotation is not carried into this paragraph, so text laid out in the page flow stays
        // upright, whereas iText turns it.
        com.lowagie.text.Paragraph paragraph = new com.lowagie.text.Paragraph(toPhrase(provider, families, inheritedColor));
        paragraph.setLeading(0, 1.35f);
        TextAlignment alignment = textAlignment != null ? textAlignment : inheritedAlignment;
        if (alignment != null) {
            paragraph.setAlignment(alignment.toPdfAlignment());
        }
        paragraph.setSpacingBefore(marginTop);
        paragraph.setSpacingAfter(marginBottom);
        return paragraph;
    }

    /** Draws the images that have fixed positions, and the text too when the paragraph has one. */
    public void drawFixed(PdfContentByte content, FontProvider provider, String[] families) throws IOException {
        for (Image image : images) {
            if (image.hasFixedPosition()) {
                content.addImage(image.toPdfImage());
            }
        }
        if (fixedPosition != null) {
            showAt(content, provider, families, fixedPosition[0], fixedPosition[1], fixedPosition[2]);
        }
    }

    /** Shows the text on one line in the box starting at left with the given width, by the paragraph's alignment. */
    private void showAt(PdfContentByte content, FontProvider provider, String[] families, float left, float bottom,
                        float width) throws IOException {
        TextAlignment alignment = textAlignment != null ? textAlignment : TextAlignment.LEFT;
        float x = alignment == TextAlignment.CENTER ? left + width / 2
                : alignment == TextAlignment.RIGHT ? left + width : left;
        // Text wider than the box is not wrapped here and the width only places the anchor point,
        // whereas iText breaks the text into lines within that width.
        ColumnText.showTextAligned(content, alignment.toPdfAlignment(), toPhrase(provider, families, null), x, bottom,
                getRotationDegrees());
    }
}
