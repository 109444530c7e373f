/*
 * Shows a login form and, on confirm, checks the email and password text before passing them to
 * the account manager's login; a failed check shows a short toast instead. Cancel finishes the
 * hosting activity. The register link's clicks go to the hosting activity, so the fragment must
 * sit in a LoginActivity.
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

public class LoginFragment extends Fragment implements View.OnClickListener {

    protected TextView emailField;
    protected TextView passwordField;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_login, container, false);
        emailField = rootView.findViewById(R.id.login_email);
        passwordField = rootView.findViewById(R.id.login_password);
        rootView.findViewById(R.id.login_confirm).setOnClickListener(this);
        rootView.findViewById(R.id.login_cancel).setOnClickListener(this);
        // The cast throws ClassCastException if the fragment is attached to any activity other
        // than a LoginActivity.
        rootView.findViewById(R.id.link_register).setOnClickListener((LoginActivity) getActivity());
        return rootView;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.login_confirm:
                String email = emailField.getText().toString();
                String password = passwordField.getText().toString();
                // Needs an @ that is not the first character: "a@b" passes, "@b" and "ab" fail;
                // nothing after the @ is checked.
                if (email.indexOf("@") > 0) {
                    // Six characters is the minimum: "12345" is rejected and "123456" passes.
                    if (password.length() >= 6) {
                        AccountManager.peekInstance().login(email, password);
                    } else {
                        Toast.makeText(getActivity(), "The password length should not less 6.",
                                Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getActivity(), "The email is invalide.", Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.login_cancel:
                getActivity().finish();
                break;
        }
    }
}
