/*
 * Plays keypad tones for dialled digits through a singleton ToneGenerator on the DTMF audio
 * stream. init must run once from an Activity before getInstance returns non-null; it reads the
 * system dialling-tone setting and creates the generator. playDigit maps keypad characters to tone
 * constants, and playTone plays each for 300 ms unless tones are disabled, the generator could not
 * be created, or the ringer is silent or vibrating.
 */
package me.freecall.callindia.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.provider.Settings;

/**
 * DTMF tone player for dialed digits
 */
public class DtmfPlayer {

    public static DtmfPlayer getInstance() {
        return instance;
    }

    /**
     * Only the first Activity's application context is kept; later calls return the existing instance unchanged.
     */
    public static DtmfPlayer init(Activity activity) {
        if (instance == null) {
            instance = new DtmfPlayer();

            instance.context = activity.getApplicationContext();

            ContentResolver cr = instance.context.getContentResolver();
            // The default of 1 treats a missing setting as tones enabled.
            instance.dtmfEnabled = Settings.System.getInt(cr, Settings.System.DTMF_TONE_WHEN_DIALING, 1) == 1;

            try {
                // Volume 80 on ToneGenerator's 0–100 scale; if construction throws, the null
                // generator makes playTone do nothing.
                instance.toneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, 80);
            }
            catch (RuntimeException e) {
                instance.toneGenerator = null;
            }
        }

        return instance;
    }

    public static DtmfPlayer instance;

    protected DtmfPlayer() {
    }

    private ToneGenerator toneGenerator;
    private Context context = null;
    private boolean dtmfEnabled = false;

    /**
     * Strings other than a single keypad character play nothing; "*" maps to TONE_DTMF_S and "#"
     * to TONE_DTMF_P.
     */
    public void playDigit(String d) {
        if (d.equals("1")) {
            playTone(ToneGenerator.TONE_DTMF_1);
        }
        else if (d.equals("2")) {
            playTone(ToneGenerator.TONE_DTMF_2);
        }
        else if (d.equals("3")) {
            playTone(ToneGenerator.TONE_DTMF_3);
        }
        else if (d.equals("4")) {
            playTone(ToneGenerator.TONE_DTMF_4);
        }
        else if (d.equals("5")) {
            playTone(ToneGenerator.TONE_DTMF_5);
        }
        else if (d.equals("6")) {
            playTone(ToneGenerator.TONE_DTMF_6);
        }
        else if (d.equals("7")) {
            playTone(ToneGenerator.TONE_DTMF_7);
        }
        else if (d.equals("8")) {
            playTone(ToneGenerator.TONE_DTMF_8);
        }
        else if (d.equals("9")) {
            playTone(ToneGenerator.TONE_DTMF_9);
        }
        else if (d.equals("0")) {
            playTone(ToneGenerator.TONE_DTMF_0);
        }
        else if (d.equals("*")) {
            playTone(ToneGenerator.TONE_DTMF_S);
        }
        else if (d.equals("#")) {
            playTone(ToneGenerator.TONE_DTMF_P);
        }
    }

    public void playTone(int tone) {
        if (instance == null || !dtmfEnabled || toneGenerator == null) {
            return;
        }

        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Read on every call so a ringer change takes effect on the next digit.
        int ringerMode = am.getRingerMode();
        if ((ringerMode == AudioManager.RINGER_MODE_SILENT) || (ringerMode == AudioManager.RINGER_MODE_VIBRATE)) {
            return;
        }

        // Re-checks the generator under the lock before starting a tone.
        synchronized (this) {
            if (toneGenerator == null) {
                return;
            }
            toneGenerator.startTone(tone, 300);
        }
    }
}
