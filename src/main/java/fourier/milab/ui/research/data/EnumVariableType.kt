/*
 * Names the three roles a research variable can take in a study.
 */
package fourier.milab.ui.research.data

enum class EnumVariableType{
    INDEPENDENT,
    DEPENDENT,
    CONSTANT
}
