/*
 * Drives the hint, delay and failure feedback of a GeheimEingabe password field. The
 * failed-attempt count lives in ParoleSettings.fehlversuche: onWrongAttempt increments it,
 * showFailures reports it and resets it, and getDelaySeconds maps it to a lock time. updateHint
 * chooses the field's hint text and colour from that count and from the state of the document held
 * by BaumHandler. validateInput returns accepted input and stores the plain-text checkbox choices,
 * which the constructor restores the next time the helper is built.
 */
package com.JalnoVo.Parole.Android.Unlock;

import android.content.Context;
import android.content.res.ColorStateList;
import android.widget.EditText;
import android.widget.Toast;

import com.JalnoVo.Android.Widget.GeheimEingabe;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Parole.Android.BaumHandler;
import com.JalnoVo.Parole.Android.ParoleSettings;
import com.JalnoVo.Video.R;

/** Hilfsfunktionen für die Paroleeingabe:
 * Hinweistexte, Fehlversuche und Wartezeit.
 */
public class PasswordInputHelper {
  public final GeheimEingabe input;
  /**
   * The field's own hint at construction, shown again while no failed attempt is recorded.
   */
  private String hintText;
  private String wrongHint;
  private String newHint;
  private String unknownHint;
  private String readOnlyHint;
  private String masterHint;
  private Context activity;
  private ColorStateList hintColor;
  private ColorStateList wrongColor;

  public PasswordInputHelper(GeheimEingabe geheim) {
    input = geheim;
    activity = geheim.getActivity();
    CharSequence hint = geheim.getPasswordField().getHint();
    // The hint may be null; the empty string keeps hintText usable for setHint.
    this.hintText = (hint == null) ? "" : hint.toString();
    wrongHint = this.activity.getString(R.string.parole_falsch);
    newHint = this.activity.getString(R.string.parole_neu);
    unknownHint = this.activity.getString(R.string.parole_crypter_unknown);
    hintColor = geheim.getPasswordField().getHintTextColors();
    wrongColor = activity.getResources().getColorStateList(R.color.parole_falsch);
    readOnlyHint = activity.getString(R.string.txt_msg_fileIsReadOnly);
    masterHint = activity.getString(R.string.parole_master);

    // Checkboxen anfangs nach letzter Wahl einstellen
    if (input.canPersist() &&
        ParoleSettings.instance.saveParoleKlartext.getValue())
    {
      input.setPlainText(true);
      input.setPlainChecked(ParoleSettings.instance.paroleKlartext.getValue());
    }
  }

  /**
   * Maps 0 or 1 failures to 0 s, 2 to 5 s, 3 to 15 s, 4 to 45 s and 5 or more to 90 s. For
   * example, 3 fails the tests for 2 and 3, passes the test for 4, and gives 15.
   */
  public int getDelaySeconds() {
    int fehlversuche = ParoleSettings.instance.fehlversuche.getValue();
    if (fehlversuche < 2) return 0;
    if (fehlversuche < 3) return 5;
    if (fehlversuche < 4) return 15;
    if (fehlversuche < 5) return 45;
    return 90;
  }

  protected SyncVault currentOwner() {
    return BaumHandler.instance.document;
  }

  /** Liefert die Eingabe.
   */
  public String getInputText() {
    return input.getText();
  }

  /** Speichert die Einstellung zur Speicherung des Paroles.
   * Meldet null bei fehlerhafter Eingabe.
   * @return eingegebener Benutzertext.
   */
  public String validateInput() {
    String password = input.getText();
    // Null or empty input returns null without a message. One to three characters, such as "abc",
    // show a toast and also return null.
    if ((password == null) || (password.length() < 1))
      return null;
    if (password.length() < 4) {
      Toast.makeText(activity,R.string.parole_laenge,
          Toast.LENGTH_LONG).show();
      return null;
    }
    // Preferences are saved only for accepted input, and the checked state only when the
    // plain-text option is on.
    if (input.canPersist()) {
      ParoleSettings.instance.saveParoleKlartext.setValue(input.isPlainText());
      if (input.isPlainText()) {
        ParoleSettings.instance.paroleKlartext.setValue(input.isPlainChecked());
      }
    }
    return password;
  }

  /** Beginnt den Delay zum nächsten Versuch.
*/
  public void submitDelay() {
    input.lockFor(getDelaySeconds());
  }

  /** Berichtet über bereits geschehene Fehlversuche.
   * Setzt den Fehlversuche-Zähler zurück.
   */
  public void showFailures() {
    // The count is read before the reset so the message shows the old value; the reset happens
    // even when no toast follows (count 0 or 1).
    final int fehlVersuche = ParoleSettings.instance.fehlversuche.getValue();
    ParoleSettings.instance.fehlversuche.setValue(0);
    if (fehlVersuche < 2)
      return;
    String fmt = activity.getResources().getString(R.string.msg_Fehlversuche);
    String message = String.format(fmt,fehlVersuche);
    Toast.makeText(activity,message,Toast.LENGTH_SHORT).show();
  }
  
  public int getFailureHint() {
    return updateHint(false);
  }

  /** Setzt das Feld für Paroles zurück und zeigt
   * die Fehlversuche an.
   */
  public void resetAndHint() {
    // showFailures resets the count to 0 first, so the following updateHint sees no failures and
    // restores the normal hint and colour.
    showFailures();
    getFailureHint();
    input.getPasswordField().setEnabled(true);
  }

  public void showMasterHint() {
    Toast.makeText(activity, R.string.parole_master, Toast.LENGTH_SHORT).show();
  }
  
  /** Setzt den Hinweistext des Eingabefelds passend
   * zum Zustand und liefert die zugehörige Meldung oder 0.
   */
  public int updateHint(boolean master) {
    String message = this.hintText;
    int msgId = 0;
    SyncVault keyfile = currentOwner();
    // hasContent requires a writable document; a new file is one without an active syncer, and
    // read-only means its store is locked.
    boolean hasContent = (keyfile != null) && keyfile.isWritable();
    boolean newFile = hasContent && !keyfile.hasActiveSyncer();
    boolean readonly = hasContent && keyfile.isStoreLocked();
    boolean newCue = (ParoleSettings.instance.fehlversuche.getValue() < 1);

    // After at least one failure the hint reports the master, unknown or wrong case, and only here
    // is msgId non-zero. With no failures the order of precedence is no document, then new file,
    // then read-only, otherwise the original hint.
    if (!newCue) {
      if (master) {
        msgId = R.string.parole_master;
        message = masterHint;
      } else {
        boolean slow = hasContent && keyfile.hasPendingFlag();
        msgId = slow ? R.string.parole_crypter_unknown : R.string.parole_falsch;
        message = slow ? unknownHint : wrongHint;
      }
    } else if (keyfile == null) {
      message = hintText;
    } else if (newFile) {
      message = newHint;
    } else if (readonly) {
      message = readOnlyHint;
    }
    EditText field = input.getPasswordField();
    field.setHint(message);
    // The colour depends only on the failure count, so any recorded failure switches to the
    // wrong-input colour.
    field.setHintTextColor(newCue ? hintColor : wrongColor);
    return msgId;
  }

  public void onWrongAttempt(boolean master) {
    input.clear();
    // The count is incremented before updateHint, so it is at least 1 and updateHint returns a
    // real message id for the toast.
    int fehlversuche = ParoleSettings.instance.fehlversuche.getValue() + 1;
    ParoleSettings.instance.fehlversuche.setValue(fehlversuche);
    int msgId = updateHint(master);
    Toast.makeText(activity,msgId, Toast.LENGTH_SHORT).show();
    input.focusPasswordField();
    // The lock time uses the new count: the first wrong attempt gives 1 and 0 s, the second gives
    // 2 and 5 s.
    input.lockFor(getDelaySeconds());
  }
}
