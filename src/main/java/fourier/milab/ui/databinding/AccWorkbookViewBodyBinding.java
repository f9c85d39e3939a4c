/*
 * Binds the acc_workbook_view_body layout to typed fields: a LinearLayout root with a sign-in
 * button, login and password text fields, and two text views for forgotten password and sign-up.
 * The inflate overloads inflate the layout and delegate to bind. bind finds the five children by
 * ID one after another and builds the binding only when all exist. Otherwise it throws a
 * NullPointerException naming the first missing view.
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

public final class AccWorkbookViewBodyBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button buttonSignIn;

  @NonNull
  public final EditText editTextLogin;

  @NonNull
  public final EditText editTextPassword;

  @NonNull
  public final TextView textViewForgotPassword;

  @NonNull
  public final TextView textViewSignUp;

  /**
   * Only bind calls this, after every child has been found, so none of the fields is null.
   */
  private AccWorkbookViewBodyBinding(@NonNull LinearLayout rootView, @NonNull Button buttonSignIn,
      @NonNull EditText editTextLogin, @NonNull EditText editTextPassword,
      @NonNull TextView textViewForgotPassword, @NonNull TextView textViewSignUp) {
    this.rootView = rootView;
    this.buttonSignIn = buttonSignIn;
    this.editTextLogin = editTextLogin;
    this.editTextPassword = editTextPassword;
    this.textViewForgotPassword = textViewForgotPassword;
    this.textViewSignUp = textViewSignUp;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AccWorkbookViewBodyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The inflater never attaches the view; it is added to parent afterwards only when
   * attachToParent is true. A null parent with true throws at addView.
   */
  @NonNull
  public static AccWorkbookViewBodyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.acc_workbook_view_body, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Throws ClassCastException if the root is not a LinearLayout, since the constructor call casts
   * it.
   */
  @NonNull
  public static AccWorkbookViewBodyBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // The lookups run in the order button, login, password, forgot-password, sign-up. Whichever is
    // missing first stops the search, with id still holding its ID.
    missingId: {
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

      return new AccWorkbookViewBodyBinding((LinearLayout) rootView, buttonSignIn, editTextLogin,
          editTextPassword, textViewForgotPassword, textViewSignUp);
    }
    // Converts the numeric ID left in id to its resource name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
