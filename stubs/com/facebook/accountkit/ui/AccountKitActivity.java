// Stand-in for Facebook AccountKit AccountKitActivity: asks for the phone number ("+<cc> <number>")
// in one field; its button signs in with it and finishes RESULT_OK, Back finishes cancelled.
package com.facebook.accountkit.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.facebook.accountkit.AccountKit;
import com.facebook.accountkit.AccountKitLoginResult;
import com.facebook.accountkit.PhoneNumber;

public class AccountKitActivity extends Activity {
    public static final String ACCOUNT_KIT_ACTIVITY_CONFIGURATION = "AccountKitActivity.configuration";

    public enum ResponseType {
        TOKEN
    }

    protected EditText phoneField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        phoneField = new EditText(this);
        phoneField.setId(android.R.id.edit);
        phoneField.setHint("+49 170 1234567");
        phoneField.setInputType(InputType.TYPE_CLASS_PHONE);
        layout.addView(phoneField);
        Button button = new Button(this);
        button.setId(android.R.id.button1);
        button.setText(android.R.string.ok);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm(phoneField.getText().toString().trim());
            }
        });
        layout.addView(button);
        setContentView(layout);
    }

    /** The part before the first space is the country code, the rest the number; digits only. */
    protected void confirm(String text) {
        // Unlike AccountKit, which checks the number with an SMS code, any typed text signs in
        // here: "+49 170 1234567" gives country code 49 and number 1701234567, and text with no
        // space gives an empty country code.
        int space = text.indexOf(' ');
        String countryCode = space > 0 ? text.substring(0, space) : "";
        String number = text.substring(space + 1);
        AccountKit.logIn(new PhoneNumber(countryCode.replaceAll("[^0-9]", ""), number.replaceAll("[^0-9]", "")));
        finishWith(RESULT_OK, false);
    }

    @Override
    public void onBackPressed() {
        finishWith(RESULT_CANCELED, true);
    }

    private void finishWith(int resultCode, boolean cancelled) {
        Intent data = new Intent();
        data.putExtra("account_kit_log_in_result", new AccountKitLoginResult(null, cancelled));
        setResult(resultCode, data);
        finish();
    }
}
