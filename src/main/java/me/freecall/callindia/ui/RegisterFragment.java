/*
 * Shows a form that binds an email and password to the account, checking the email, the password
 * length and the confirmation in that order. Only the first failed check is shown, as a long
 * toast. Cancel finishes the hosting activity, and the login link's clicks go to that activity.
 */
package me.freecall.callindia.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import me.freecall.callgermany.R;
import me.freecall.callindia.core.AccountManager;

public class RegisterFragment extends Fragment implements View.OnClickListener {

    protected TextView emailField;
    protected TextView passwordField;
    protected TextView confirmPasswordField;
    /**
     * Defaults to true and is read only in onCreateView.
     */
    private boolean loginLinkVisible = true;
    private TextView loginLink;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_register, container, false);
        emailField = rootView.findViewById(R.id.bind_email);
        passwordField = rootView.findViewById(R.id.bind_email_password);
        confirmPasswordField = rootView.findViewById(R.id.bind_email_password_confirm);
        rootView.findViewById(R.id.bind_email_confirm).setOnClickListener(this);
        rootView.findViewById(R.id.bind_email_cancel).setOnClickListener(this);
        loginLink = rootView.findViewById(R.id.link_login);
        // The cast means the hosting activity must be a LoginActivity.
        loginLink.setOnClickListener((LoginActivity) getActivity());
        if (!loginLinkVisible) {
            // INVISIBLE hides the link but keeps its space in the layout.
            loginLink.setVisibility(View.INVISIBLE);
        }
        return rootView;
    }

    /**
     * Takes effect only if called before onCreateView runs; calling it later leaves the current
     * link unchanged.
     */
    public void setLoginLinkVisible(boolean b) {
        loginLinkVisible = b;
    }
    
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.bind_email_confirm:
                String email = emailField.getText().toString();
                String password = passwordField.getText().toString();
                String passwordConfirm = confirmPasswordField.getText().toString();
                // Same rule as login: the @ must exist and not be the first character.
                if (email.indexOf("@") > 0) {
                    if (password.length() >= 6) {
                        // Checked last, so a short password is reported even when the two fields
                        // differ.
                        if (!password.equals(passwordConfirm)) {
                            Toast.makeText(getActivity(), "The password not equal confirm password.", Toast.LENGTH_LONG).show();
                        } else {
                            AccountManager.peekInstance().bindAccount(email, password);
                        }
                    } else {
                        Toast.makeText(getActivity(), "The password length should not less 6.", Toast.LENGTH_LONG)
                                .show();
                    }
                } else {
                    Toast.makeText(getActivity(), "The email is invalide.", Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.bind_email_cancel:
                getActivity().finish();
                break;
        }
    }
}
