package fourier.milab.ui.research.activity.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * A labelled text field. The value is read through a lambda, so only this field recomposes when it
 * changes. A multi-line field starts three lines high and grows with its text.
 */
@Composable
fun SimpleFormElement(
    label: String,
    value: () -> String,
    placeholder: String,
    onValueChange: (String) -> Unit,
    isMultilines: Boolean,
    modifier: Modifier = Modifier,
) {
    // The 8 dp padding is appended to the caller's modifier.
    Column(modifier = modifier.padding(8.dp)) {
        Text(label, style = MaterialTheme.typography.titleSmall)
        OutlinedTextField(
            value = value(),
            onValueChange = onValueChange,
            modifier = Modifier
                .padding(top = 4.dp)
                .fillMaxWidth()
                .let { if (isMultilines) it.heightIn(min = 96.dp) else it },
            placeholder = { Text(placeholder) },
            colors = OutlinedTextFieldDefaults.colors(
                focusedContainerColor = Color.White,
                unfocusedContainerColor = Color.White,
            ),
            singleLine = !isMultilines,
        )
    }
}

/**
 * The same field as called by the print screen's sections: a description above it, and singleLine in
 * place of isMultilines.
 */
@Composable
fun SimpleFormElement(
    description: String,
    value: () -> String,
    valuePlaceHolder: String,
    onValueChanged: (String) -> Unit,
    singleLine: Boolean,
) {
    // singleLine is turned into its opposite here, and the default modifier is used.
    SimpleFormElement(
        label = description,
        value = value,
        placeholder = valuePlaceHolder,
        onValueChange = onValueChanged,
        isMultilines = !singleLine,
    )
}
