// Stand-in for the AOSP dialer's DialpadFragment: a keypad built in code that dials through its host.
package com.android.dialer.dialpad;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import me.freecall.callindia.core.CallSettings;
import me.freecall.callindia.ui.CountrySelectActivity;
import me.freecall.callindia.ui.MainActivity;

/**
 * Builds its keypad in code, unlike the AOSP dialer, which inflates it from a layout. A tap on the
 * spacer with no digits calls the host's onDialpadSpacerTouchWithEmptyQuery, and the dial button
 * hands a non-empty number to the DialListener set on it.
 */
public class DialpadFragment extends Fragment {
    /** The host (getActivity()): asked to hide the dialpad. */
    public interface HostInterface {
        boolean onDialpadSpacerTouchWithEmptyQuery();
    }

    /** Gets the number to dial. */
    public interface DialListener {
        void onDial(String number);
    }

    private static final String[] KEYS = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "*", "0", "#"};

    private DialListener dialListener;
    private boolean animate;
    private EditText digits;
    private Button countryButton;

    public void setDialListener(DialListener listener) {
        dialListener = listener;
    }

    public void setAnimate(boolean animate) {
        this.animate = animate;
    }

    public boolean getAnimate() {
        return animate;
    }

    /** Moves the keypad down by the given fraction of its height (0 = fully shown). */
    public void setYFraction(float yFraction) {
        View view = getView();
        if (view != null) {
            view.setTranslationY(yFraction * view.getHeight());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);

        // Touching the space above the keypad with no digits asks the host to hide the dialpad.
        View spacer = new View(getActivity());
        spacer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (digits.length() == 0) {
                    ((HostInterface) getActivity()).onDialpadSpacerTouchWithEmptyQuery();
                }
            }
        });
        root.addView(spacer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        countryButton = new Button(getActivity());
        countryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // CountrySelectActivity stores the choice in CallSettings; onResume shows it.
                startActivity(new Intent(getActivity(), CountrySelectActivity.class));
            }
        });
        root.addView(countryButton);

        digits = new EditText(getActivity());
        digits.setSingleLine();
        digits.setInputType(InputType.TYPE_CLASS_PHONE);
        digits.setGravity(Gravity.CENTER);
        root.addView(digits);

        View.OnClickListener keyListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Keys only append their text here, while the AOSP dialpad can also play a tone
                // for each key press.
                digits.append(((Button) v).getText());
            }
        };
        for (int row = 0; row < 4; row++) {
            LinearLayout line = new LinearLayout(getActivity());
            for (int col = 0; col < 3; col++) {
                Button key = new Button(getActivity());
                key.setText(KEYS[row * 3 + col]);
                key.setOnClickListener(keyListener);
                line.addView(key, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            }
            root.addView(line);
        }

        Button dial = new Button(getActivity());
        dial.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.sym_action_call, 0, 0, 0);
        dial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String number = digits.getText().toString();
                // An empty number dials nothing here, whereas the AOSP dialpad fills in the last
                // dialled number.
                if (number.length() > 0 && dialListener != null) {
                    dialListener.onDial(number);
                }
            }
        });
        root.addView(dial);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // First show: the fragment was just added.
        ((MainActivity) getActivity()).toggleDialpad();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            ((MainActivity) getActivity()).toggleDialpad();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        countryButton.setText(CallSettings.current().getCountryName());
    }
}
