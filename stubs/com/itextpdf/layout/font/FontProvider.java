/* Stand-in for iText 7's com.itextpdf.layout.font.FontProvider (iText is AGPL and not used): the fonts a document
   may use, by family name. Text is set with the first listed family that has a glyph for each character (OpenPDF's
   FontSelector); without fonts, or when no listed family is known, Helvetica is used. */
package com.itextpdf.layout.font;

import com.itextpdf.kernel.font.PdfFontFactory;
import com.itextpdf.io.font.PdfEncodings;
import com.lowagie.text.Font;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.FontSelector;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class FontProvider {
    private final Map<String, BaseFont> fontsByFamily = new LinkedHashMap<>();

    public boolean addFont(byte[] fontProgram) {
        try {
            BaseFont font = PdfFontFactory.loadTrueType(fontProgram, PdfEncodings.IDENTITY_H);
            for (String[] name : font.getFamilyFontName()) {
                // The first font of a family wins, so its bold or italic faces go unused; iText
                // picks a family's face by style.
                fontsByFamily.putIfAbsent(name[3].toLowerCase(Locale.ROOT), font);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** The text as a phrase in the given families (null provider or families: Helvetica). */
    public static Phrase phrase(FontProvider provider, String[] families, String text, float size, int style,
                                java.awt.Color color) {
        FontSelector selector = new FontSelector();
        boolean any = false;
        if (provider != null && families != null) {
            for (String family : families) {
                BaseFont font = provider.fontsByFamily.get(family.toLowerCase(Locale.ROOT));
                if (font != null) {
                    selector.addFont(new Font(font, size, style, color));
                    any = true;
                }
            }
        }
        if (!any) {
            selector.addFont(new Font(Font.HELVETICA, size, style, color));
        }
        return selector.process(text);
    }
}
