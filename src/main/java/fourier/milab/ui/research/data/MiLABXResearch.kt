/*
 * Holds one student research record as an immutable data class whose fields all default to null or
 * zero. Changes are made by returning copies: addOrReplaceAttachment builds a new attachment list
 * and a new record instead of mutating this one. copyResearch gives the argument fresh list
 * instances. isValidForSaving and getHeaderString both depend only on the title and students'
 * name.
 */
package fourier.milab.ui.research.data

data class MiLABXResearch (
    val recordId: Int = 0,
    val schoolName: String? = null,
    val className: String? = null,
    val studentsName: String? = null,
    val researchQuestion: String? = null,
    val scientificBackground: String? = null,
    val hypothesis: String? = null,
    val researchTitle: String? = null,
    val researchVariables: List<MiLABXResearchVariable>? = null,
    val numOfTreatments: Int = 0,
    val treatmentsDetails: String? = null,
    val controlsCounts: Int = 0,
    val controlsDetails: String? = null,
    val durationUnit: Int = 0,
    val durationOfExperiment: String? = null,
    val sampleRate: String? = null,
    val durationDetails: String? = null,
    val repetitionsCount: Int = 0,
    val deviceUsed: Int = 0,
    val materials: List<String>? = null,
    val protocol: String? = null,
    val attachedExperiments: List<MiLABXResearchAttachedExperiment>? = null,
    val conclusions: String? = null
) {

    /**
     * The receiver is ignored and the argument is copied. The lists are copied shallowly, so their
     * elements are still shared with the source.
     */
    fun copyResearch(research: MiLABXResearch): MiLABXResearch {
        return research.copy(
            researchVariables = research.researchVariables?.toList(),
            materials = research.materials?.toList(),
            attachedExperiments = research.attachedExperiments?.toList(),
        )
    }

    fun isValidForSaving() : Boolean {
        if(!researchTitle.isNullOrEmpty() && !studentsName.isNullOrEmpty())
            return true
        return false
    }

    fun getHeaderString() : String {
        // A null field is printed as the text "null".
        return "Research Title: ${researchTitle}, by: ${studentsName}"
    }

    // An existing attachment is replaced when its name (if given) or its path matches.
    fun addOrReplaceAttachment(attachment: MiLABXResearchAttachedExperiment) : MiLABXResearch {
        val newAttachments = attachedExperiments?.toMutableList() ?: mutableListOf()
        // Only the first match is replaced. If the new attachment's name is null, it can match
        // only by path.
        val index = newAttachments.indexOfFirst { (attachment.name != null && it.name == attachment.name) || it.path == attachment.path }
        if (index != -1)
            newAttachments[index] = attachment
        else
            newAttachments.add(attachment)
        return this.copy(
            attachedExperiments = newAttachments.toList()
        )
    }
}
