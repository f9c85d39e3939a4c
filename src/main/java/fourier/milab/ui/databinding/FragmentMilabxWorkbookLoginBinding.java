/*
 * Holds the ten child views of the workbook login form under a LinearLayout root: the sign-in and
 * cancel buttons, the login and password fields, their labels and error messages, and the
 * forgot-password and sign-up texts. inflate builds the view tree from the layout and passes its
 * root to bind. bind fetches each child by id and returns a holder only when all ten are found;
 * otherwise it throws, naming the first one that is absent. The holder keeps no other state, so it
 * stays tied to the one view tree it was bound to.
 */
package fourier.milab.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fourier.milab.ui.R;

public final class FragmentMilabxWorkbookLoginBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button buttonSignIn;

  @NonNull
  public final EditText editTextLogin;

  @NonNull
  public final EditText editTextPassword;

  @NonNull
  public final Button loginCancelBtn;

  @NonNull
  public final TextView loginPassword;

  @NonNull
  public final TextView loginUsername;

  @NonNull
  public final TextView passwordErrorMessage;

  @NonNull
  public final TextView textViewForgotPassword;

  @NonNull
  public final TextView textViewSignUp;

  @NonNull
  public final TextView usernameErrorMessage;

  /**
   * Private so that instances come only from bind, which has already checked every argument for
   * null.
   */
  private FragmentMilabxWorkbookLoginBinding(@NonNull LinearLayout rootView,
      @NonNull Button buttonSignIn, @NonNull EditText editTextLogin,
      @NonNull EditText editTextPassword, @NonNull Button loginCancelBtn,
      @NonNull TextView loginPassword, @NonNull TextView loginUsername,
      @NonNull TextView passwordErrorMessage, @NonNull TextView textViewForgotPassword,
      @NonNull TextView textViewSignUp, @NonNull TextView usernameErrorMessage) {
    this.rootView = rootView;
    this.buttonSignIn = buttonSignIn;
    this.editTextLogin = editTextLogin;
    this.editTextPassword = editTextPassword;
    this.loginCancelBtn = loginCancelBtn;
    this.loginPassword = loginPassword;
    this.loginUsername = loginUsername;
    this.passwordErrorMessage = passwordErrorMessage;
    this.textViewForgotPassword = textViewForgotPassword;
    this.textViewSignUp = textViewSignUp;
    this.usernameErrorMessage = usernameErrorMessage;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Same as the three-argument form with no parent and no attaching, so the root gets no layout
   * params from a parent.
   */
  @NonNull
  public static FragmentMilabxWorkbookLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMilabxWorkbookLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated unattached even when attachToParent is true; parent only supplies
    // layout params, and the explicit addView below does the attaching, so parent must be non-null
    // in that case.
    View root = inflater.inflate(R.layout.fragment_milabx_workbook_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMilabxWorkbookLoginBinding bind(@NonNull View rootView) {
    // On a missing view, the block is left with id holding that view's id.
    int id;
    missingId: {
      // Lookups run in a fixed order; for example, if both editText_Password and textView_SignUp
      // are absent, the check at editText_Password breaks first and the exception names it.
      id = R.id.button_SignIn;
      Button buttonSignIn = ViewBindings.findChildViewById(rootView, id);
      if (buttonSignIn == null) {
        break missingId;
      }

      id = R.id.editText_Login;
      EditText editTextLogin = ViewBindings.findChildViewById(rootView, id);
      if (editTextLogin == null) {
        break missingId;
      }

      id = R.id.editText_Password;
      EditText editTextPassword = ViewBindings.findChildViewById(rootView, id);
      if (editTextPassword == null) {
        break missingId;
      }

      id = R.id.login_cancel_btn;
      Button loginCancelBtn = ViewBindings.findChildViewById(rootView, id);
      if (loginCancelBtn == null) {
        break missingId;
      }

      id = R.id.login_password;
      TextView loginPassword = ViewBindings.findChildViewById(rootView, id);
      if (loginPassword == null) {
        break missingId;
      }

      id = R.id.login_username;
      TextView loginUsername = ViewBindings.findChildViewById(rootView, id);
      if (loginUsername == null) {
        break missingId;
      }

      id = R.id.password_error_message;
      TextView passwordErrorMessage = ViewBindings.findChildViewById(rootView, id);
      if (passwordErrorMessage == null) {
        break missingId;
      }

      id = R.id.textView_ForgotPassword;
      TextView textViewForgotPassword = ViewBindings.findChildViewById(rootView, id);
      if (textViewForgotPassword == null) {
        break missingId;
      }

      id = R.id.textView_SignUp;
      TextView textViewSignUp = ViewBindings.findChildViewById(rootView, id);
      if (textViewSignUp == null) {
        break missingId;
      }

      id = R.id.username_error_message;
      TextView usernameErrorMessage = ViewBindings.findChildViewById(rootView, id);
      if (usernameErrorMessage == null) {
        break missingId;
      }

      // The root is cast to LinearLayout, so this layout's root must be that type, and the ten
      // views are passed in the same order as the fields.
      return new FragmentMilabxWorkbookLoginBinding((LinearLayout) rootView, buttonSignIn,
          editTextLogin, editTextPassword, loginCancelBtn, loginPassword, loginUsername,
          passwordErrorMessage, textViewForgotPassword, textViewSignUp, usernameErrorMessage);
    }
    // Reached only through a break, since the block ends in the return; getResourceName gives the
    // full package:type/entry name used in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
