package fourier.milab.ui.workbook;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import fourier.milab.ui.R;

/**
 * The MYQ page that the home screen slides in over itself (myq_fragment_container); its back and close buttons
 * slide it out again through the home screen's back handling.
 */
public class MiLABXMYQFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_milabx_myq, container, false);
        View page = inflater.inflate(R.layout.myq_page_layout, root, true);
        ((TextView) page.findViewById(R.id.textView_Title)).setText(R.string.myq_title);
        View.OnClickListener back = v -> requireActivity().getOnBackPressedDispatcher().onBackPressed();
        page.findViewById(R.id.imageButton_Back).setOnClickListener(back);
        page.findViewById(R.id.imageButton_Close).setOnClickListener(back);
        return root;
    }
}
