/*
 * Lists the three kinds of attachment an experiment record can hold.
 */
package fourier.milab.ui.research.data

enum class EnumExperimentAttachmentType{
    MIB,
    SCREENSHOT,
    FROM_DB
}
