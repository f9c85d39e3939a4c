/*
 * Presents a login dialog for the workbook that checks the username and password fields, then
 * either runs a MiLABXWorkbookLoginTask against the server or, when offline, looks the pair up in
 * the local database. The task's callback closes the wait dialog and uses handleLoginErrorResponse
 * to decide whether the returned MiLABXServerErrors counts as a login. On success it saves the
 * credentials, clears the guest flag in MiLABXSharedPreferences, notifies the registered
 * LoginListener and dismisses. If the dialog closes while the preferences still mark guest mode, a
 * cancel is reported instead. A fixed credential pair opens an admin dialog that switches the
 * server and clears locally cached approved activities.
 */
package fourier.milab.ui.workbook.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import fourier.milab.ui.MiLABXSharedPreferences;
import fourier.milab.ui.MiLABXWorkbookLoginTask;
import fourier.milab.ui.R;
import fourier.milab.ui.common.data.experiment.MiLABXDataHandler;
import fourier.milab.ui.server.MiLABXHttpUtil;
import fourier.milab.ui.server.MiLABXServerErrors;
import fourier.milab.ui.utils.AppUtils;
import fourier.milab.ui.utils.CustomDialog;
import fourier.milab.ui.utils.DialogUtils;
import fourier.milab.ui.utils.SystemUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MiLABXWorkbookLoginFragment extends DialogFragment {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private TextView forgotPasswordTV;

    public interface LoginListener {
        void onLoginSuccess();
        void onLogout();
        void onLoginCanceled();
    }

    /**
     * Stays null until setListener is called; every callback site checks for null, so the dialog
     * also works without a listener.
     */
    LoginListener listener = null;

    private String mParam1;
    private String mParam2;

    private EditText userNameET;
    private EditText passwordET;
    private Button loginBTN;
    private TextView usernameErrorTV;
    private TextView passwordErrorTV;
    /**
     * Set by newInstance, but a fragment recreated by the framework through the empty constructor
     * has it null, so onCreate falls back to the hosting activity.
     */
    Context mContex;

    /**
     * Non-null only while a login request runs; attemptLogin returns early when it is set, so
     * repeated taps start no second task, and the task callback clears it.
     */
    MiLABXWorkbookLoginTask mAuthTask = null;
    /**
     * Kept so the task callback can close the non-cancelable progress dialog once the server
     * answers.
     */
    Dialog mConnectionWaitDialog = null;

    /**
     * The arguments bundle stays empty; the context lives only in a field, and instance fields are
     * not restored when the framework recreates a fragment.
     */
    public static MiLABXWorkbookLoginFragment newInstance( Context context) {
        MiLABXWorkbookLoginFragment fragment = new MiLABXWorkbookLoginFragment();
        Bundle args = new Bundle();

        fragment.mContex = context;
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(LoginListener lt){
        listener = lt;
    }

    public MiLABXWorkbookLoginFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mContex == null) mContex = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_milabx_workbook_login, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        userNameET = (EditText)view.findViewById(R.id.editText_Login);
        passwordET = (EditText)view.findViewById(R.id.editText_Password);

        loginBTN = (Button)view.findViewById(R.id.button_SignIn);
        loginBTN.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // A login starts only when both field checks pass; the checks also refresh the
               // error labels on every tap.
               if(checkFields()){
                   startLogin();
               }
            }
        });

        forgotPasswordTV = view.findViewById(R.id.textView_ForgotPassword);
        if(forgotPasswordTV != null)
            forgotPasswordTV.setOnClickListener(v -> {
            AppUtils.handleForgotPassword(getActivity());
        });

        TextView signUpTV = view.findViewById(R.id.textView_SignUp);
        if(signUpTV != null) signUpTV.setOnClickListener(v -> {
            AppUtils.handleSignUp(getActivity());
        });

        Button cancelBTN = view.findViewById(R.id.login_cancel_btn);
        if (cancelBTN != null) {
            // Dismissing here runs onDismiss, which reports onLoginCanceled when guest mode is
            // still set.
            cancelBTN.setOnClickListener(v -> {
                dismiss();
            });
        }
    }

    /**
     * A successful online login clears the guest flag before calling dismiss, so this sees false
     * and reports no cancel after success.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {

        // Report a canceled login if the dialog closes while the user is still in guest mode.
        if(listener != null && MiLABXSharedPreferences.getLoginAsGuest(getActivity())){
            listener.onLoginCanceled();
        }

        super.onDismiss(dialog);
    }

    private void showNoConnectionMessage() {
        // Both button callbacks are empty, so the alert only informs the user.
        Dialog dialog = DialogUtils.createAlertWithOneButton(mContex, getString(R.string.app_name), getString(R.string.offline_work), getString(R.string.common_cancel), new CustomDialog.DialogListener() {
            @Override
            public void onNegativeButton() {
            }

            @Override
            public void onPositiveButton() {
            }
        });
        if (dialog != null && !dialog.isShowing())
            dialog.show();
    }

    private void startLogin() {
        // Offline with no stored logged-in user (an id of zero or less) stops here with the
        // offline message; offline with a stored user still reaches attemptLogin, which then
        // checks the local database.
        if (!SystemUtils.hasInternetConnection(mContex) && MiLABXDataHandler.Database.getCurrentLoggedInUserId() <= 0) {
            showNoConnectionMessage();
        } else
            attemptLogin();
    }

    /**
     * Attempts to sign in the account specified by the login form.
     */
    private void attemptLogin() {

        // Hides the soft keyboard, if it is showing, before the progress dialog or a result toast
        // appears.
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager.isAcceptingText()) {
            inputMethodManager.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }

        if (mAuthTask != null) {
            return;
        }
        // Store values at the time of the login attempt.
        String userName = userNameET.getText().toString();
        String password = passwordET.getText().toString();

        // This fixed credential pair opens the admin server dialog and never reaches the server or
        // the database.
        if (userName.compareTo("_set") == 0 && password.compareTo("123456") == 0) {
            showAdminDialog();
            return;
        }

        // Online path: the non-cancelable progress dialog stays up until the task callback
        // dismisses it and sets the field back to null.
        if(SystemUtils.hasInternetConnection(mContex)){
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContex);
            dialogBuilder.setTitle(getResources().getString(R.string.app_name));
            dialogBuilder.setMessage(getResources().getString(R.string.common_download_progress_message));
            dialogBuilder.setCancelable(false);
            dialogBuilder.setView(new ProgressBar(mContex));

            mConnectionWaitDialog =  dialogBuilder.show();

            mAuthTask = new MiLABXWorkbookLoginTask(mContex, userName, password,
                    errors -> {
                        if(mConnectionWaitDialog != null) {
                            mConnectionWaitDialog.dismiss();
                            mConnectionWaitDialog =  null;
                        }

                        // Passing the current logged-in user id lets some server and HTTP failures
                        // still count as success when a user is already stored locally.
                        if (handleLoginErrorResponse(errors,
                                MiLABXDataHandler.Database.getCurrentLoggedInUserId())) {

                            MiLABXSharedPreferences.setLastLogin(mContex, userName);
                            MiLABXSharedPreferences.setLastPssword(mContex, password);
                            // Values are stored only on success; clearing the guest flag here also
                            // keeps the following dismiss from reporting a cancel.
                            MiLABXSharedPreferences.setLoginAsGuest(mContex, false);

                            loginSuccessfully();
                        } else {
                            Toast.makeText(mContex, getResources().getString(R.string.online_incorrect), Toast.LENGTH_SHORT).show();
                        }

                        // Cleared after every outcome, failure included, so the user can retry.
                        mAuthTask = null;
                    });
            mAuthTask.execute((Void) null);
        } else {
            // Offline path: the pair is checked against the local database, where -1 means no
            // match.
            long userId = MiLABXDataHandler.Database.getUserId(userName, password);
            if (userId == -1)
                showNoConnectionMessage();
        }
    }

    /**
     * The listener is told of success first, and dismiss then closes the dialog, running onDismiss
     * with the guest flag already false.
     */
    private void loginSuccessfully() {

        // Notify the listener
        if(listener != null) listener.onLoginSuccess();

        // close
        dismiss();
    }

    /**
     * Only ERROR_OK and NOT_MODIFIED succeed outright, while UNAUTHORIZED and FORBIDDEN always
     * fail. The other listed failures succeed only when a user is already stored: REQUEST_TIMEOUT
     * with userId 5 gives true, and with userId 0 gives false. Values not listed fall through to
     * false.
     */
    protected boolean handleLoginErrorResponse(MiLABXServerErrors errors, long userId) {

        switch (errors) {

            // Fall back to the already logged-in user, if any
            case GENERIC_SYSTEM:
            case MALFORMED_REQUEST:
            case MALFORMED_RESPONSE:
            case NO_DATA:
            case SERVER_ERROR_NOT_HANDLED:
                return userId > 0;

            case UNAUTHORIZED:
            case FORBIDDEN:
                return false;

            case BAD_REQUEST:
            case NOT_FOUND:
            case REQUEST_TIMEOUT:
            case HTTP_ERROR_NOT_HANDLED:
                return userId > 0;

            case ERROR_OK:
            case NOT_MODIFIED:
                return true;

            default:
                break;
        }

        return false;
    }

    /**
     * Checks entered login data. Shows an error message if data are not right.
     */
    private boolean checkFields() {
        // Both checks run before the results are combined, unlike a short-circuit &&, so each
        // field's error label is shown or hidden on every tap.
        boolean passVal = checkPassword();
        boolean userNameVal = checkUsername();
        return passVal && userNameVal;
    }

    /**
     * Checks if the password is right.
     */
    private boolean checkPassword() {
        // Example: an empty field shows the required-field message, 4 characters show the
        // validation message, and 6 or more hide the label. INVISIBLE keeps the label's space in
        // the layout.
        int passwordLen = passwordET.getText().toString().length();
        if (passwordLen < 6) {
            TextView a = (TextView) getView().findViewById(R.id.password_error_message);
            String errorMessage = getString(R.string.password_validate_error_message);

            if (passwordLen == 0)
                errorMessage = getString(R.string.error_field_required);
            a.setText(errorMessage);
            a.setVisibility(View.VISIBLE);
            return false;
        } else {
            TextView a = (TextView) getView().findViewById(R.id.password_error_message);
            a.setVisibility(View.INVISIBLE);
        }
        return true;
    }

    /**
     * Checks if the username is right.
     */
    private boolean checkUsername() {
        Pattern p = Pattern.compile("[a-zA-Z]+");
        String name = userNameET.getText().toString();
        Matcher m = p.matcher(name);
        // Only emptiness is tested, so any non-empty username passes.
        if (userNameET.getText().toString().length() == 0) {
            TextView a = (TextView) getView().findViewById(R.id.username_error_message);
            String errorMessage = getString(R.string.error_field_required);
            a.setText(errorMessage);
            a.setVisibility(View.VISIBLE);
            return false;
        } else {
            TextView a = (TextView) getView().findViewById(R.id.username_error_message);
            a.setVisibility(View.INVISIBLE);
        }
        return true;
    }

    /**
     * Returns at once when the fragment is detached, since the builder, inflater and preferences
     * all need the activity.
     */
    void showAdminDialog() {
        if (getActivity() == null)
            return;

        android.app.AlertDialog.Builder dialogBuilder = new android.app.AlertDialog.Builder(getActivity());
        dialogBuilder.setTitle(getResources().getString(R.string.app_name));
        dialogBuilder.setCancelable(false);

        View view = getLayoutInflater().inflate(R.layout.admin_settings_activity, null);
        dialogBuilder.setView(view);
        Spinner serverSpinner = view.findViewById(R.id.spinner_server_type);
        //Fill Server list
        List<String> serverlist = new ArrayList<String>();
        // Spinner positions go straight to the preferences as server indices, so this order must
        // match the order the preferences use.
        serverlist.add("Production");
        serverlist.add("DEV");

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, serverlist);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        TextView textView_server = (TextView) view.findViewById(R.id.textView2);
        // The label starts with the active server and then follows the spinner as a preview;
        // nothing is saved until Apply.
        textView_server.setText(MiLABXSharedPreferences.CURRENT_SERVER);

        serverSpinner.setAdapter(dataAdapter);

        serverSpinner.setSelection(MiLABXSharedPreferences.getCurrentServerIndex(getActivity()));
        serverSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                textView_server.setText(MiLABXSharedPreferences.getCurrentServer(getActivity(), position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        dialogBuilder.setPositiveButton(R.string.main_action_apply, (dialogInterface, i) -> {
            // Only a changed selection acts. The index is saved, the static CURRENT_SERVER is
            // refreshed, ignoreLastModifyDate is set on MiLABXHttpUtil, local approved activities
            // are deleted, and the stored update time is reset with -1 and 0.
            if (MiLABXSharedPreferences.getCurrentServerIndex(getActivity()) != serverSpinner.getSelectedItemPosition()) {
                MiLABXSharedPreferences.setCurrentServer(getActivity(), serverSpinner.getSelectedItemPosition());
                MiLABXSharedPreferences.CURRENT_SERVER = MiLABXSharedPreferences.getCurrentServer(getActivity());
                MiLABXHttpUtil.ignoreLastModifyDate = true;
                MiLABXDataHandler.Database.deleteAllApprovedActivities();
                MiLABXSharedPreferences.setLastStoreUpdateTime(getActivity(),
                        String.valueOf(-1), 0L);
            }
            dialogInterface.dismiss();
        });
        // Cancel only closes the dialog, so the saved server stays as it was even after the
        // spinner changed.
        dialogBuilder.setNegativeButton(R.string.common_cancel, (dialogInterface, i) -> {
            dialogInterface.dismiss();
        });

        dialogBuilder.show();
    }
}
