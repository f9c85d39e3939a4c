/*
 * Shows a login screen that signs a user in against the server, or checks the credentials against
 * the local database when there is no connection; in guest mode it asks for a workgroup id and
 * fetches that workgroup instead. setContentViewInternal builds and wires the views, and it runs
 * again on each configuration change, with tempLogin and tempPassword carrying typed text across
 * the rebuild. The sign-in button calls attemptLogin or attemptGetWorkgroups depending on the
 * guest preference. Each of those allows one background task at a time, held in mAuthTask or
 * mWorkgroupStoreTask and cleared in the task callback. Success either opens the workbook main
 * activity or finishes with RESULT_OK; back finishes with RESULT_CANCELED.
 */
package fourier.milab.ui.workbook.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import fourier.libui.spinner.NiceSpinner;
import fourier.milab.ui.MiLABXApplication;
import fourier.milab.ui.MiLABXSharedPreferences;
import fourier.milab.ui.MiLABXWorkbookLoginTask;
import fourier.milab.ui.MiLABXWorkgroupStoreTask;
import fourier.milab.ui.R;
import fourier.milab.ui.common.data.experiment.MiLABXDataHandler;
import fourier.milab.ui.common.data.preferences.language.Language;
import fourier.milab.ui.server.MiLABXHttpUtil;
import fourier.milab.ui.server.MiLABXServerErrors;
import fourier.milab.ui.utils.AppUtils;
import fourier.milab.ui.utils.CustomDialog;
import fourier.milab.ui.utils.DialogUtils;
import fourier.milab.ui.utils.StringUtils;
import fourier.milab.ui.utils.SystemUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity which displays a login screen to the user, offering registration as well.
 */
public class MiLABXLoginActivity extends AppCompatActivity {

    private static final String TAG = "MiLABXLoginActivity";

    // UI references.
    private AutoCompleteTextView mEmailView;
    private EditText mPasswordView;
    private EditText mWorkgroupIdView;
    private View mLoginFormView;
    private View mProgressView;
    private TextView mForgotPasswordView;

    private TextView mSignUpView;
    private CheckBox mStaySignInView;

    Context mContext;

    /**
     * Last saved credentials from shared preferences; attemptLogin overwrites them with the typed
     * values and writes them back only after an online login succeeds.
     */
    private String mLastPassword = "";
    private String mLastLogin = "";
    private String mWorkgroupId = "";
    /**
     * Never set to true in this class, so the auto-login branch in setContentViewInternal does not
     * run.
     */
    private boolean mRememberLoginInfo = false;

    // UI references.
    private CheckBox mGuest;

    /**
     * Non-null while a workgroup fetch is running; attemptGetWorkgroups returns early in that
     * case, and the task callback or onBackPressed sets it back to null.
     */
    private MiLABXWorkgroupStoreTask mWorkgroupStoreTask;

    /**
     * Non-null while an online login is running; it blocks a second attemptLogin until the
     * callback resets it.
     */
    private MiLABXWorkbookLoginTask mAuthTask = null;

    /**
     * Text typed before a configuration change, captured in onConfigurationChanged so that the
     * rebuilt form can restore it.
     */
    private String tempPassword = "";
    private String tempLogin = "";
    /**
     * Index in the account list of the account now shown in the email and password fields, used to
     * ignore spinner callbacks for the item already selected.
     */
    private int mSelection = 0;

    /**
     * Inflates and wires the whole form, so calling it again replaces every view and listener. It
     * runs from onCreate and from onConfigurationChanged.
     */
    void setContentViewInternal() {

        setContentView(R.layout.activity_milabx_login);

        // Copies the current window attributes and changes only the size, so the login window
        // fills the screen and keeps its other settings.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        Window window = getWindow();
        layoutParams.copyFrom(window.getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(layoutParams);

        mLastPassword = MiLABXSharedPreferences.getLastPassword(this.mContext);
        mLastLogin = MiLABXSharedPreferences.getLastLogin(this.mContext);

        mWorkgroupIdView = findViewById(R.id.workgroupId);
        mEmailView = findViewById(R.id.email);

        // Pressing Done or Go on the keyboard submits the form, just as the sign-in button does
        // for a non-guest user.
        mEmailView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_ACTION_GO) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        mEmailView.setSelection(0);
        mEmailView.requestFocus();
        mEmailView.requestFocusFromTouch();
        // Returning false lets the touch reach the normal text handling after focus has been moved
        // to the field.
        mEmailView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                mEmailView.requestFocus();
                mEmailView.requestFocusFromTouch();

                return false;
            }
        });

        mPasswordView = findViewById(R.id.password);
        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_ACTION_GO) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        mPasswordView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                mPasswordView.requestFocus();
                mPasswordView.requestFocusFromTouch();

                return false;
            }
        });


        // Prefills the saved credentials. The branches at the end of this method can replace them.
        mEmailView.setText(mLastLogin);
        mPasswordView.setText(mLastPassword);


        List<String> accounts = MiLABXDataHandler.Database.getAllAccounts();
        // The account picker appears only when the local database holds at least two accounts and
        // guest mode is off. With one account the saved login is enough.
        if(accounts.size() > 1 && !MiLABXSharedPreferences.getLoginAsGuest(this)){

            findViewById(R.id.layout_SelectAccount).setVisibility(View.VISIBLE);

            // Preselects the saved login. For example, with accounts [a, b, c] and last login b,
            // mSelection becomes 1; if no account matches, it stays at its previous value, 0 on
            // first creation.
            for (int i = 0; i < accounts.size(); i++) {
                if(mLastLogin.compareTo(accounts.get(i)) == 0){
                    mSelection = i;
                    break;
                }
            }

            NiceSpinner spinner_Accounts = (NiceSpinner) findViewById(R.id.spinner_Accounts);
            spinner_Accounts.attachDataSource(accounts);
            spinner_Accounts.setSelectedIndex(mSelection);

            spinner_Accounts.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(final AdapterView<?> adapterView, View view, final int i, long l) {
                    // Skips the item that is already selected, so setting the initial index does
                    // not overwrite the prefilled fields. Choosing another account loads its name
                    // and its locally stored password.
                    if(mSelection != i) {
                        mSelection = i;
                        mEmailView.setText(accounts.get(mSelection));
                        String password = MiLABXDataHandler.Database.getUserPassword(MiLABXDataHandler.Database.getUserIdByName(accounts.get(mSelection)));
                        mPasswordView.setText(password);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        }else{
            findViewById(R.id.layout_SelectAccount).setVisibility(View.GONE);
        }

        TextView mSignInButton = findViewById(R.id.sign_in_button);
        if(MiLABXSharedPreferences.getLoginAsGuest(this))
            mSignInButton.setText(getString(R.string.next));
        else
            mSignInButton.setText(getString(R.string.action_sign_in));

        mSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the guest flag at click time, so this choice follows the preference even
                // if it has changed since the button label was set.
                if(MiLABXSharedPreferences.getLoginAsGuest(getApplicationContext()))
                    attemptGetWorkgroups();
                else
                    attemptLogin();
            }
        });

        mLoginFormView = findViewById(R.id.login_form);
        mProgressView = findViewById(R.id.login_progress);


        mForgotPasswordView = findViewById(R.id.forgotPassword);
        mForgotPasswordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.handleForgotPassword(MiLABXLoginActivity.this);
            }
        });

        mSignUpView = findViewById(R.id.signUp);
        mSignUpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.handleSignUp(MiLABXLoginActivity.this);
            }
        });

        // Hidden from view, but its listener still writes the remember-user preference if it is
        // toggled.
        mStaySignInView = findViewById(R.id.staySignedIn);
        mStaySignInView.setVisibility(View.GONE);
        mStaySignInView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                MiLABXSharedPreferences.setRememberUser(MiLABXLoginActivity.this, isChecked);
            }
        });

        mContext = getApplicationContext();



        // Guest mode shows only the workgroup id field; the email, password, sign-up and
        // forgot-password views are hidden.
        boolean guest = MiLABXSharedPreferences.getLoginAsGuest(mContext);
        mWorkgroupIdView.setVisibility(guest ? View.VISIBLE : View.GONE);
        mEmailView.setVisibility(guest ? View.GONE : View.VISIBLE);
        mPasswordView.setVisibility(guest ? View.GONE : View.VISIBLE);
        mSignUpView.setVisibility(guest ? View.GONE : View.VISIBLE);
        mForgotPasswordView.setVisibility(guest ? View.GONE : View.VISIBLE);

        // Not the first activation: if both saved values are present, auto-login depends on
        // mRememberLoginInfo. Otherwise, text kept from before a configuration change is restored
        // over the prefilled fields.
        if (MiLABXSharedPreferences.isFirstActivation(mContext)) {
            SystemUtils.hasInternetConnection(mContext);
        } else if (!StringUtils.isEmpty(mLastPassword) && !StringUtils.isEmpty(mLastLogin)) {
            if (mRememberLoginInfo) {
                mEmailView.setText(mLastLogin);
                mPasswordView.setText(mLastPassword);
                attemptLogin();
            }
        } else {
            if (!tempLogin.isEmpty())
                mEmailView.setText(tempLogin);
            if (!tempPassword.isEmpty())
                mPasswordView.setText(tempPassword);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Ignores newBase and attaches a context built from the application instance with the
        // selected language, so this screen's strings follow the app's language setting.
        Context context = Language.set(MiLABXApplication.sharedInstance(), Language.sSelectedLanguage, true);
        super.attachBaseContext(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Title removal and full-screen flags must be requested before setContentViewInternal sets
        // the content view.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentViewInternal();
    }

    @Override
    public void onBackPressed() {
        // Reports cancellation to the caller and stops any running task so its callback does not
        // act on a finished activity.
        Intent intent = new Intent();
        setResult(RESULT_CANCELED, intent);
        if (mAuthTask != null) {
            mAuthTask.cancel(true);
            mAuthTask = null;
        }

        if(mWorkgroupStoreTask != null)
        {
            mWorkgroupStoreTask.cancel(true);
            mWorkgroupStoreTask = null;
        }

        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Read before rebuilding, because setContentViewInternal inflates new views and refills
        // them with the saved credentials.
        tempLogin = mEmailView.getText().toString();
        tempPassword = mPasswordView.getText().toString();
        setContentViewInternal();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Guest path: checks the workgroup id, then either fetches the workgroup online or offers to
     * continue offline.
     */
    private void attemptGetWorkgroups() {
        if (mWorkgroupStoreTask != null) {
            return;
        }

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard first, so the progress view or dialog is not covered.
        if (imm.isAcceptingText()) {
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        // Reset errors.
        mWorkgroupIdView.setError(null);
        mWorkgroupId = mWorkgroupIdView.getText().toString();
        // The id is saved before the empty check, so an empty value is also stored.
        MiLABXSharedPreferences.setLastWorkgroupId(this, mWorkgroupId);

        if (TextUtils.isEmpty(mWorkgroupId)) {
            mWorkgroupIdView.setError(getString(R.string.error_field_required));
            return;
        }

        if (SystemUtils.hasInternetConnection(mContext)) {
            showProgress(true);
            mWorkgroupStoreTask = new MiLABXWorkgroupStoreTask(this, mWorkgroupId, new MiLABXWorkgroupStoreTask.MiLABXWorkgroupStoreTaskListener() {
                @Override
                public void handlePostExecute(MiLABXServerErrors ret) {
                    showProgress(false);

                    // Any result other than ERROR_OK asks whether to continue without the
                    // workgroup. Yes finishes with RESULT_OK, and No keeps the form open. Success
                    // opens the main activity directly.
                    if(ret != MiLABXServerErrors.ERROR_OK) {
                        Dialog dialog = DialogUtils.createAlertWithTwoButtons(MiLABXLoginActivity.this, getString(R.string.app_name), getString(R.string.online_failed_get_workgroups),
                                getString(R.string.common_no), getString(R.string.common_yes), new CustomDialog.DialogListener() {
                                    @Override
                                    public void onPositiveButton() {
                                        Intent intent = new Intent();
                                        setResult(RESULT_OK, intent);
                                        finish();
                                    }

                                    @Override
                                    public void onNegativeButton() {

                                    }
                                });
                        if (dialog != null && !dialog.isShowing()) {
                            dialog.show();
                        }
                    }else{
                        Intent intent = new Intent(MiLABXLoginActivity.this, MiLABXWorkbookMainActivity.class);
                        startActivity(intent);
                        finish();
                    }

                    mWorkgroupStoreTask = null;
                }
            });
            mWorkgroupStoreTask.execute();
        }else {
            // With no connection, the same yes/no choice is offered, using the offline message.
            Dialog dialog = DialogUtils.createAlertWithTwoButtons(MiLABXLoginActivity.this, getString(R.string.app_name), getString(R.string.offline_work),
                    getString(R.string.common_no), getString(R.string.common_yes), new CustomDialog.DialogListener() {
                        @Override
                        public void onPositiveButton() {
                            Intent intent = new Intent();
                            setResult(RESULT_OK, intent);
                            finish();
                        }

                        @Override
                        public void onNegativeButton() {

                        }
                    });
            if (dialog != null && !dialog.isShowing()) {
                dialog.show();
            }
        }
    }

    /**
     * Dialog for choosing which server the app talks to. The label shows the current server
     * address and changes as the spinner moves, before anything is saved.
     */
    void showAdminDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.app_name));
        builder.setCancelable(false);

        View dialogLayoutView = getLayoutInflater().inflate(R.layout.admin_settings_activity, null);
        builder.setView(dialogLayoutView);

        Spinner spinner_server_type = (Spinner) dialogLayoutView.findViewById(R.id.spinner_server_type);

        List<String> spinnerArray =  new ArrayList<String>();
        // The order of these entries must match the server index used by MiLABXSharedPreferences,
        // because the spinner position is stored as that index.
        spinnerArray.add("Production");
        spinnerArray.add("DEV");

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_item, spinnerArray);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        TextView textView_server = (TextView) dialogLayoutView.findViewById(R.id.textView2);
        textView_server.setText(MiLABXSharedPreferences.CURRENT_SERVER);

        spinner_server_type.setAdapter(adapter);
        spinner_server_type.setSelection(MiLABXSharedPreferences.getCurrentServerIndex(this));

        spinner_server_type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                textView_server.setText(MiLABXSharedPreferences.getCurrentServer(MiLABXLoginActivity.this, position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        builder.setPositiveButton(R.string.main_action_apply, (dialog, which) -> {

                    // Saves only when the index has changed. It updates the static CURRENT_SERVER
                    // used elsewhere and sets ignoreLastModifyDate, so the next HTTP sync does not
                    // rely on a modification date from the old server.
                    if(MiLABXSharedPreferences.getCurrentServerIndex(MiLABXLoginActivity.this) != spinner_server_type.getSelectedItemPosition()) {
                        MiLABXSharedPreferences.setCurrentServer(MiLABXLoginActivity.this, spinner_server_type.getSelectedItemPosition());
                        MiLABXSharedPreferences.CURRENT_SERVER = MiLABXSharedPreferences.getCurrentServer(MiLABXLoginActivity.this);
                        MiLABXHttpUtil.ignoreLastModifyDate = true;
                    }

                    dialog.dismiss();
                });
        builder.setNegativeButton(R.string.common_cancel, (dialog, which) -> dialog.dismiss());
        builder.show();
    }

    /**
     * Normal login: checks the fields, then signs in online or against the local database.
     */
    private void attemptLogin() {

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isAcceptingText()) {
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        // The keyboard is hidden even when a login is already running; only the new attempt is
        // dropped.
        if (mAuthTask != null) {
            return;
        }

        // Reset errors.
        mEmailView.setError(null);
        mPasswordView.setError(null);

        // Store values at the time of the login attempt.
        mLastLogin = mEmailView.getText().toString();
        mLastPassword = mPasswordView.getText().toString();

        // A fixed login and password pair opens the server settings dialog instead of logging in.
        if(mLastLogin.compareTo("_set") == 0 && mLastPassword.compareTo("1234") == 0)
        {
            showAdminDialog();
            return;
        }

        boolean cancel = false;
        View focusView = null;

        // Check that a password was entered.
        if (TextUtils.isEmpty(mLastPassword)) {
            mPasswordView.setError(getString(R.string.error_invalid_password));
            focusView = mPasswordView;
            cancel = true;
        }

        // Check that a login was entered.
        if (TextUtils.isEmpty(mLastLogin)) {
            mEmailView.setError(getString(R.string.error_field_required));
            focusView = mEmailView;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
        } else {
            if (SystemUtils.hasInternetConnection(mContext)) {
                showProgress(true);
                // The callback reads the current user id from the database at completion, so
                // handleLoginErrorResponse can allow a user who is already stored locally to
                // continue on some server errors.
                mAuthTask = new MiLABXWorkbookLoginTask(getApplicationContext(), mLastLogin, mLastPassword, ret -> {
                    long userDbId = MiLABXDataHandler.Database.getCurrentLoggedInUserId();

                    showProgress(false);

                    if (!handleLoginErrorResponse(ret, userDbId)) {
                        Toast.makeText(MiLABXLoginActivity.this, getResources().getString(R.string.online_incorrect), Toast.LENGTH_SHORT).show();
                    } else {
                        // Credentials are persisted only on success, so a failed attempt does not
                        // replace the previous saved login.
                        MiLABXSharedPreferences.setLastLogin(getApplicationContext(), mLastLogin);
                        MiLABXSharedPreferences.setLastPssword(getApplicationContext(), mLastPassword);

                        Intent intent = new Intent(MiLABXLoginActivity.this, MiLABXWorkbookMainActivity.class);
                        startActivity(intent);
                        finish();
                    }

                    mAuthTask = null;
                });
                mAuthTask.execute((Void) null);
            } else {
                // Offline login matches the typed pair against local accounts, where -1 means no
                // match. On a match it sets that user as current and returns RESULT_OK to the
                // caller; with no match the form stays as it is.
                int userId = MiLABXDataHandler.Database.getUserId(mLastLogin, mLastPassword);
                if (userId != -1) {
                    MiLABXDataHandler.Database.setCurrentLoggedInUserId(userId);
                    Intent intent = new Intent();
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        }
    }

    /**
     * Swaps the form for the progress view while a task runs. Both branches give the same visible
     * result.
     */
    private void showProgress(final boolean show) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            getResources().getInteger(android.R.integer.config_shortAnimTime);

            mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        } else {
            // Simply show and hide the relevant UI components.
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Returns true when the caller may proceed to the main activity. Success and NOT_MODIFIED
     * always pass. Server-side faults pass only if a local user id is above 0. Client and HTTP
     * errors do the same but show the offline-registration toast on failure. For example,
     * NOT_FOUND with userDbId 5 returns true; with 0 it shows that toast and returns false.
     * AUTHENTICATION_FAILED, LOGIN_DENIED and any other code return false after their own
     * feedback.
     */
    protected boolean handleLoginErrorResponse(MiLABXServerErrors statusCode, long userDbId) {
        if(statusCode == MiLABXServerErrors.ERROR_OK || statusCode == MiLABXServerErrors.NOT_MODIFIED) {
            hideErrorUserInput();
            return true;
        } else {
            switch (statusCode) {
                case MALFORMED_REQUEST:
                case MALFORMED_RESPONSE:
                case GENERIC_SYSTEM:
                case NO_DATA:
                case SERVER_ERROR_NOT_HANDLED:
                    // in this case authentication will fail but
                    // let the user go to main activity with last
                    // valid user (if something was inserted before)
                    return userDbId > 0;
                case AUTHENTICATION_FAILED:
                    showAuthFailedErrorUserInput();
                    break;
                case NOT_FOUND:
                case FORBIDDEN:
                case UNAUTHORIZED:
                case BAD_REQUEST:
                case REQUEST_TIMEOUT:
                case HTTP_ERROR_NOT_HANDLED:
                    if (userDbId > 0) {
                        hideErrorUserInput();
                        return true;
                    }
                    showOfflineRegFailedErrorUserInput();
                    break;
                case LOGIN_DENIED:
                    // Shows a popup with a fixed title key and the Play-services message, then
                    // falls through to return false.
                    DialogUtils.showHtmlTextPopup(this, "JsonResponseParser.loginErrorText", getString(R.string.google_play_not_available_msg));
                    break;
                default:
                    break;
            }
        }

        return false;
    }

    private void showAuthFailedErrorUserInput() {
        Toast.makeText(MiLABXLoginActivity.this, getResources().getString(R.string.online_incorrect), Toast.LENGTH_SHORT).show();
    }

    private void showOfflineRegFailedErrorUserInput() {
        Toast.makeText(MiLABXLoginActivity.this, getResources().getString(R.string.offline_incorrect), Toast.LENGTH_SHORT).show();
    }

    /**
     * Called on each successful path, with an empty body.
     */
    private void hideErrorUserInput() {
    }
}
