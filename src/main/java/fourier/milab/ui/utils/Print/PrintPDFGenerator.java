/*
 * Builds PDF files with iText from experiment data and returns their paths. There are two flows.
 * The print flow reads the folder chosen from the active experiment and can add a table of its
 * rows, a landscape page with a copy of the on-screen chart, the folder notes, and pages copied
 * from the experiment's own PDF. The research flow writes a report: the question, background,
 * hypothesis, plan and finish sections, and the attached experiments, whose charts are drawn off
 * screen from database records or MIB files. Both flows share the bidi text helpers, the
 * bitmap-to-PNG conversion and the chart set-up code. A page-end event handler stamps headers,
 * footers or a logo on each finished page.
 */
package fourier.milab.ui.utils.Print;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.util.Pair;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.talvatra.lab_mate.CSensorsInfo;
import com.talvatra.lab_mate.EnumExperimentRate;
import com.talvatra.lab_mate.EnumSensors;
import com.talvatra.lab_mate.LabmatesHandler;
import com.talvatra.lab_mate.SensorParameters;
import com.itextpdf.io.font.PdfEncodings;
import com.itextpdf.io.image.ImageData;
import com.itextpdf.io.image.ImageDataFactory;
import com.itextpdf.kernel.colors.DeviceRgb;
import com.itextpdf.kernel.events.Event;
import com.itextpdf.kernel.events.IEventHandler;
import com.itextpdf.kernel.events.PdfDocumentEvent;
import com.itextpdf.kernel.font.PdfFont;
import com.itextpdf.kernel.font.PdfFontFactory;
import com.itextpdf.kernel.geom.PageSize;
import com.itextpdf.kernel.geom.Rectangle;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfPage;
import com.itextpdf.kernel.pdf.PdfReader;
import com.itextpdf.kernel.pdf.PdfWriter;
import com.itextpdf.kernel.pdf.canvas.PdfCanvas;
import com.itextpdf.kernel.pdf.canvas.draw.SolidLine;
import com.itextpdf.layout.Document;
import com.itextpdf.layout.borders.Border;
import com.itextpdf.layout.element.AreaBreak;
import com.itextpdf.layout.element.Cell;
import com.itextpdf.layout.element.Image;
import com.itextpdf.layout.element.LineSeparator;
import com.itextpdf.layout.element.Paragraph;
import com.itextpdf.layout.element.Table;
import com.itextpdf.layout.font.FontProvider;
import com.itextpdf.layout.properties.AreaBreakType;
import com.itextpdf.layout.properties.HorizontalAlignment;
import com.itextpdf.layout.properties.Property;
import com.itextpdf.layout.properties.TextAlignment;
import com.itextpdf.layout.properties.UnitValue;
import com.itextpdf.layout.properties.VerticalAlignment;

import fourier.chart.charts.CombinedChart;
import fourier.chart.components.XAxis;
import fourier.chart.components.YAxis;
import fourier.chart.data.BarData;
import fourier.chart.data.BarDataSet;
import fourier.chart.data.CombinedData;
import fourier.chart.data.LineData;
import fourier.chart.data.LineDataSet;
import fourier.chart.utils.Utils;
import fourier.milab.ui.MiLABXApplication;
import fourier.milab.ui.MiLABXSharedPreferences;
import fourier.milab.ui.R;
import fourier.milab.ui.common.data.experiment.MiLABXDataBranch;
import fourier.milab.ui.common.data.experiment.MiLABXDataFolder;
import fourier.milab.ui.common.data.experiment.MiLABXDataHandler;
import fourier.milab.ui.common.data.experiment.MiLABXExperiment;
import fourier.milab.ui.common.data.preferences.experiment.ExperimentSharedPreferences;
import fourier.milab.ui.export.mib.MiLABXFilePersister;
import fourier.milab.ui.quickstart.fragment.MiLABXChartFragment;
import fourier.milab.ui.research.data.EnumExperimentAttachmentType;
import fourier.milab.ui.research.data.EnumVariableType;
import fourier.milab.ui.research.data.MiLABXResearch;
import fourier.milab.ui.research.data.MiLABXResearchAttachedExperiment;
import fourier.milab.ui.research.data.MiLABXResearchVariable;
import fourier.milab.ui.utils.AppUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.Bidi;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PrintPDFGenerator {

    /**
     * Share of the landscape page width (the A4 portrait height, 842 points) that addViewToPdf
     * gives the chart image; the other 0.28 of that width becomes the image's left offset.
     */
    static final float CHART_WIDTH = 0.72f;
    /**
     * Share of the landscape page height (the A4 portrait width, 595 points) that the chart image
     * fills; the other 0.15 is split evenly above and below it.
     */
    static final float CHART_HEIGHT = 0.85f;

    // Helper method to convert dp to pixels
    private static int dpToPx(Context context, int dp) {

        // Screen density scales dp to pixels, and the result is rounded to the nearest int: at
        // density 1.5, 5 dp gives 7.5 and rounds to 8; at density 2.0, 10 dp gives 20.
        float density = context.getResources().getDisplayMetrics().density;
        return Math.round((float) dp * density);

    }

    /**
     * Checks if a string contains RTL characters
     */
    private static boolean isRTL(String text) {
        // Null or empty input counts as left-to-right, so callers can pass optional research
        // fields without checking them first.
        if (text == null || text.isEmpty()) {
            return false;
        }
        // With DIRECTION_DEFAULT_LEFT_TO_RIGHT the base direction comes from the first strong
        // character, and is left-to-right when there is none. isLeftToRight is true only when the
        // whole text is one left-to-right run, so a single Hebrew or Arabic letter makes this
        // return true. For example, "abc" gives false, and "abc" followed by a Hebrew word gives
        // true.
        Bidi bidi = new Bidi(text, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);
        return !bidi.isLeftToRight();
    }

    /**
     * Turns a string in logical (typing) order into visual order, so that iText can lay it out
     * left to right and RTL text still reads correctly. Null becomes "" so a Paragraph is never
     * built from null.
     */
    private static String prepareText(String text) {
        if (text == null || text.isEmpty()) return "";
        // Quick exit: text that needs no bidi handling is returned unchanged, and so is text that
        // resolves to a single left-to-right run.
        if (!Bidi.requiresBidi(text.toCharArray(), 0, text.length())) return text;

        Bidi bidi = new Bidi(text, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);
        if (bidi.isLeftToRight()) return text;

        // One entry per directional run: its embedding level, and the substring between the run's
        // start and limit.
        byte[] levels = new byte[bidi.getRunCount()];
        Object[] segments = new Object[bidi.getRunCount()];
        for (int i = 0; i < levels.length; i++) {
            levels[i] = (byte) bidi.getRunLevel(i);
            segments[i] = text.substring(bidi.getRunStart(i), bidi.getRunLimit(i));
        }
        // Reorders the run segments in place by their levels. For a string that starts with a
        // Hebrew word followed by a Latin word, the Hebrew run has an odd level and the Latin run
        // a higher even level, so the Latin segment moves before the Hebrew one.
        Bidi.reorderVisually(levels, 0, segments, 0, levels.length);

        StringBuilder sb = new StringBuilder();
        for (Object segment : segments) {
            String s = (String) segment;
            // Only runs that are themselves RTL have their characters reversed; Latin words and
            // digit runs keep their order, so numbers such as "123" are not turned into "321".
            if (isRTL(s)) sb.append(new StringBuilder(s).reverse().toString());
            else sb.append(s);
        }
        return sb.toString();
    }

    /**
     * Alignment is decided from the original text, not the reordered one, so any RTL character
     * right-aligns the paragraph. Callers often chain setTextAlignment afterwards, which overrides
     * this choice, as the centred headings and captions do.
     */
    private static Paragraph createParagraph(String text) {
        Paragraph p = new Paragraph(prepareText(text));
        if (isRTL(text)) {
            p.setTextAlignment(TextAlignment.RIGHT);
        } else {
            p.setTextAlignment(TextAlignment.LEFT);
        }
        return p;
    }


    /**
     * index is the folder index in the active experiment. startIndex and endIndex are 1-based
     * inclusive table rows, and a table is added only when both are positive. pageAfterTable adds
     * the landscape chart page and includeNotes a notes page. fromPage and toPage select pages of
     * the experiment PDF to append, used only when both are at least 0. Returns the temp file
     * path, or null if any step throws.
     */
    public static String createPrintPdfFile(Context context, int index, int startIndex, int endIndex,
                                            boolean pageAfterTable,
                                            MiLABXChartFragment chartFragment, boolean shrinkPage, int fromPage, int toPage, boolean includeNotes) {
        String path = null;
        try {

            // The active experiment supplies the temp file prefix, and every later step reads from
            // this same experiment.
            String tempPrefix = MiLABXDataHandler.AppData.getActiveExperiment().getExperimentName();
            // File.createTempFile throws IllegalArgumentException for prefixes shorter than three
            // characters, so short names are padded: "ab" becomes "ab___" and "A" becomes "A___".
            if (tempPrefix.length() < 3) tempPrefix = tempPrefix + "___";
            // The file is created in the JVM temp directory, with generated characters between the
            // prefix and ".pdf", so repeated exports do not collide.
            File tempFile = File.createTempFile(tempPrefix, ".pdf");

            path = tempFile.getPath();
            PdfWriter writer = new PdfWriter(new FileOutputStream(path));
            PdfDocument pdfDocument = new PdfDocument(writer);

            Document document = new Document(pdfDocument);
            // The default size must be set before content is added, because pages that the layout
            // engine creates on its own take this size.
            pdfDocument.setDefaultPageSize(PageSize.A4);

            // Registered before any content so the logo stamp runs for the pages that follow.
            pdfDocument.addEventHandler(PdfDocumentEvent.END_PAGE, new HeaderEventHandler(context));
            // Example: startIndex 1 and endIndex 20 give addTable the 0-based bounds 0 and 19, and
            // addTable prints rows 1 to 20.
            boolean pageBeforeTable = startIndex > 0 && endIndex > 0;
            if (pageBeforeTable) {
                // Create Table
                addTable(document, startIndex - 1, endIndex - 1, index, chartFragment.getChart().getXAxis().getAxisName());
            }

            // Add chart page
            if (pageAfterTable) {
                // The landscape page is added explicitly first and rotated after the chart is
                // drawn. The AreaBreak is needed only when the table already occupies the current
                // page, so that layout moves to the new landscape page.
                PdfDocument newpdfDocument = document.getPdfDocument();

                // add landscape page
                PdfPage table = newpdfDocument.addNewPage(PageSize.A4.rotate());

                // add new page only when table previously added for the preview
                if (pageBeforeTable)
                    document.add(new AreaBreak(AreaBreakType.NEXT_PAGE)); // start new page

                // add chart to landscape page
                addChart(context, document, chartFragment, shrinkPage, index);

                // rotate landscape page
                table.setRotation(90);
            }

            if (includeNotes) {
                // Same pattern for notes: a portrait page is added, and the layout breaks onto it
                // only when a table or chart page came before.
                PdfDocument newpdfDocument = document.getPdfDocument();

                // add portrait page
                newpdfDocument.addNewPage(PageSize.A4);

                // add new page only when table / chart previously added
                if (pageBeforeTable || pageAfterTable)
                    document.add(new AreaBreak(AreaBreakType.NEXT_PAGE)); // start new page

                // add notes to portrait page
                addNotes(document, index);

            }

            // Add pages from the existing pdf (copy to current pdf doc)
            if (fromPage > -1 && toPage > -1) {
                // Copied pages are appended after every generated page, so they always end the
                // file.
                copPdf(context, document, fromPage, toPage);
            }

            // Closing the layout Document also closes the PdfDocument and the writer, which
            // flushes the file; the returned path is complete only after this call.
            document.close();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return path;
    }

    /**
     * Writes a research report into the app cache directory and returns its path, or null if any
     * step throws. Content order is: question, background, hypothesis, plan sections, separator,
     * materials, protocol, conclusions and attached experiments.
     */
    public static String createResearchPdfFile(Context context, MiLABXResearch research) {
        String filePath = null;
        try {


            // A null title becomes "Research" and a null student name becomes empty, so the file
            // name never contains "null".
            String safeTitle = research.getResearchTitle() != null ? research.getResearchTitle() : "Research";
            String safeStudent = research.getStudentsName() != null ? research.getStudentsName() : "";
            // The date uses day-month-year with dashes; the dashes are already legal in file
            // names.
            String dateStr = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(new Date());

            // Name format: <Research title> - <students name> - <date>.pdf
            String fileName = safeTitle + " - " + safeStudent + " - " + dateStr + ".pdf";

            // Sanitize filename to remove characters not suitable for file names
            fileName = fileName.replaceAll("[\\\\/:*?\"<>|]", "_");

            // Path separators, colon, *, ?, quotes, < > and | are replaced with "_", so a title
            // such as "pH: test" gives "pH_ test - ...". Writing the same title, students and date
            // again truncates and replaces the earlier cached file.
            File cacheFile = new File(context.getCacheDir(), fileName);

            filePath = cacheFile.getPath();

            PdfWriter writer = new PdfWriter(new FileOutputStream(filePath));
            PdfDocument pdfDocument = new PdfDocument(writer);
            Document document = new Document(pdfDocument);

            // Setup fonts for multi-language support (Hebrew, Japanese, etc.)
            FontProvider fontProvider = new FontProvider();

            // Hebrew font
            fontProvider.addFont(getAssetBytes(context, "NotoSansHebrewRegular.ttf"));

            // Latin/Base font
            fontProvider.addFont(getAssetBytes(context, "NotoSans.ttf"));
            // DroidSansFallback (CJK support - for Chinese, Japanese, Korean)
            fontProvider.addFont(getAssetBytes(context, "DroidSansFallback.ttf"));

            // The FontProvider lets iText choose a font per character from the three embedded
            // asset fonts, so mixed Hebrew, Latin and CJK text renders in one paragraph.
            document.setFontProvider(fontProvider);

            // Family names are tried in this order for each glyph; they must match the family
            // names inside the three asset fonts, or iText falls back to its default.
            document.setProperty(Property.FONT, new String[]{"Droid Sans Fallback", "Noto Sans Hebrew", "Noto Sans"});

            // Set margins so content doesn't overlap with header/footer
            document.setBottomMargin(60);
            // The margins keep body text clear of the page-end decorations: the header text sits
            // 36 points from the top (inside 50), and the footer line sits 56 points from the
            // bottom (inside 60).
            document.setTopMargin(50);

            // Set after the Document exists but before any content, so the first page is still A4.
            pdfDocument.setDefaultPageSize(PageSize.A4);

            // Header and Footer
            pdfDocument.addEventHandler(PdfDocumentEvent.END_PAGE, new ResearchHeaderEventHandler(context, research, fontProvider));

            // --- Content Generation ---

            // research Question (Title of the content) - Centered
            if (research.getResearchQuestion() != null) {
                // Large centred title; the CENTER set here overrides the LEFT or RIGHT that
                // createParagraph picked.
                document.add(createParagraph(research.getResearchQuestion())
                        .setBold()
                        .setFontSize(24)
                        .setTextAlignment(TextAlignment.CENTER)
                        .setMarginTop(40)
                        .setMarginBottom(20));
            }

            // Shared heading blue, the same RGB as the footer line in ResearchHeaderEventHandler.
            DeviceRgb headerColor = new DeviceRgb(0, 123, 193); // 007BC1

            // Scientific Background
            document.add(createParagraph(context.getString(R.string.research_scientific_background_title))
                    .setFontColor(headerColor)
                    .setBold()
                    .setFontSize(16)
                    .setMarginTop(20));
            // The section heading is always printed, while its body is added only when the text is
            // non-null; an empty string still adds an empty paragraph.
            if (research.getScientificBackground() != null) {
                document.add(createParagraph(research.getScientificBackground())
                        .setFontSize(12));
            }

            // Hypothesis
            document.add(createParagraph(context.getString(R.string.research_hypothesis_title))
                    .setFontColor(headerColor)
                    .setBold()
                    .setFontSize(16)
                    .setMarginTop(20));
            // Same rule as the background: the heading always appears, and the body only when the
            // text is non-null.
            if (research.getHypothesis() != null) {
                document.add(createParagraph(research.getHypothesis())
                        .setFontSize(12));
            }

            // Plan experiment -----
            // thin gray separator line under the Hypothesis
            addSeparatorLine(document);

            // Independent, dependent, constants, controls, duration and repetitions, each under an
            // icon heading.
            addResearchPlanSections(context, document, research);

            // Research Finish
            // Separator line under plan section, then the sections and content under corresponding logo.
            addSeparatorLine(document);

            // Materials, sensors, protocol, conclusions and the attached experiment charts or
            // screenshots.
            addResearchFinishSections(context, document, research);

            // Closing flushes the file; the page-end handler has already stamped each page by this
            // point.
            document.close();

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return filePath;
    }

    /**
     * Thin 0.25-point grey rule with 20 points above and 10 below, used to separate the
     * hypothesis, the plan and the finish parts.
     */
    private static void addSeparatorLine(Document document) {
        SolidLine line = new SolidLine(0.25f);
        line.setColor(new DeviceRgb(180, 180, 180));
        LineSeparator separator = new LineSeparator(line);
        separator.setMarginTop(20);
        separator.setMarginBottom(10);
        document.add(separator);
    }

    /**
     * Draws a heading as a borderless two-cell table holding an icon and bold blue text. Columns
     * and cell order are mirrored when the title itself contains RTL text.
     */
    private static void addSectionHeader(Context context, Document document, String title, int iconResId) {
        DeviceRgb headerColor = new DeviceRgb(0, 123, 193);

        boolean rtl = isRTL(title);
        Table headerTable;
        // Icon column is narrow; for RTL it goes on the right
        if (rtl) {
            // Relative widths 15:1 and 1:15 give the icon about one sixteenth of the table width
            // and the text the rest.
            headerTable = new Table(new float[]{15, 1});
        } else {
            headerTable = new Table(new float[]{1, 15});
        }
        // The whole table hugs the right margin for RTL titles and the left margin otherwise.
        headerTable.setHorizontalAlignment(rtl ? HorizontalAlignment.RIGHT : HorizontalAlignment.LEFT);

        // The drawable is rasterised at its intrinsic size, encoded as PNG and handed to iText. A
        // missing drawable leaves the icon cell empty, but the heading still appears.
        Drawable drawable = ContextCompat.getDrawable(context, iconResId);
        Cell iconCell = new Cell().setBorder(Border.NO_BORDER).setVerticalAlignment(VerticalAlignment.MIDDLE);
        if (drawable != null) {
            byte[] imageBytes = bitmapToByteArray(AppUtils.drawableToBitmap(drawable, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()));
            ImageData imageData = ImageDataFactory.create(imageBytes);
            // scaleToFit keeps the aspect ratio within a 25 by 25 point box.
            Image icon = new Image(imageData).scaleToFit(25, 25);
            iconCell.add(icon);
        }

        Cell textCell = new Cell()
                .add(createParagraph(title)
                        .setFontColor(headerColor)
                        .setBold()
                        .setFontSize(16))
                .setBorder(Border.NO_BORDER)
                .setVerticalAlignment(VerticalAlignment.MIDDLE);

        // Cells fill from left to right, so for RTL the text cell is added first and the icon ends
        // up on the right.
        if (rtl) {
            headerTable.addCell(textCell);
            headerTable.addCell(iconCell);
        } else {
            headerTable.addCell(iconCell);
            headerTable.addCell(textCell);
        }

        // 15 points above each heading separates it from the previous section's body.
        document.add(headerTable.setMarginTop(15));
    }

    /**
     * Writes the six plan sections. Each one filters getResearchVariables by variable type and
     * skips null or empty names and details. A null variable list only removes the per-variable
     * lines; the headings and counts are still written.
     */
    private static void addResearchPlanSections(Context context, Document document, MiLABXResearch research) {
        // Independent Variable
        addSectionHeader(context, document, context.getString(R.string.research_header_independent_variable), R.drawable.research_independent_icon);
        // Fixed label printed before the list of independent variable names.
        document.add(createParagraph(context.getString(R.string.research_pdf_variables)));

        if (research.getResearchVariables() != null) {
            for (MiLABXResearchVariable v : research.getResearchVariables()) {
                // Only INDEPENDENT variables with a non-empty name are listed here; DEPENDENT and
                // CONSTANT variables are handled by the later loops.
                if (v.getType() == EnumVariableType.INDEPENDENT) {
                    if (v.getName() != null && !v.getName().isEmpty()) {
                        document.add(createParagraph(v.getName()));
                    }
                }
            }
        }
        // The treatment count is always printed, even when it is 0, as the localized label
        // followed by ": " and the number, for example "...: 3".
        document.add(createParagraph(context.getString(R.string.research_number_of_treatments_independent_variable) + ": " + String.valueOf(research.getNumOfTreatments())));
        if (research.getTreatmentsDetails() != null && !research.getTreatmentsDetails().isEmpty()) {
            document.add(createParagraph(research.getTreatmentsDetails()));
        }

        // Dependent Variable
        addSectionHeader(context, document, context.getString(R.string.research_header_dependent_variable), R.drawable.research_dependent_icon);

        if (research.getResearchVariables() != null) {
            int count = 0;
            for (MiLABXResearchVariable v : research.getResearchVariables()) {
                if (v.getType() == EnumVariableType.DEPENDENT) {
                    // count numbers only DEPENDENT variables, so the first of them gets the
                    // first-measurement label even if other variable types come before it in the
                    // list.
                    String header = (count == 0) ? context.getString(R.string.research_pdf_first_measurement) : context.getString(R.string.research_pdf_other_measurements);
                    document.add(createParagraph(header + (v.getName() != null ? v.getName() : "")));

                    // getMeasurementName returns "" for unknown ids, leaving the label with
                    // nothing after it.
                    document.add(createParagraph(context.getString(R.string.research_pdf_actual_measurement) + getMeasurementName(v.getMeasurementId())));

                    if (v.getExplanation() != null && !v.getExplanation().isEmpty()) {
                        document.add(createParagraph(v.getExplanation()));
                    }
                    count++;
                }
            }
        }

        // Constant Factors
        addSectionHeader(context, document, context.getString(R.string.research_header_constant_factor), R.drawable.research_constants_icon);

        if (research.getResearchVariables() != null) {
            for (MiLABXResearchVariable v : research.getResearchVariables()) {
                if (v.getType() == EnumVariableType.CONSTANT) {
                    if (v.getName() != null && !v.getName().isEmpty()) {
                        document.add(createParagraph(v.getName()));
                    }
                }
            }
        }

        // Controls
        addSectionHeader(context, document, context.getString(R.string.research_header_control), R.drawable.research_controls_icon);
        // The controls count is passed as a format argument to the string resource rather than
        // appended.
        document.add(createParagraph(context.getString(R.string.research_pdf_controls, String.valueOf(research.getControlsCounts()))));
        if (research.getControlsDetails() != null && !research.getControlsDetails().isEmpty()) {
            document.add(createParagraph(research.getControlsDetails()));
        }

        // Duration
        addSectionHeader(context, document, context.getString(R.string.research_header_duration), R.drawable.research_duration_icon);
        // The sample rate line is written only together with a non-empty duration; a null sample
        // rate becomes an empty argument.
        if (research.getDurationOfExperiment() != null && !research.getDurationOfExperiment().isEmpty()) {
            document.add(createParagraph(research.getDurationOfExperiment()));
            document.add(createParagraph(context.getString(R.string.research_pdf_sample_rate, (research.getSampleRate() != null ? research.getSampleRate() : ""))));
        }

        // Repetitions
        addSectionHeader(context, document, context.getString(R.string.research_header_repetitions), R.drawable.research_repetitions_icon);
        // The repetitions count is formatted into the resource string the same way as the controls
        // count.
        document.add(createParagraph(context.getString(R.string.research_pdf_repetitions, String.valueOf(research.getRepetitionsCount()))));
    }

    /**
     * Writes the finish part: the materials heading, a device row with an icon, the sensors used,
     * the material bullets, then the protocol, conclusions and attached experiments, each under a
     * blue heading.
     */
    private static void addResearchFinishSections(Context context, Document document, MiLABXResearch research) {
        // Materials & Device
        DeviceRgb headerColor = new DeviceRgb(0, 123, 193);
        document.add(createParagraph(context.getString(R.string.research_materials_title))
                .setFontColor(headerColor)
                .setBold()
                .setFontSize(16)
                .setMarginTop(15));

        // Device
        Drawable drawable = ContextCompat.getDrawable(context, (research.getDeviceUsed() == 0 ? R.drawable.research_tablet_icon : R.drawable.research_labmate_icon));

        // Direction is taken from the localized label, so the layout follows the UI language
        // rather than the user's own text.
        boolean deviceRtl = isRTL(context.getString(R.string.research_pdf_device_used));
        Table deviceTable;

        if (deviceRtl) {
            // Text gets four times the icon's width; the order is mirrored for RTL, as in
            // addSectionHeader.
            deviceTable = new Table(new float[]{1, 4});
        } else {
            deviceTable = new Table(new float[]{4, 1});
        }
        deviceTable.setHorizontalAlignment(deviceRtl ? HorizontalAlignment.RIGHT : HorizontalAlignment.LEFT);

        Cell textCell = new Cell()
                .add(createParagraph(context.getString(R.string.research_pdf_device_used)))
                .setBorder(Border.NO_BORDER)
                .setVerticalAlignment(VerticalAlignment.MIDDLE);

        Cell iconCell = new Cell().setBorder(Border.NO_BORDER).setVerticalAlignment(VerticalAlignment.MIDDLE);

        if (drawable != null) {
            byte[] imageBytes = bitmapToByteArray(AppUtils.drawableToBitmap(drawable, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()));
            ImageData imageData = ImageDataFactory.create(imageBytes);
            Image icon = new Image(imageData);
            // Auto-scale fits the icon to its cell, and the maximum height caps it at 25 points.
            icon.setAutoScale(true).setMaxHeight(25);
            iconCell.add(icon);
        }

        // RTL adds the icon first so that it lands on the left and the text on the right, which is
        // the mirror of the LTR row.
        if (deviceRtl) {
            deviceTable.addCell(iconCell);
            deviceTable.addCell(textCell);
        } else {
            deviceTable.addCell(textCell);
            deviceTable.addCell(iconCell);
        }
        // The device row comes before the sensors list.
        document.add(deviceTable);

        // Sensors
        addSensorsUsed(context, document, research);

        // Materials List
        if (research.getMaterials() != null) {
            // Each non-empty material is a "- " bullet paragraph; null entries and empty strings
            // are skipped.
            for (String m : research.getMaterials()) {
                if (m != null && !m.isEmpty())
                    document.add(createParagraph("- " + m));
            }
        }

        // Protocol
        document.add(createParagraph(context.getString(R.string.research_protocol))
                .setFontColor(headerColor)
                .setBold()
                .setFontSize(16)
                .setMarginTop(15));
        // The protocol body is added only when it is non-empty; the heading above is always
        // printed.
        if (research.getProtocol() != null && !research.getProtocol().isEmpty())
            document.add(createParagraph(research.getProtocol()));

        // Conclusions
        document.add(createParagraph(context.getString(R.string.research_conclusions))
                .setFontColor(headerColor)
                .setBold()
                .setFontSize(16)
                .setMarginTop(15));
        // Same rule as the protocol: the heading always appears, and the body only when it has
        // text.
        if (research.getConclusions() != null && !research.getConclusions().isEmpty())
            document.add(createParagraph(research.getConclusions()));


        // My Experiments (Attachments)
        document.add(createParagraph(context.getString(R.string.research_my_experiments))
                .setFontColor(headerColor)
                .setBold()
                .setFontSize(16)
                .setMarginTop(15));
        // The heading is always printed, even when there are no attachments and the method below
        // returns at once.
        addAttachedExperiments(context, document, research);
    }

    /**
     * Adds each attached experiment in list order. Screenshots are added as images with a caption.
     * Database and MIB experiments are loaded and each of their folders is drawn as a chart block.
     * Each attachment has its own try, so one failing attachment is logged and the rest are still
     * added.
     */
    private static void addAttachedExperiments(Context context, Document document, MiLABXResearch research) {
        if (research.getAttachedExperiments() == null || research.getAttachedExperiments().isEmpty()) return;

        for (MiLABXResearchAttachedExperiment att : research.getAttachedExperiments()) {
            // Screenshot files that no longer exist are skipped silently.
            if (att.getType() == EnumExperimentAttachmentType.SCREENSHOT) {
                try {
                    File f = new File(att.getPath());
                    if (f.exists()) {
                        ImageData imageData = ImageDataFactory.create(att.getPath());
                        Image img = new Image(imageData);
                        // Usable width is the page width minus the side margins. This document
                        // only changes the top and bottom margins, so with iText's default
                        // 36-point side margins A4 gives 595 - 36 - 36 = 523 points.
                        float pageWidth = document.getPdfDocument().getDefaultPageSize().getWidth() - document.getLeftMargin() - document.getRightMargin();
                        // The huge height bound means only the width limits the scale, so tall
                        // screenshots keep their aspect ratio and may fill a page.
                        img.scaleToFit(pageWidth, 1000000); // Height flexible
                        img.setMarginTop(10);
                        document.add(img);

                        // Add name below image
                        String name = att.getName();
                        // "Screenshot" is the fallback caption when the attachment has no name.
                        if (name == null || name.isEmpty()) name = "Screenshot";
                        document.add(createParagraph(name)
                                .setFontSize(10)
                                .setTextAlignment(TextAlignment.CENTER)
                                .setItalic()
                        );
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (att.getType() == EnumExperimentAttachmentType.FROM_DB || att.getType() == EnumExperimentAttachmentType.MIB) {
                try {
                    MiLABXExperiment exp = null;
                    if (att.getType() == EnumExperimentAttachmentType.FROM_DB) {
                        // For database attachments the path field holds the numeric experiment id;
                        // non-numeric text throws NumberFormatException and only this attachment
                        // is skipped.
                        exp = MiLABXDataHandler.Database.getExperiment(Integer.parseInt(att.getPath()));
                        if (exp != null) {
                            MiLABXExperiment originActiveExperiment = MiLABXDataHandler.AppData.getActiveExperiment();
                            // The loaded experiment is made the active one while its branch and
                            // folder data are read.
                            MiLABXDataHandler.AppData.setActiveExperiment(exp);
                            try {
                                for (int fIdx = 0; fIdx < exp.getFoldersCount(); fIdx++) {
                                    MiLABXDataFolder f = exp.getFolderAtIndex(fIdx);
                                    for (int bIdx = 0; bIdx < f.getDataBranches().size(); bIdx++) {
                                        MiLABXDataBranch b = f.getBranchAtIndex(bIdx);
                                        // A sensor data container of the branch's origin type is
                                        // created before loadBranch fills it.
                                        b.createSensorData(b.getEnumDataOrigen());
                                        // Folder and branch indices are passed 1-based, so the
                                        // first branch of the first folder is (1, 1).
                                        MiLABXFilePersister.loadBranch(exp.getExperimentName(), fIdx + 1, bIdx + 1, b, context);
                                    }
                                    MiLABXFilePersister.loadFolder(exp.getExperimentName(), fIdx + 1, context);
                                }
                            } finally {
                                // The finally block puts the previous active experiment back even
                                // if loading throws, so the print flow still sees the user's
                                // experiment afterwards.
                                MiLABXDataHandler.AppData.setActiveExperiment(originActiveExperiment);
                            }
                        }
                    } else if (att.getType() == EnumExperimentAttachmentType.MIB) {
                        // MIB attachments are parsed straight from the file path; a parse failure
                        // gives null, and the experiment is then skipped.
                        exp = loadExperimentFromMibSync(att.getPath());
                    }

                    if (exp != null) {
                        String expName = att.getName();
                        // The attachment's own name is preferred as the caption, with the
                        // experiment's stored name as the fallback.
                        if (expName == null || expName.isEmpty()) expName = exp.getExperimentName();

                        for (int i = 0; i < exp.getFoldersCount(); i++) {
                            MiLABXDataFolder folder = exp.getFolderAtIndex(i);

                            // Each folder becomes its own block; empty folders are skipped inside
                            // the called method.
                            addExperimentFolderToPdf(context, document, folder, expName);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds one block per folder as a single-column table with four rows: the coloured sensor
     * legend, the chart (with a rotated Y unit label when there is one), the X axis title and the
     * experiment name. The block is added to the document only inside the bitmap check, so no
     * legend appears without a chart.
     */
    private static void addExperimentFolderToPdf(Context context, Document document, MiLABXDataFolder folder, String experimentName) {
        if (folder.isEmpty()) return;

        // setKeepTogether moves the whole block to the next page instead of splitting it when it
        // fits on one page.
        Table folderTable = new Table(1)
                .useAllAvailableWidth()
                .setKeepTogether(true); // Keep folder content within one page if possible
        folderTable.setBorder(Border.NO_BORDER);
        // The legend is built from the same branches, and the same plot colours, that the chart
        // draws.
        Table sensorsTable = getSensorsLegendTable(folder);

        // Row 1: Sensors Legend (Full width at top)
        folderTable.addCell(new Cell().add(sensorsTable).setBorder(Border.NO_BORDER));

        // Row 2: Chart with Y-Axis Label (Rotated)
        Bitmap bitmap = getBitmapFromFolder(context, folder);
        if (bitmap != null) {
            byte[] imageBytes = bitmapToByteArray(bitmap);
            ImageData imageData = ImageDataFactory.create(imageBytes);
            Image chartImage = new Image(imageData);

            String yAxisName = getFolderYAxisName(folder);

            if (!yAxisName.isEmpty()) {
                // The percent columns 1:25 give the rotated label about 4% of the width and the
                // chart the rest.
                Table chartRowTable = new Table(UnitValue.createPercentArray(new float[]{1, 25})).useAllAvailableWidth();
                Cell labelCell = new Cell().setBorder(Border.NO_BORDER).setVerticalAlignment(VerticalAlignment.MIDDLE);
                // A 90-degree rotation, given in radians, makes the unit read bottom to top beside
                // the chart. The cast is needed because the chained setter returns a generic
                // element type.
                labelCell.add((Paragraph) createParagraph(yAxisName)
                        .setFontSize(10)
                        .setTextAlignment(TextAlignment.CENTER)
                        .setRotationAngle((float) Math.toRadians(90)));
                chartRowTable.addCell(labelCell);
                chartRowTable.addCell(new Cell().add(chartImage.setAutoScale(true)).setBorder(Border.NO_BORDER));
                folderTable.addCell(new Cell().add(chartRowTable).setBorder(Border.NO_BORDER).setMarginTop(10));
            } else {
                folderTable.addCell(new Cell().add(chartImage.setAutoScale(true)).setBorder(Border.NO_BORDER).setMarginTop(10));
            }

            // The X title row sits between the chart and the caption, so it reads as the axis
            // label.
            String xAxisName = getFolderXAxisName(context, folder);
            folderTable.addCell(new Cell().add(createParagraph(xAxisName).setTextAlignment(TextAlignment.CENTER).setFontSize(10)).setBorder(Border.NO_BORDER));

            folderTable.addCell(new Cell().add(createParagraph(experimentName)
                    .setFontSize(10)
                    .setTextAlignment(TextAlignment.CENTER)
                    .setItalic()
            ).setBorder(Border.NO_BORDER));

            // 20 points above each block separates consecutive folders and experiments.
            document.add(folderTable.setMarginTop(20));
        }
    }

    /**
     * Manual sampling folders with a title use that title, plus the unit in parentheses when one
     * is set; every other case falls back to the seconds title string.
     */
    private static String getFolderXAxisName(Context context, MiLABXDataFolder folder) {
        // sampling type 1: manual sampling
        if (folder.getSamplingType() == ExperimentSharedPreferences.MANUALSAMPLING_TYPE) {
            String title = folder.getManualSamplingTitle();
            String unit = folder.getManualSamplingUnit();
            if (title != null && !title.isEmpty()) {
                // Example: title "Distance" with unit "cm" gives "Distance (cm)", and with an
                // empty unit gives "Distance".
                return title + (unit != null && !unit.isEmpty() ? " (" + unit + ")" : "");
            }
        }
        return context.getString(R.string.Sec_title);
    }

    /**
     * Only the first branch's unit is used, so a folder whose branches have different units is
     * labelled by its first branch. Returns "" when there is no branch or no unit, which removes
     * the label column.
     */
    private static String getFolderYAxisName(MiLABXDataFolder folder) {
        String yAxisName = "";
        if (folder.getDataBranches() != null && !folder.getDataBranches().isEmpty()) {
            String unit = folder.getBranchAtIndex(0).getBranchUnit();
            if (unit != null && !unit.isEmpty()) {
                yAxisName = unit;
            }
        }
        return yAxisName;
    }

    /**
     * Renders the folder's chart off screen, with no window, into a bitmap sized to the A4 width
     * and 40% of the A4 height.
     */
    private static Bitmap getBitmapFromFolder(Context context, MiLABXDataFolder folder) {
        CombinedChart chart = new CombinedChart(context);
        setupCombinedChartFromFolder(chart, folder);

        // Chart width matches the A4 page width
        int width = (int) PageSize.A4.getWidth();
        // Chart height is 0.4 of the page height
        float chartHeightPerFolder = PageSize.A4.getHeight() * 0.4f;

        // With A4 at 595 by 842 points, the EXACTLY specs force a 595 by 336 pixel chart (842 ×
        // 0.4 = 336.8, truncated).
        chart.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec((int) chartHeightPerFolder, View.MeasureSpec.EXACTLY));
        // layout must follow measure so the view has bounds before it is drawn; without it the
        // chart would draw into a zero-size area.
        chart.layout(0, 0, chart.getMeasuredWidth(), chart.getMeasuredHeight());

        // ARGB_8888 keeps the chart's transparent background and full colour for the PNG encoding
        // later.
        Bitmap bitmap = Bitmap.createBitmap(chart.getMeasuredWidth(),
                chart.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        chart.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Configures a fresh chart from a folder's branches. Event-based folders become grouped bar
     * charts and all others line charts. Axis ranges are then fitted to the extremes of every
     * plotted branch.
     */
    private static void setupCombinedChartFromFolder(CombinedChart chart, MiLABXDataFolder folder) {

        chart.setDrawLineModeOn(false);
        // The reused chart type is reset first so no state from a previous use leaks into this
        // render.
        chart.resetAndClean(false);

        // ========================================
        // sampling type
        // ========================================
        boolean isBarGraph;
        if (folder.getSamplingType() == ExperimentSharedPreferences.EVENTBASEDSAMPLING_TYPE) // sampling type 3 is drawn as a bar graph
        {
            isBarGraph = true;
        } else {
            isBarGraph = false;
        }
        // Only one draw order is set, so the chart draws only bars or only lines, matching the
        // single data type added below.
        chart.setDrawOrder(new CombinedChart.DrawOrder[]{isBarGraph ? CombinedChart.DrawOrder.BAR : CombinedChart.DrawOrder.LINE});
        // ========================================
        // data
        // ========================================
        CombinedData data = new CombinedData();
        // Sentinel extremes; if no branch has data, minX and minY stay at Float.MAX_VALUE and the
        // axis range code below is skipped.
        float minX = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE;
        float minY = Float.MAX_VALUE;
        float maxY = -Float.MAX_VALUE;

        if (isBarGraph) {
            BarData barData = new BarData();
            MiLABXDataBranch branch;
            for (int i = 0; i < folder.getDataBranches().size(); i++) {
                branch = folder.getBranchAtIndex(i);
                if (branch.getData() != null) {

                    BarDataSet barDataSet = branch.getData().getBarDataSet();
                    if (barDataSet != null) {
                        barDataSet.setColor(branch.getPlotColor());
                        barDataSet.setDrawValues(false);

                        barData.addDataSet(barDataSet);

                        minX = Math.min(minX, branch.getData().getMinX());
                        maxX = Math.max(maxX, branch.getData().getMaxX());
                        minY = Math.min(minY, branch.getData().getMinY());
                        maxY = Math.max(maxY, branch.getData().getMaxY());
                    }
                }
            }
            // Bars are grouped only when there are several data sets; a single set keeps its own x
            // positions.
            if (barData.getDataSetCount() > 1) {
                float groupSpace = 0.06f;
                float barSpace = 0.02f;
                // Groups start at x = 0, with 0.06 spacing between groups and 0.02 between the
                // bars in a group.
                barData.groupBars(0f, groupSpace, barSpace);
            }
            data.setData(barData);
        } else {
            LineData lineData = new LineData();
            MiLABXDataBranch branch;
            for (int i = 0; i < folder.getDataBranches().size(); i++) {
                branch = folder.getBranchAtIndex(i);
                if (branch.getData() != null) {

                    LineDataSet lineDataSet = branch.getData().getLineDataSet();
                    if (lineDataSet != null) {
                        // set color, labels, circles
                        lineDataSet.setColor(branch.getPlotColor());
                        lineDataSet.setDrawCircles(false);
                        lineDataSet.setDrawValues(false);

                        lineDataSet.setLineWidth(2f);
                        lineData.addDataSet(lineDataSet);

                        minX = Math.min(minX, branch.getData().getMinX());
                        maxX = Math.max(maxX, branch.getData().getMaxX());
                        minY = Math.min(minY, branch.getData().getMinY());
                        maxY = Math.max(maxY, branch.getData().getMaxY());
                    }
                }
            }
            data.setData(lineData);
        }
        // add data to chart
        chart.setData(data);

        float nominalTextSize = chart.getContext().getResources().getDimension(R.dimen.smallFontSize);
        // The dimension resource is in pixels, while the chart library's setTextSize takes dp, so
        // it is converted back before use.
        float dpTextSize = Utils.convertPixelsToDp(nominalTextSize);

        XAxis x = chart.getXAxis();
        x.setPosition(XAxis.XAxisPosition.BOTTOM);
        x.setEnabled(true);
        x.setDrawLabels(true);
        x.setDrawGridLines(true);
        x.setGridColor(Color.rgb(222, 222, 222));
        x.setTextSize(dpTextSize);
        if (minX != Float.MAX_VALUE) {
            // A zero-width range such as 5 to 5 becomes 5 to 6, so the axis still has a span.
            if (minX == maxX) {
                maxX += 1.f;
            }
            x.setAxisMinimum(minX);
            x.setAxisMaximum(maxX);
        }

        YAxis y = chart.getAxisLeft(0);
        y.setEnabled(true);
        y.setDrawLabels(true);
        y.setDrawGridLines(true);
        y.setGridColor(Color.rgb(222, 222, 222));
        y.setTextSize(dpTextSize);
        if (minY != Float.MAX_VALUE) {
            // A flat series such as 4 to 4 is first widened to 3 to 5.
            if (minY == maxY) {
                minY -= 1.f;
                maxY += 1.f;
            }
            // Padding is half of |maxY| on each side: 2 to 10 gives margin 5 and an axis from -3
            // to 15, and 3 to 5 gives margin 2.5 and an axis from 0.5 to 7.5. When maxY is 0 the
            // padding is 0.
            float margin = Math.abs(maxY) * 0.5f;
            y.setAxisMinimum(minY - margin);
            y.setAxisMaximum(maxY + margin);
        }

        // Only the left axis is shown; the right one is turned off.
        YAxis yr = chart.getAxisRight(0);
        yr.setEnabled(false);
        chart.notifyDataSetChanged();
        // notifyDataSetChanged recomputes the chart from the new data and axis limits, and
        // resetViewPortOffsets recomputes the drawing area before the caller measures and draws.
        chart.resetViewPortOffsets();

    }

    /**
     * One row per named branch, with the text in the branch's plot colour so it works as a legend
     * for the chart drawn next.
     */
    private static Table getSensorsLegendTable(MiLABXDataFolder folder) {

        Table table = new Table(1);
        for (MiLABXDataBranch branch : folder.getDataBranches()) {
            // The base name is preferred; getBranchName(false) is the fallback, and branches with
            // neither name are left out.
            String branchName = branch.getBaseName();
            if (branchName == null || branchName.isEmpty()) {
                branchName = branch.getBranchName(false);
            }
            if (branchName != null && !branchName.isEmpty()) {
                Cell cell = new Cell();
                cell.add(createParagraph(branchName));

                cell.setBorder(Border.NO_BORDER);

                // Set the color of the text to match the branch's plot color
                cell.setFontColor(getRgbFromColor(branch.getPlotColor()));
                table.addCell(cell);
            }
        }

        // The legend takes 23% of the available width, as on the print chart page.
        table.setWidth(UnitValue.createPercentValue(23)); // 23% of page width

        return table;

    }

    // Loads an experiment from a MIB file synchronously
    private static MiLABXExperiment loadExperimentFromMibSync(String path) {
        // A new experiment may come with default folders, so the folder list is cleared and only
        // folders read from the file are kept.
        MiLABXExperiment experiment = new MiLABXExperiment();
        experiment.getFolders().clear(); // Ensure empty
        File file = new File(path);
        // A missing file returns null before anything is opened.
        if (!file.exists()) return null;

        // try-with-resources closes the stream on every path, including the early version return
        // and exceptions.
        try (DataInputStream inputStream = new DataInputStream(new FileInputStream(file))) {
            // Record type ids recognised by the parser; any other type is skipped by its size.
            final int MIB_E0 = 1; // experiment name
            final int MIB_E2 = 8; // new branch
            final int MIB_E4 = 11; // new folder
            final int MIB_E5 = 800; // branch name
            final int MIB_E6 = 802; // sensor type
            final int MIB_E7 = 806; // X values follow
            final int MIB_E8 = 807; // Y values follow
            final int MIB_E10 = 810; // branch unit
            final int MIB_E11 = 813; // Data Rate
            final int MIB_E13 = 1000; // number of points
            final int MIB_E15 = 1001; // values
            final int MIB_E17 = 1009; // data origin
            final int MIB_E18 = 1011; // measurement index
            final int MIB_E20 = 1012; // viewIndex
            final int MIB_E22 = 2048; // X values type

            // Every integer is read with DataInputStream and passed through AppUtils.reverseShort
            // or reverseInt, while the doubles below are decoded explicitly as little-endian.
            // Files whose version is not 0 return null.
            Short version = AppUtils.reverseShort(inputStream.readShort());
            if (version != 0) return null; // Only version 0 is supported

            // skip the remaining header fields
            AppUtils.reverseInt(inputStream.readInt());
            // The rest of the header, an int and a short (6 bytes), is read and discarded.
            AppUtils.reverseShort(inputStream.readShort());


            // Parser state carried between records. A branch record needs an earlier folder
            // record, because currentDataFolder is still null before one; the null then throws,
            // and the catch returns null.
            MiLABXDataFolder currentDataFolder = null;
            MiLABXDataBranch currentDataBranch = null;
            int branchNumPoints = 0;
            double xTimeMultiplier = 1.0;

            int xValuesType = -1;
            // 1 = X values, 2 = Y values
            int valuesAxis = 0;
            float[] currentXValues = null;
            float[] currentYValues = null;

            // Each record is a short type and an int size followed by its payload. The loop runs
            // until the stream reports no bytes left.
            while (inputStream.available() > 0) {
                short type = AppUtils.reverseShort(inputStream.readShort());
                // Types handled below read their own payload, and size is used only to skip
                // records that are not handled.
                int size = AppUtils.reverseInt(inputStream.readInt());

                switch (type) {
                    // Length-prefixed UTF-8 name for the experiment.
                    case MIB_E0: {
                        byte[] variable = readMibBytes(inputStream);
                        experiment.setExperimentName(new String(variable, "UTF-8"));
                    }
                    break;
                    // A new branch first flushes the points collected for the previous branch,
                    // then starts fresh X and Y buffers.
                    case MIB_E2: {
                        finalizeBranchData(currentDataBranch, currentXValues, currentYValues);
                        currentDataBranch = new MiLABXDataBranch(currentDataFolder, true);
                        currentDataFolder.addBranch(currentDataBranch);
                        currentXValues = null;
                        currentYValues = null;
                    }
                    break;
                    // Folders are marked used so later code treats them as holding data.
                    case MIB_E4: {
                        byte[] variable = readMibBytes(inputStream);
                        currentDataFolder = new MiLABXDataFolder(experiment, new String(variable, "UTF-8"), true);
                        currentDataFolder.setIsUsed(true);
                        experiment.addDataFolder(currentDataFolder);
                    }
                    break;
                    // Name, sensor, unit, origin, rate, measurement index and view index records
                    // only apply while a branch is open; before any branch they are read and
                    // ignored.
                    case MIB_E5: {
                        byte[] variable = readMibBytes(inputStream);
                        if (currentDataBranch != null)
                            currentDataBranch.setBranchName(new String(variable, "UTF-8"));
                    }
                    break;
                    case MIB_E6: {
                        if (currentDataBranch != null)
                            currentDataBranch.setSensorType(EnumSensors.toEnum(AppUtils.reverseInt(inputStream.readInt())));
                    }
                    break;
                    // Marker records with no payload handled here; they set which axis the next
                    // values record fills.
                    case MIB_E7: {
                        valuesAxis = 1; // X
                    }
                    break;
                    case MIB_E8: {
                        valuesAxis = 2; // Y
                    }
                    break;
                    case MIB_E10: {
                        byte[] variable = readMibBytes(inputStream);
                        if (currentDataBranch != null)
                            currentDataBranch.setBranchUnit(new String(variable, "UTF-8"));
                    }
                    break;
                    // The X value type is kept for the values loop, where any type other than 1000
                    // has its X values rebuilt from the sample interval.
                    case MIB_E22: {
                        xValuesType = AppUtils.reverseInt(inputStream.readInt());
                    }
                    break;
                    // The point count applies to the next values record, for X and for Y alike.
                    case MIB_E13: {
                        branchNumPoints = AppUtils.reverseInt(inputStream.readInt());
                    }
                    break;
                    // values() indexing throws for an out-of-range ordinal, which makes the whole
                    // load return null.
                    case MIB_E17: {
                        if (currentDataBranch != null)
                            currentDataBranch.setEnumDataOrigen(MiLABXDataBranch.EnumDataOrigen.values()[AppUtils.reverseInt(inputStream.readInt())]);
                    }
                    break;
                    case MIB_E11: {
                        if (currentDataBranch != null) {
                            currentDataBranch.setRate(EnumExperimentRate.values()[AppUtils.reverseInt(inputStream.readInt())]);
                            // The rate also sets the time step between samples that is used to
                            // rebuild X values.
                            xTimeMultiplier = AppUtils.getExperimentInterval(currentDataBranch.getRate()).TimeMultiplier;
                        }
                    }
                    break;
                    case MIB_E18: {
                        if (currentDataBranch != null) {
                            currentDataBranch.setMeasurementIndex(AppUtils.reverseInt(inputStream.readInt()));
                        }
                    }
                    break;
                    case MIB_E20: {
                        if (currentDataBranch != null) {
                            currentDataBranch.setViewIndex(AppUtils.reverseInt(inputStream.readInt()));
                        }
                    }
                    break;
                    // Each point is one 8-byte double. When neither axis marker has been seen, the
                    // payload is skipped by its size.
                    case MIB_E15: {
                        if ((valuesAxis == 1 || valuesAxis == 2)
                                && (branchNumPoints < 0 || (long) branchNumPoints * 8L > inputStream.available())) {
                            throw new IOException("Invalid MIB number of points: " + branchNumPoints);
                        }
                        byte[] dataBytes = new byte[8];
                        if (valuesAxis == 1) {
                            currentXValues = new float[branchNumPoints];
                            for (int i = 0; i < branchNumPoints; i++) {
                                inputStream.readFully(dataBytes);
                                // Each point is decoded from its own 8-byte buffer as a
                                // little-endian double.
                                double x = ByteBuffer.wrap(dataBytes).order(ByteOrder.LITTLE_ENDIAN).getDouble();
                                // other X value types are rebuilt from the sample interval
                                if (xValuesType != 1000) x = i * xTimeMultiplier;
                                // A rebuilt X is index × step, so a step of 0.1 gives 0, 0.1, 0.2,
                                // 0.3 for the first four points.
                                currentXValues[i] = (float) x;
                            }
                        } else if (valuesAxis == 2) {
                            // Y values are always taken from the file as read and narrowed to
                            // float.
                            currentYValues = new float[branchNumPoints];
                            for (int i = 0; i < branchNumPoints; i++) {
                                inputStream.readFully(dataBytes);
                                double y = ByteBuffer.wrap(dataBytes).order(ByteOrder.LITTLE_ENDIAN).getDouble();
                                currentYValues[i] = (float) y;
                            }
                        } else inputStream.skipBytes(size);
                    }
                    break;
                    default: {
                        // Unknown record types are skipped by their declared size, which keeps the
                        // parser aligned on the next record header.
                        inputStream.skipBytes(size);
                    }
                    break;
                }
            }
            // The last branch has no following branch record, so its points are flushed here.
            finalizeBranchData(currentDataBranch, currentXValues, currentYValues);

        } catch (Exception e) {
            e.printStackTrace();
            // Any parse or I/O failure gives null, and the caller then skips the attachment.
            return null;
        }
        return experiment;
    }

    /**
     * Reads an int length and then that many bytes; a negative length or one beyond the remaining
     * data throws instead of allocating a large array.
     */
    private static byte[] readMibBytes(DataInputStream inputStream) throws IOException {
        int length = AppUtils.reverseInt(inputStream.readInt());
        if (length < 0 || length > inputStream.available()) {
            throw new IOException("Invalid MIB field length: " + length);
        }
        byte[] bytes = new byte[length];
        inputStream.readFully(bytes);
        return bytes;
    }

    /**
     * Copies the collected points into a new sensor data container; nothing happens unless the
     * branch and both arrays exist.
     */
    private static void finalizeBranchData(MiLABXDataBranch branch, float[] xValues, float[] yValues) {
        if (branch != null && xValues != null && yValues != null) {
            branch.createSensorData(branch.getEnumDataOrigen());
            // Unequal arrays are cut to the shorter one: 5 X values and 4 Y values give 4 points.
            int count = Math.min(xValues.length, yValues.length);
            for (int i = 0; i < count; i++) {
                branch.getData().add(xValues[i], yValues[i]);
            }
        }
    }

    /**
     * Lists one row per dependent variable that has a measurement id, with a grey glyph from the
     * sensors icon font followed by the measurement name. A failure, for example a missing font
     * asset, is logged and ends the list without stopping the report.
     */
    private static void addSensorsUsed(Context context, Document document, MiLABXResearch research) {
        if (research.getResearchVariables() == null) return;
        // The icon font is loaded once with Identity-H encoding so that any glyph code in it can
        // be written.
        try {
            // Load fonts
            PdfFont sensorsFont = PdfFontFactory.createFont(getAssetBytes(context, "sensors.ttf"), PdfEncodings.IDENTITY_H);

            // Add title
            document.add(createParagraph(context.getString(R.string.research_pdf_sensors_used)));

            for (MiLABXResearchVariable v : research.getResearchVariables()) {
                // A measurement id of 0 means no measurement was chosen, and such variables get no
                // row.
                if (v.getType() == EnumVariableType.DEPENDENT && v.getMeasurementId() != 0) {
                    // Resolve sensor for icon and name
                    // We need to fetch the sensor ID
                    int sensorId = CSensorsInfo.getFirstSensorIdByMeasurementId(v.getMeasurementId());

                    // The icon text comes from AppUtils when it has one for the sensor, and
                    // otherwise from LabmatesHandler for the same sensor enum.
                    String iconText = AppUtils.getSensorIconUnicode(EnumSensors.toEnum(sensorId)) != null ? AppUtils.getSensorIconUnicode(EnumSensors.toEnum(sensorId)) : LabmatesHandler.getSensorIconUnicodeByLabmateID(EnumSensors.toEnum(sensorId));

                    String nameText = getMeasurementName(v.getMeasurementId());

                    // Create a table: Col 1 = Icon, Col 2 = Name
                    Table sensorTable = new Table(new float[]{1, 10});

                    // Icon Cell
                    Cell iconCell = new Cell().add(new Paragraph(iconText)
                                    .setFont(sensorsFont)
                                    .setFontSize(20)
                                    .setFontColor(new DeviceRgb(128, 128, 128))) // Grey color for icon
                            .setBorder(Border.NO_BORDER)
                            .setVerticalAlignment(VerticalAlignment.MIDDLE);

                    // Name Cell
                    Cell nameCell = new Cell().add(createParagraph(nameText))
                            .setBorder(Border.NO_BORDER)
                            .setVerticalAlignment(VerticalAlignment.MIDDLE);

                    // The icon takes one part of the width and the name ten parts.
                    sensorTable.addCell(iconCell);
                    sensorTable.addCell(nameCell);

                    document.add(sensorTable);

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads a whole asset into memory in 16 KB chunks; the font APIs that use it take byte arrays.
     */
    private static byte[] getAssetBytes(Context context, String fileName) throws IOException {
        InputStream is = context.getAssets().open(fileName);
        ByteArrayOutputStream bai = new ByteArrayOutputStream();
        int size = 16384;
        byte[] byteArray = new byte[size];

        // read returns -1 at end of stream, and each chunk writes only the n bytes it actually
        // read.
        for (int n = is.read(byteArray, 0, byteArray.length); n != -1; n = is.read(byteArray, 0, byteArray.length)) {
            bai.write(byteArray, 0, n);
        }

        return bai.toByteArray();
    }

    /**
     * Returns the localized full name of the sensor that matches sensorId among the sensors for
     * the measurement, using the unit index saved in preferences. Returns "" for ids of 0 or less,
     * when nothing matches, or on any error.
     */
    private static String getSensorName(Context context, int measurementId, int sensorId) {
        // Find the sensor among the sensors of the measurement
        if (measurementId <= 0 || sensorId <= 0) return "";

        try {
            java.util.List<Pair<SensorParameters, Integer>> sensors = CSensorsInfo.getSensorsByMeasurementId(measurementId);
            if (sensors != null) {
                for (Pair<SensorParameters, Integer> p : sensors) {
                    if (p.first.getSensorID().getVal() == sensorId) {
                        // The cast requires a ContextWrapper, such as an Activity or Application;
                        // any other context throws and ends in "".
                        int savedIndex = MiLABXSharedPreferences.measurementUnitIndex((ContextWrapper) context, p.first.getSensorID(), p.second);
                        return AppUtils.localizedFullSensorName(context, p.first, p.second, savedIndex);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Looks the id up in the workbook measurement map; unknown ids and errors give "", so callers
     * can append the result directly.
     */
    private static String getMeasurementName(int measurementId) {


        try {
            Map<Integer, String> m = CSensorsInfo.getInstance().getWorkbookMeasurementsIds();
            if (m != null && m.containsKey(measurementId)) {
                return m.get(measurementId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Page-end handler for research reports: it draws the title on the left and school, class and
     * student on the right of the header, then a blue footer rule with a logo and the page number.
     * It keeps the document's FontProvider because a detached canvas does not inherit the
     * document's fonts.
     */
    private static class ResearchHeaderEventHandler implements IEventHandler {
        private Context mContext;
        private MiLABXResearch mResearch;
        /**
         * The same provider that the document uses, so header text can be drawn in Hebrew as well
         * as Latin fonts.
         */
        private FontProvider mFontProvider;

        public ResearchHeaderEventHandler(Context context, MiLABXResearch research, FontProvider fontProvider) {
            mResearch = research;
            mContext = context;
            mFontProvider = fontProvider;
        }

        @Override
        public void handleEvent(Event event) {
            // Each call handles the page that has just been finished.
            PdfDocumentEvent docEvent = (PdfDocumentEvent) event;
            PdfDocument pdfDoc = docEvent.getDocument();
            PdfPage page = docEvent.getPage();
            Rectangle pageSize = page.getPageSize();

            // Drawing on the page's last content stream puts the header and footer on top of the
            // body content.
            PdfCanvas pdfCanvas = new PdfCanvas(page.getLastContentStream(), page.getResources(), pdfDoc);
            com.itextpdf.layout.Canvas canvas = new com.itextpdf.layout.Canvas(pdfCanvas, pageSize);

            // Explicitly set fonts for this canvas as it's a detached context
            canvas.setFontProvider(mFontProvider);
            // Only the Hebrew and Latin families are listed here, unlike the document, which also
            // lists the CJK fallback first.
            canvas.setProperty(Property.FONT, new String[]{"Noto Sans Hebrew", "Noto Sans"});

            // Header and footer baselines sit 36 points inside the top and bottom page edges, with
            // 36-point side insets.
            float topY = pageSize.getTop() - 36;
            float bottomY = pageSize.getBottom() + 36;

            // --- Header ---
            // Left: Title
            canvas.showTextAligned(createParagraph(mResearch.getResearchTitle() != null ? mResearch.getResearchTitle() : "")
                            .setFontColor(new DeviceRgb(100, 100, 100)) // Grey
                            .setFontSize(10),
                    36, topY, TextAlignment.LEFT);

            // Right: School, Class, Student (comma separated)
            StringBuilder studentInfo = new StringBuilder();
            // Present parts are joined with ", ": school "North" and class "7B" with no student
            // name give "North, 7B".
            if (mResearch.getSchoolName() != null) studentInfo.append(mResearch.getSchoolName());
            if (mResearch.getClassName() != null) {
                if (studentInfo.length() > 0) studentInfo.append(", ");
                studentInfo.append(mResearch.getClassName());
            }
            if (mResearch.getStudentsName() != null) {
                if (studentInfo.length() > 0) studentInfo.append(", ");
                studentInfo.append(mResearch.getStudentsName());
            }

            // RIGHT alignment anchors the text's right end at 36 points from the right edge, so
            // long text grows to the left.
            canvas.showTextAligned(createParagraph(studentInfo.toString())
                            .setFontSize(10)
                            .setFontColor(new DeviceRgb(100, 100, 100))
                            .setTextAlignment(TextAlignment.RIGHT),
                    pageSize.getRight() - 36, topY, TextAlignment.RIGHT);

            // --- Footer ---
            // Divider Line
            // 007BC1
            DeviceRgb fColor = new DeviceRgb(0, 123, 193);
            // Stroke settings are set before moveTo and lineTo so that stroke() draws the rule 2
            // points wide in blue.
            pdfCanvas.setStrokeColor(fColor);
            pdfCanvas.setLineWidth(2);

            // Draw line between the page side margins

            double y = bottomY + 20;
            // The rule sits 20 points above the footer baseline (56 from the bottom) and spans
            // from x = 36 to the right edge minus 36.
            pdfCanvas.moveTo(36, y);
            pdfCanvas.lineTo(pageSize.getRight() - 36, y);
            pdfCanvas.stroke();

            // Footer Logo
            Drawable drawable = ContextCompat.getDrawable(mContext, R.drawable.milabx_research_pdf_footer);
            if (drawable != null) {
                byte[] imageBytes = bitmapToByteArray(AppUtils.drawableToBitmap(drawable, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()));
                ImageData imageData = ImageDataFactory.create(imageBytes);
                Image icon = new Image(imageData);
                // The logo fits inside 80 by 30 points with its aspect ratio kept, and its
                // bottom-left corner is fixed 10 points below the footer baseline.
                icon.scaleToFit(80, 30); // Adjust size
                // Position: Bottom Left
                icon.setFixedPosition(36, bottomY - 10);
                canvas.add(icon);
            }

            // Page Number on the right
            int pageNum = pdfDoc.getPageNumber(page);
            // getPageNumber gives the 1-based position of this page in the document.
            canvas.showTextAligned(new Paragraph(String.valueOf(pageNum))
                            .setFontColor(fColor)
                            .setFontSize(10),
                    pageSize.getRight() - 36, bottomY, TextAlignment.RIGHT);

            // Closing the layout canvas finishes its drawing on this page's content stream.
            canvas.close();
        }

        /**
         * PNG encoding is lossless and ignores the quality argument.
         */
        private byte[] bitmapToByteArray(Bitmap bitmap) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            return stream.toByteArray();
        }
    }

    /**
     * Page-end handler for print exports: it stamps a logo at the page origin.
     */
    private static class HeaderEventHandler implements IEventHandler {
        private Context mContext;

        public HeaderEventHandler(Context context) {
            mContext = context;
        }

        @Override
        public void handleEvent(Event event) {
            PdfDocumentEvent docEvent = (PdfDocumentEvent) event;
            PdfDocument pdfDoc = docEvent.getDocument();

            // Logo at the bottom-left corner of each page
            byte[] imageBytes = bitmapToByteArray(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_einstein_logo_blue));
            // The resource is decoded to a bitmap and re-encoded as PNG each time a page ends.
            ImageData imageData = ImageDataFactory.create(imageBytes);
            Image icon = new Image(imageData);
            icon.scaleToFit(50, 50);
            // Fixed position (0, 0) is the bottom-left page corner in PDF coordinates, and the
            // logo fits within 50 by 50 points.
            icon.setFixedPosition(0, 0);
            new Document(pdfDoc).add(icon);

        }

        private byte[] bitmapToByteArray(Bitmap bitmap) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            return stream.toByteArray();
        }
    }

    /**
     * Adds the notes of the given folder of the active experiment as one plain paragraph, without
     * the bidi handling that createParagraph gives.
     */
    private static void addNotes(Document document, int folderInd) {

        MiLABXExperiment exp = MiLABXDataHandler.AppData.getActiveExperiment();
        MiLABXDataFolder folder = exp.getFolderAtIndex(folderInd);
        String notes = folder.getNotes();

        Paragraph t = new Paragraph(notes);
        document.add(t);

    }


    /**
     * Appends the pages fromPage to toPage (iText's 1-based inclusive range) from the active
     * experiment's stored PDF. When no PDF path is set it returns without adding anything, and
     * read errors are logged.
     */
    private static void copPdf(Context context, Document document, int fromPage, int toPage) {
        MiLABXExperiment exp = MiLABXDataHandler.AppData.getActiveExperiment();
        // check pdf existing
        if (exp.getPdfPath() == null || exp.getPdfPath().isEmpty()) {
            return;
        }
        try {

            PdfReader originalReader = new PdfReader(exp.getPdfPath());
            PdfDocument originalDocument = new PdfDocument(originalReader);
            // Copy pages from the original document to the new document
            originalDocument.copyPagesTo(fromPage, toPage, document.getPdfDocument());

            originalReader.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Table
    private static void addTable(Document document, int fromRowIndex, int toRowIndex, int folderInd, String xName) {

        // Adds a table with a row-number column, an X column and one column per branch, for rows
        // fromRowIndex to toRowIndex (0-based, inclusive) of the given folder. Rows come from the
        // first branch's X values and each branch's Y values at the same index. Failures are
        // logged and the table is left out.
        try {
            MiLABXExperiment exp = MiLABXDataHandler.AppData.getActiveExperiment();
            MiLABXDataFolder folder = exp.getFolderAtIndex(folderInd);

            // The +1 makes the end inclusive, and the min caps it at the first branch's size: a
            // request for 0 to 9 on 5 points prints rows 0 to 4, numbered 1 to 5.
            int toRowIndex2 = Math.min(toRowIndex + 1, folder.getBranchAtIndex(0).getSensorData().size());

            // columns: row number, x axis, one per branch
            int columnsAddAxis = folder.getDataBranches().size() + 2;
            float[] systemColumnWidths = new float[columnsAddAxis];
            // Example: 3 branches give 5 columns, 94 / 5 = 18 in integer division, so the relative
            // widths are 6, 18, 18, 18, 18.
            int divVal = 94 / columnsAddAxis;
            // Set relative column widths - first column is smaller
            for (int i = 0; i < systemColumnWidths.length; i++) {
                if (i == 0) {
                    systemColumnWidths[i] = 6; // first column is smaller
                } else {
                    systemColumnWidths[i] = divVal;// other columns get almost equal space
                }
            }


            // Widths are relative percentages, so the narrow first column stays a third of each
            // other column.
            Table table = new Table(UnitValue.createPercentArray(systemColumnWidths)); // create new table with columns count + 2
            table.setWidth(UnitValue.createPercentValue(100));

            // Color -1 maps to RGB 255, 255, 255 in getRgbFromColor, so the "#" and X header cells
            // get a white background.
            table.addHeaderCell(createHeaderCell("#", divVal, -1));

            // table header for axis
            table.addHeaderCell(createHeaderCell(xName, divVal, -1));

            for (MiLABXDataBranch branch : folder.getDataBranches()) {
                // Branch header cells are filled with the branch's plot colour, which matches the
                // chart legend.
                table.addHeaderCell(createHeaderCell(branch.getBaseName(), divVal, branch.getPlotColor()));
            }

            // Every branch is read at the same index as branch 0, so all branches are expected to
            // hold at least as many points as branch 0.
            for (int i = fromRowIndex; i < toRowIndex2; i++) {

                // table values for x axis
                float x = folder.getBranchAtIndex(0).getSensorData().getXAt(i);
                table.addCell(createDataCell(String.valueOf(i + 1)));
                // "%.03f" rounds to three decimals using the default locale, so 1.23456 prints as
                // "1.235", with a comma as the decimal sign in some locales.
                table.addCell(createDataCell(String.format("%.03f", x)));


                for (MiLABXDataBranch branch : folder.getDataBranches()) {
                    // table values for y axis
                    float y = branch.getSensorData().getYAt(i);
                    table.addCell(createDataCell(String.format("%.03f", y)));
                }
            }

            // Fixed layout uses the declared widths instead of measuring the content of every
            // cell.
            table.setFixedLayout();

            document.add(table); // add table to main document.

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Renders the fragment's chart to a bitmap first, then adds the sensor legend table, then
     * places the image at a fixed position on the landscape page.
     */
    private static void addChart(Context context, Document document, MiLABXChartFragment chartFragment, boolean shrinkPage, int index) {

        Bitmap viewBitmap = getBitmapFromView(context, chartFragment);

        // The legend flows at the top of the page, while the chart image is fixed to the right
        // part of the page.
        addSensorsToChartPage(document, index);

        // Add the view's image to the PDF
        addViewToPdf(document, viewBitmap, document.getPdfDocument().getDefaultPageSize(), chartFragment);


    }

    /**
     * Legend of branch base names in their plot colours for the print chart page.
     */
    private static void addSensorsToChartPage(Document document, int folderInd) {

        MiLABXExperiment exp = MiLABXDataHandler.AppData.getActiveExperiment();
        MiLABXDataFolder folder = exp.getFolderAtIndex(folderInd);

        Table table = new Table(1);

        for (MiLABXDataBranch branch : folder.getDataBranches()) {
            Cell cell = new Cell();
            cell.add(new Paragraph(branch.getBaseName()));
            // A null border removes the cell border, like Border.NO_BORDER does elsewhere.
            cell.setBorder(null); // No border for the cell
            // Set the color of the text to match the branch's plot color
            cell.setFontColor(getRgbFromColor(branch.getPlotColor()));
            table.addCell(cell);
        }

        table.setWidth(UnitValue.createPercentValue(23));

        document.add(table);

    }

    /**
     * Writes the X values and every branch's Y values of the first folder of the active experiment
     * to filePath, unformatted. It reads point indices 0 to 99, so each branch must hold at least
     * 100 points.
     */
    public static void createTablePDF(String filePath) {

        try {
            MiLABXExperiment exp = MiLABXDataHandler.AppData.getActiveExperiment();
            MiLABXDataFolder folder = exp.getFolderAtIndex(0);

            // Create PdfWriter and PdfDocument
            PdfWriter writer = new PdfWriter(new FileOutputStream(filePath));
            PdfDocument pdfDoc = new PdfDocument(writer);
            Document document = new Document(pdfDoc);

            // One X column plus one column per branch.
            Table table = new Table(folder.getDataBranches().size() + 1); // create new table with columns count + 1

            // Set table width
            table.setWidth(100);

            // add data points to table cells
            for (int i = 0; i < 100; i++) {

                // X values come from the first branch only, as in addTable.
                float x = folder.getBranchAtIndex(0).getSensorData().getXAt(i);
                table.addCell(createDataCell(String.valueOf(x)));


                for (MiLABXDataBranch branch : folder.getDataBranches()) {

                    float y = branch.getSensorData().getYAt(i);
                    table.addCell(createDataCell(String.valueOf(y)));
                }
            }

            document.add(table);
            document.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Opens the PDF only to count its pages, and returns 0 for a missing or unreadable file.
     */
    public static int getPdfNumberOfPages(String pdfPath) {
        try {
            PdfReader reader = new PdfReader(pdfPath);
            PdfDocument pdfDoc = new PdfDocument(reader);

            int pages = pdfDoc.getNumberOfPages();
            pdfDoc.close();
            return pages;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Kept as a separate step before the chart is rendered off screen.
     */
    private static Bitmap getBitmapFromView(Context context, MiLABXChartFragment combinedChartFragment) {

        return loadBitmapFromView(context, combinedChartFragment);
    }

    /**
     * Renders a copy of the fragment's chart off screen in landscape A4 size, inside a 150-pixel
     * border.
     */
    private static Bitmap loadBitmapFromView(Context context, MiLABXChartFragment combinedChartFragment) {

        CombinedChart combinedChart = new CombinedChart(context);

        getCombineChart(combinedChart, combinedChartFragment);

        int width, height;

        // iText's A4 is 595 by 842 points; these are used as pixel sizes.
        width = (int) PageSize.A4.getWidth();
        height = (int) PageSize.A4.getHeight();

        // landscape: chart width is the page height, chart height is the page width
        combinedChart.measure(View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY));
        // The chart is measured 842 wide by 595 high, with width and height swapped for landscape,
        // and layout gives it those bounds.
        combinedChart.layout(0, 0, combinedChart.getMeasuredWidth(), combinedChart.getMeasuredHeight());

        // The bitmap adds 150 pixels in each direction, so it is 992 by 745.
        Bitmap bitmap = Bitmap.createBitmap(combinedChart.getMeasuredWidth() + 150,
                combinedChart.getMeasuredHeight() + 150, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The canvas is shifted by half the extra space, 75 pixels on each side, to centre the
        // chart in the bitmap.
        canvas.translate((bitmap.getWidth() - combinedChart.getWidth()) / 2, (bitmap.getHeight() - combinedChart.getHeight()) / 2);
        combinedChart.draw(canvas);
        Paint paintBitmap = new Paint();
        paintBitmap.setColor(Color.RED);

        return bitmap;

    }


    /**
     * Copies the on-screen chart's data, draw order, X range, formatter and typeface, and each
     * left and right Y axis by index, onto the off-screen chart. Both charts share the same data
     * object.
     */
    static void getCombineChart(CombinedChart combinedChart, MiLABXChartFragment combinedChartFragment) {

        combinedChart.setDrawLineModeOn(false);
        combinedChart.resetAndClean(false);
        combinedChart.setViewPortOffsets(0, 0, 0, 0);
        combinedChart.setDrawOrder(new CombinedChart.DrawOrder[]{CombinedChart.DrawOrder.LINE});

        CombinedChart chart = combinedChartFragment.getChart();

        // ========================================
        // data
        // ========================================
        combinedChart.setData(chart.getData());
        combinedChart.setViewPortOffsets(0, 0, 0, 0);
        // The draw order is set again from the source chart, replacing the LINE-only order set
        // above.
        combinedChart.setDrawOrder(chart.getDrawOrder());
        // ========================================
        // x axis
        // ========================================
        XAxis x = combinedChart.getXAxis();

        x.setPosition(XAxis.XAxisPosition.BOTTOM);
        x.setEnabled(true);
        // A granularity of 1 keeps X labels at least one unit apart.
        x.setGranularity(1.f);
        x.setGranularityEnabled(true);
        // The X range is copied from the source chart, so the print shows the same window as the
        // screen.
        x.setAxisMaximum(chart.getXChartMax());
        x.setAxisMinimum(chart.getXChartMin());

        x.setGranularity(1.f);
        x.setDrawLabels(true);
        x.setValueFormatter(chart.getXAxis().getValueFormatter());
        x.setDrawGridLines(true);
        x.setGridLineWidth(1.0f);
        x.setTypeface(chart.getXAxis().getTypeface());
        // The text size is read from the application's resources in pixels and converted to dp for
        // the chart library.
        float nominalTextSize = MiLABXApplication.sharedInstance().getResources().getDimension(R.dimen.smallFontSize);
        float dpTextSize = Utils.convertPixelsToDp(nominalTextSize);
        x.setTextSize(dpTextSize);

        x.setGridColor(Color.rgb(222, 222, 222));
        // X grid lines are dashed, 10 drawn and 5 blank.
        DashPathEffect dPash = new DashPathEffect(new float[]{10f, 5f}, 0);
        x.setGridDashedLine(dPash);
        x.setForceLabelsEnabled(true);
        // ========================================
        // left axis
        // ========================================
        List<YAxis> axisLeftList = chart.getYAxisList(YAxis.AxisDependency.LEFT);
        // Axes are matched by position, so the off-screen chart must provide an axis at each index
        // that the source chart has.
        for (int i = 0; i < axisLeftList.size(); i++) {
            YAxis axisLeft = axisLeftList.get(i);
            YAxis y = combinedChart.getAxis(YAxis.AxisDependency.LEFT, i);
            y.setDrawAxisLine(axisLeft.isDrawAxisLineEnabled());
            y.setDrawLabels(axisLeft.isDrawLabelsEnabled());
            y.setGridLineWidth(1.0f);
            y.setAxisMinimum(axisLeft.getAxisMinimum());
            // 10 is added to the copied maximum, which leaves room above the highest data.
            y.setAxisMaximum(axisLeft.getAxisMaximum() + 10);

            y.setGridColor(axisLeft.getGridColor());
            y.setGridDashedLine(axisLeft.getGridDashPathEffect());
            y.setTypeface(axisLeft.getTypeface());
            y.setTextSize(axisLeft.getTextSize());

            y.setEnabled(axisLeft.isEnabled());
        }
        // ========================================
        // right axis
        // ========================================
        List<YAxis> axisRightList = chart.getYAxisList(YAxis.AxisDependency.RIGHT);
        // Right axes are copied in the same way as the left ones, with the same +10 at the top.
        for (int i = 0; i < axisRightList.size(); i++) {
            YAxis axisRight = axisRightList.get(i);
            YAxis y = combinedChart.getAxis(YAxis.AxisDependency.RIGHT, i);
            y.setDrawAxisLine(axisRight.isDrawAxisLineEnabled());
            y.setDrawLabels(axisRight.isDrawLabelsEnabled());

            y.setGridLineWidth(1.0f);
            y.setAxisMinimum(axisRight.getAxisMinimum());
            y.setAxisMaximum(axisRight.getAxisMaximum() + 10);
            y.setGridColor(axisRight.getGridColor());
            y.setGridDashedLine(axisRight.getGridDashPathEffect());
            y.setTypeface(axisRight.getTypeface());
            y.setTextSize(axisRight.getTextSize());
            y.setEnabled(axisRight.isEnabled());
        }
        // onSizeChanged and resetViewPortOffsets recompute the chart's drawing area from the
        // copied settings before it is measured.
        combinedChart.onSizeChanged(combinedChart.getWidth(), combinedChart.getHeight(), 0, 0);
        combinedChart.resetViewPortOffsets();

    }


    /**
     * Places the chart bitmap at a fixed spot on the landscape page and centres the X axis title
     * under it.
     */
    private static void addViewToPdf(Document document, Bitmap bitmap, PageSize pageSize, MiLABXChartFragment combinedChartFragment) {
        byte[] imageBytes = bitmapToByteArray(bitmap);
        ImageData imageData = ImageDataFactory.create(imageBytes);
        Image headImage = new Image(imageData);
        ////
        headImage.setWidth(PageSize.A4.getHeight() * CHART_WIDTH);
        // The image is drawn 842 × 0.72 = 606.24 points wide and 595 × 0.85 = 505.75 points high,
        // whatever the bitmap's pixel size.
        headImage.setHeight(PageSize.A4.getWidth() * CHART_HEIGHT);
        ////

        // Left offset is the landscape width not used by the chart
        float xOffset = PageSize.A4.getHeight() * (1 - CHART_WIDTH);
        // Center vertically
        float yOffset = PageSize.A4.getWidth() * (1 - CHART_HEIGHT) / 2f;

        // The left offset is 842 × 0.28 = 235.76 and the bottom offset is 595 × 0.15 / 2 = 44.625,
        // which leaves the legend column free on the left.
        headImage.setFixedPosition(xOffset, yOffset);
        // ========================================
        // add chart picture
        // ========================================
        document.add(new Paragraph().add(headImage));

        // ========================================
        // title for x axis
        // ========================================
        String headerTable = combinedChartFragment.getChart().getXAxis().getAxisName();
        Paragraph title = new Paragraph(headerTable);
        // The title box is 20% of the image's pixel width: 992 × 0.2 = 198.4 points for the
        // standard render.
        float headerTableWidth = headImage.getImageWidth() * 0.2f;

        // The image centre is 235.76 + 606.24 / 2 = 538.88, and the box's left edge is 538.88 -
        // 99.2 = 439.68.
        float zeroPoint = xOffset + (headImage.getWidth().getValue() / 2);
        float newAnchor = zeroPoint - (headerTableWidth / 2);
        title.setTextAlignment(TextAlignment.CENTER); // Center-align the text horizontally
        // The title is fixed at the image's bottom offset, centred within its 198.4-point box.
        title.setFixedPosition(newAnchor, yOffset, headerTableWidth);

        document.add(title);
    }

    // Helper method to convert Bitmap to byte array
    private static byte[] bitmapToByteArray(Bitmap bitmap) {
        // Lossless PNG, so chart lines and text keep sharp edges in the PDF.
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

    // Helper method to create header table cells
    private static Cell createHeaderCell(String text, int widthPercent, int color) {
        // widthPercent is accepted but not applied to the cell; column widths come from the
        // table's array.
        Cell cell = new Cell();
        cell.setBackgroundColor(getRgbFromColor(color));
        // Keep the original font size unchanged and center-align horizontally
        cell.add(new Paragraph(text));
        cell.setTextAlignment(TextAlignment.CENTER);
        return cell;
    }

    private static DeviceRgb getRgbFromColor(int color) {
        // Keeps only the red, green and blue bytes of an Android ARGB int and drops alpha:
        // 0xFF007BC1 gives (0, 123, 193), and -1 gives white.
        return new DeviceRgb(((color >> 16) & 0xFF), (color >> 8) & 0xFF, (color & 0xFF));
    }

    // Helper method to create data cells
    private static Cell createDataCell(String text) {
        // Plain cell with default font and alignment.
        Cell cell = new Cell().add(new Paragraph(text));
        return cell;
    }

    /**
     * Saves the bitmap as a JPEG at full quality in a folder named after the app inside the public
     * Pictures directory, and returns the absolute path, or null on an I/O error.
     */
    public static String saveBitmap(Context context, Bitmap bitmap) {

        File file = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), context.getResources().getString(R.string.app_name));

        // mkdirs also creates any missing parent directories; its result is not checked, so a
        // failure shows up when the file is opened.
        if (!file.exists()) {
            file.mkdirs();
        }

        // A timestamp with second resolution names the file, so two saves within the same second
        // use the same name and the later one overwrites the earlier.
        String fileName = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date()) + ".jpg";

        File filenew = new File(file.getPath(), fileName);

        try {
            FileOutputStream fos = new FileOutputStream(filenew);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();

            // The path is returned only after the stream has been flushed and closed.
            return filenew.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

}
