/*
 * Gives typed access to the views of the activity_milabx_login layout. inflate builds the view
 * tree from that layout and hands its root to bind. bind looks up each view by id and passes them
 * all to the private constructor, which stores them in public final fields. Callers either inflate
 * a new tree or bind an existing root, then read the fields and getRoot. Every view except
 * layoutLogin must exist in the tree or bind throws; layoutLogin may be null, so check it before
 * use.
 */
package fourier.milab.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import fourier.libui.spinner.NiceSpinner;
import fourier.milab.ui.R;

public final class ActivityMilabxLoginBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final AutoCompleteTextView email;

  @NonNull
  public final LinearLayout emailLoginForm;

  @NonNull
  public final TextView forgotPassword;

  /**
   * Nullable because bind looks this view up without a presence check, so layouts lacking it still
   * bind.
   */
  @Nullable
  public final LinearLayout layoutLogin;

  @NonNull
  public final LinearLayout layoutSelectAccount;

  @NonNull
  public final ScrollView loginForm;

  @NonNull
  public final ProgressBar loginProgress;

  @NonNull
  public final EditText password;

  @NonNull
  public final TextView signInButton;

  @NonNull
  public final TextView signUp;

  @NonNull
  public final NiceSpinner spinnerAccounts;

  @NonNull
  public final CheckBox staySignedIn;

  @NonNull
  public final TextView textViewSelectAccount;

  @NonNull
  public final EditText workgroupId;

  private ActivityMilabxLoginBinding(@NonNull View rootView, @NonNull AutoCompleteTextView email,
      @NonNull LinearLayout emailLoginForm, @NonNull TextView forgotPassword,
      @Nullable LinearLayout layoutLogin, @NonNull LinearLayout layoutSelectAccount,
      @NonNull ScrollView loginForm, @NonNull ProgressBar loginProgress, @NonNull EditText password,
      @NonNull TextView signInButton, @NonNull TextView signUp,
      @NonNull NiceSpinner spinnerAccounts, @NonNull CheckBox staySignedIn,
      @NonNull TextView textViewSelectAccount, @NonNull EditText workgroupId) {
    this.rootView = rootView;
    this.email = email;
    this.emailLoginForm = emailLoginForm;
    this.forgotPassword = forgotPassword;
    this.layoutLogin = layoutLogin;
    this.layoutSelectAccount = layoutSelectAccount;
    this.loginForm = loginForm;
    this.loginProgress = loginProgress;
    this.password = password;
    this.signInButton = signInButton;
    this.signUp = signUp;
    this.spinnerAccounts = spinnerAccounts;
    this.staySignedIn = staySignedIn;
    this.textViewSelectAccount = textViewSelectAccount;
    this.workgroupId = workgroupId;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMilabxLoginBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and without attaching, so the root gets no layout params from a
    // parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMilabxLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here and the root is added by hand below, so the view returned is the
    // layout's own root and not the parent; passing attachToParent true requires a non-null
    // parent.
    View root = inflater.inflate(R.layout.activity_milabx_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMilabxLoginBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; a missing one breaks out with its id.
    int id;
    // id is overwritten before each lookup, so after a break it still holds the id that failed.
    // The checks run in field order, so the first missing view in that order is the one named in
    // the message.
    missingId: {
      id = R.id.email;
      AutoCompleteTextView email = rootView.findViewById(id);
      if (email == null) {
        break missingId;
      }

      id = R.id.email_login_form;
      LinearLayout emailLoginForm = rootView.findViewById(id);
      if (emailLoginForm == null) {
        break missingId;
      }

      id = R.id.forgotPassword;
      TextView forgotPassword = rootView.findViewById(id);
      if (forgotPassword == null) {
        break missingId;
      }

      // Unlike the others, this lookup neither sets id nor breaks out, so a null result flows on
      // into the nullable field.
      LinearLayout layoutLogin = rootView.findViewById(R.id.layout_Login);

      id = R.id.layout_SelectAccount;
      LinearLayout layoutSelectAccount = rootView.findViewById(id);
      if (layoutSelectAccount == null) {
        break missingId;
      }

      id = R.id.login_form;
      ScrollView loginForm = rootView.findViewById(id);
      if (loginForm == null) {
        break missingId;
      }

      id = R.id.login_progress;
      ProgressBar loginProgress = rootView.findViewById(id);
      if (loginProgress == null) {
        break missingId;
      }

      id = R.id.password;
      EditText password = rootView.findViewById(id);
      if (password == null) {
        break missingId;
      }

      id = R.id.sign_in_button;
      TextView signInButton = rootView.findViewById(id);
      if (signInButton == null) {
        break missingId;
      }

      id = R.id.signUp;
      TextView signUp = rootView.findViewById(id);
      if (signUp == null) {
        break missingId;
      }

      id = R.id.spinner_Accounts;
      NiceSpinner spinnerAccounts = rootView.findViewById(id);
      if (spinnerAccounts == null) {
        break missingId;
      }

      id = R.id.staySignedIn;
      CheckBox staySignedIn = rootView.findViewById(id);
      if (staySignedIn == null) {
        break missingId;
      }

      id = R.id.textView_SelectAccount;
      TextView textViewSelectAccount = rootView.findViewById(id);
      if (textViewSelectAccount == null) {
        break missingId;
      }

      id = R.id.workgroupId;
      EditText workgroupId = rootView.findViewById(id);
      if (workgroupId == null) {
        break missingId;
      }

      // Reached only once every required lookup has returned a view.
      return new ActivityMilabxLoginBinding(rootView, email, emailLoginForm, forgotPassword,
          layoutLogin, layoutSelectAccount, loginForm, loginProgress, password, signInButton,
          signUp, spinnerAccounts, staySignedIn, textViewSelectAccount, workgroupId);
    }
    // getResourceName gives the full package:type/entry name, so the message shows a readable view
    // name rather than a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
