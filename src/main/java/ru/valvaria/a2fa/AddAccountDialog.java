/*
 * Shows a full-screen dialog that cannot be cancelled, where a user types account ticket text. On
 * submit, the text is checked by the host QrScanActivity's processQrText. Ticket text that yields
 * a result is passed to the parent fragment manager as the fragment result "addTicketFromString",
 * and the dialog closes. Text starting with "otp" shows an insecure-type notice, and other text
 * sets an error on the input field. The back press and the back button both dismiss the dialog and
 * finish the host activity.
 */
package ru.valvaria.a2fa;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputLayout;

import java.util.Locale;
import java.util.Objects;

import ru.valvaria.a2fa.qr.QrDetector;

public class AddAccountDialog extends DialogFragment
{
  /**
   * Bundle key for the entered text inside the "addTicketFromString" fragment result.
   */
  public final static String ARG_TICKET_TEXT = "ticketText";

  private TextInputLayout secretTextLayout = null;
  private EditText        accountTicketEitText = null;
  private TextView        detectionStateTextView;

  /**
   * A 7-pixel horizontal shift. onCreateView sets it to five cycles over 300 ms, and it plays on
   * the input layout when submit throws.
   */
  private final Animation shake  = new TranslateAnimation(0, 7, 0, 0);


  @NonNull
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    // The subclass makes a back press also finish the activity instead of only closing the dialog.
    Dialog dialog =
            new Dialog(this.requireActivity(), R.style.AppTheme_NoActionBar)
            {
              @Override
              public void onBackPressed()
              {
                dismiss();
                requireActivity().finish();
              }
            };

    // With both cancel paths off, only the back handler and the back button close the dialog.
    dialog.setCancelable(false);
    dialog.setCanceledOnTouchOutside(false);

    Objects.requireNonNull(dialog.getWindow()).getAttributes().windowAnimations = R.style.MyAnimation_Window;

    return dialog;
  }


  @Override
  public void onViewCreated(@NonNull View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);
  }


  @Override
  public void onStart()
  {
    super.onStart();

    Dialog dialog = getDialog();
    if (dialog != null)
    {
      // Each onStart stretches the window to fill the screen in both directions.
      int width  = ViewGroup.LayoutParams.MATCH_PARENT;
      int height = ViewGroup.LayoutParams.MATCH_PARENT;
      Objects.requireNonNull(dialog.getWindow()).setLayout(width, height);
    }
  }


  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setStyle(STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
  }


  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
  {
    // The title feature must be requested before any content is added to the window, so this comes
    // before inflating.
    requireDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
    View root = View.inflate(this.requireActivity(), R.layout.add_account_dialog, null);

    TextView  submitTextView = root.findViewById(R.id.textSubmitAccount);
    secretTextLayout         = root.findViewById(R.id.account_ticket_inputLayout);
    accountTicketEitText     = root.findViewById(R.id.account_ticket_editText);
    detectionStateTextView   = root.findViewById(R.id.detection_state_textView);

    root.findViewById(R.id.add_manually_backButton)
            .setOnClickListener(v ->
            {
              AddAccountDialog.this.dismiss();
              requireActivity().finish();
            });

    shake.setInterpolator(new CycleInterpolator(5));
    shake.setDuration(300);

    secretTextLayout.setOnClickListener(v -> secretTextLayout.setError(null));
    accountTicketEitText.setOnClickListener(v -> secretTextLayout.setError(null));

    submitTextView.setOnClickListener(v ->
    {
      String accountTicketString = accountTicketEitText.getText().toString();
      try
      {
        // The host activity must be a QrScanActivity. processQrText runs before any prefix check,
        // so a wrong host or any exception it throws ends in the catch below with secretCodeError
        // and the shake.
        QrDetector.Result res = ((QrScanActivity)requireActivity()).processQrText(accountTicketString);
        // This check is case-sensitive, but the otp check lowercases first. For example,
        // "OTPAUTH..." reaches the notice branch, while "JASTICKET..." gets unsupported_data.
        if(accountTicketString.startsWith("jasticket"))
        {
          if(res.res != null)
          {
            Bundle result = new Bundle();
            result.putString(ARG_TICKET_TEXT, accountTicketString);
            getParentFragmentManager().setFragmentResult("addTicketFromString", result);
            AddAccountDialog.this.dismiss();
            return;
          }
          // A jasticket string with neither a result nor a detection state changes nothing on
          // screen.
          if(res.detectionState != null)
            onDetectionState(res.detectionState);
        }
        else
        if(accountTicketString.toLowerCase(Locale.ROOT).startsWith("otp"))
        {
          detectionStateTextView.setText(R.string.insecureRegisterType);
          // The notice hides itself 2000 ms after it is shown.
          detectionStateTextView.postDelayed(() -> detectionStateTextView.setVisibility(View.GONE), 2000);
          detectionStateTextView.setVisibility(View.VISIBLE);
        }
        else
          secretTextLayout.setError(getString(R.string.unsupported_data));
      }
      catch (Exception e)
      {
        secretTextLayout.setError(getString(R.string.secretCodeError));
        secretTextLayout.startAnimation(shake);
      }
    });

    return root;
  }


  private void onDetectionState(QrDetector.DetectionState detectionState)
  {
    // A null state, or a state not listed below, just hides the label without scheduling anything.
    if(detectionState == null)
    {
      detectionStateTextView.setVisibility(View.GONE);
      return;
    }

    if(detectionState == QrDetector.DetectionState.UNSUPPORTED_FORMAT)
      detectionStateTextView.setText(getString(R.string.messageQrUnsupportedFormat));
    else
    if(detectionState == QrDetector.DetectionState.ILLEGAL_ARG)
      detectionStateTextView.setText(getString(R.string.messageQrIllegalArg));
    else
    if(detectionState == QrDetector.DetectionState.ERROR)
      detectionStateTextView.setText(getString(R.string.messageQrError));
    else
    {
      detectionStateTextView.setVisibility(View.GONE);
      return;
    }

    // Each message stays visible for 2 seconds, then the posted task hides the label.
    detectionStateTextView.postDelayed(() -> detectionStateTextView.setVisibility(View.GONE), 2000);
    detectionStateTextView.setVisibility(View.VISIBLE);
  }
}
